/*
 * Wraps a tag, code and message as JSON text and sends it to one fixed Unity object through
 * UnitySendMessage.
 */
package com.jalvono.elf.sdk;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each SDK result to the game as one JSON object {"tag", "code", "message"}.
 */
public class BSGameSdkCallBack {
    /**
     * UnitySendMessage finds the receiver by these two names, so they must match the object and
     * method in the game's scene.
     */
    private static final String GAME_OBJECT = "BSGameSdk";
    private static final String GAME_METHOD = "OnSdkCallback";

    public static void callback(String tag, int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("tag", tag);
            result.put("code", code);
            result.put("message", message);
        } catch (JSONException e) {
        }
        // The JSON travels as a single string, the only argument UnitySendMessage carries.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, result.toString());
    }
}
