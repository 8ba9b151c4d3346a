/*
 * Holds one HTTP reply as the sender filled it in. isSuccess accepts only status 200, so another
 * 2xx status such as 201 counts as a failure. getError turns a failed reply into the JSON error
 * text that callbacks receive.
 */
package com.garvevio.opensdk.http;

import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.common.model.ResponseThrowable;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    private int code;
    private String message;
    private String body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isSuccess() {
        return code == Code.SUCCESS_CODE;
    }

    /**
     * The server's error JSON ({"code":..,"message":..}) when the body is one, else the HTTP
     * status and message in that form.
     */
    public String getError() {
        try {
            // A JSON body with a "code" key is passed on unchanged, keeping the server's own code
            // and message. Otherwise, for example a 502 with an HTML body, the result is
            // {"code":502,"message":"Bad Gateway"}, built from the status line.
            if (body != null && new JSONObject(body).has("code")) {
                return body;
            }
        } catch (JSONException e) {
            // not JSON: fall back to the status
        }
        return new ResponseThrowable(code, message).toString();
    }
}
