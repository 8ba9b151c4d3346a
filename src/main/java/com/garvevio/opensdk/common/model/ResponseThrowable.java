/*
 * Converts errors between separate code and message fields and the JSON text that onError
 * callbacks receive; HttpResponse.getError builds its fallback error this way.
 */
package com.garvevio.opensdk.common.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error as code and message. toString() gives {"code":..,"message":..}, which the
 * String constructor reads back; any other text is kept whole as the message.
 */
public class ResponseThrowable {
    public int code;
    public String message;

    public ResponseThrowable(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResponseThrowable(String error) {
        // Set first so the whole text remains the message if parsing fails. A null error throws
        // NullPointerException, which is caught, leaving code 0 and a null message.
        this.message = error;
        try {
            JSONObject json = new JSONObject(error);
            this.code = json.optInt("code");
            // JSON without "code" gets code 0, and JSON without "message" keeps the whole text.
            // For example, {"code":5} gives code 5 with message {"code":5}.
            this.message = json.optString("message", error);
        } catch (JSONException | NullPointerException e) {
            // not an error JSON: the text is the message
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // Putting a null message removes the key, so the output is then just {"code":0}.
            json.put("message", message);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
