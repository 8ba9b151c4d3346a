/*
 * Stand-in for the Unity engine's player, which is not rebuilt here. It holds only the two
 * members this project calls: the activity the game runs in, and the message channel to the
 * game, which prints and logs (tag "Unity") what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Nothing here assigns currentActivity, so it stays null until the project sets it, whereas
 * Unity's player sets it itself when created.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " <- " + message;
        Log.i("Unity", line);
        System.out.println(line);
    }
}
