/*
 * Plain holder that the sender reads. Only the url can change after construction. The parameters
 * map is stored as given, not copied, so later changes to that map show up in the request.
 */
package com.garvevio.opensdk.http;

import java.util.Map;

/**
 * One request to the SDK server: url, method and form parameters.
 */
public class HttpRequestInfo {
    private String url;
    private final BaseRequest.HttpMethod method;
    private final Map<String, String> parameters;

    public HttpRequestInfo(String url, BaseRequest.HttpMethod method, Map<String, String> parameters) {
        this.url = url;
        this.method = method;
        this.parameters = parameters;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BaseRequest.HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
