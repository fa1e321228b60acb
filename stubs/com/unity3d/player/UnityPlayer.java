// Stand-in for the Unity engine's UnityPlayer, which can't be had here: it only logs each message
// that the bridge sends to the game, under the tag "Unity", as "object.method: argument".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String object, String method, String argument) {
        Log.i("Unity", object + "." + method + ": " + argument);
    }
}
