/*
 * Sends one request synchronously and returns the reply; connection and I/O failures surface as
 * IOException.
 */
package com.garvevio.opensdk.http;

import java.io.IOException;

public interface RequestSender {
    HttpResponse execute(HttpRequestInfo request) throws IOException;
}
