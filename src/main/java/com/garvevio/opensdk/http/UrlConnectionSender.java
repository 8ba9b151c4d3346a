/*
 * Sends one request per call over HttpURLConnection and blocks until the whole body is read, so it
 * must not run on the main thread. Parameters are form-encoded once: GET appends them to the url,
 * other methods write them as the body. Every HTTP status comes back as an HttpResponse, with 4xx
 * and 5xx bodies read from the error stream; only connection or I/O failures throw.
 */
package com.garvevio.opensdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends SDK requests over HttpURLConnection: GET parameters in the query, others as a form body.
 */
public class UrlConnectionSender implements RequestSender {
    /**
     * Applies separately to connecting and to each read wait, so a slowly streamed reply can take
     * longer than 15 s in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public String getSignAlgorithm() {
        return "SHA256withRSA";
    }

    @Override
    public HttpResponse execute(HttpRequestInfo request) throws IOException {
        String form = encode(request.getParameters());
        boolean isGet = request.getMethod() == BaseRequest.HttpMethod.GET;
        String url = request.getUrl();
        if (isGet && !form.isEmpty()) {
            // Joins with "&" when the url already has a query. For example, ".../result?token=t"
            // plus "app_id=a" gives ".../result?token=t&app_id=a".
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(request.getMethod().toString());
            if (!isGet) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body must be written before getResponseCode, which sends the request and
                // waits for the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            HttpResponse response = new HttpResponse();
            response.setCode(connection.getResponseCode());
            response.setMessage(connection.getResponseMessage());
            // Statuses of 400 and above use the error stream, because getInputStream throws for
            // them. getErrorStream can return null, which read turns into "".
            InputStream in = response.getCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.setBody(read(in));
            return response;
        } finally {
            // Runs only after the body has been read fully, so disconnecting cannot cut the reply
            // short.
            connection.disconnect();
        }
    }

    private static String encode(Map<String, String> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Null values are skipped with no "key=" left behind, e.g. app_id before initialize
            // has stored one.
            if (entry.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            // URLEncoder writes spaces as "+", so "card declined" is sent as "card+declined".
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream. The body is always decoded as UTF-8,
            // whatever charset the reply declares.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
