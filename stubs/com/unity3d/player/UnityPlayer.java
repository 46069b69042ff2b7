// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the engine that loads this plug-in
// provides in a game. Only the two members the plug-in uses; it is compiled for the example and
// the tests and left out of the plug-in jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    /** Set by whatever plays Unity's part, as Unity's player does with the game's activity. */
    public static Activity currentActivity;

    /** Hands the message on to the log, where the example prints it and tests read it. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs here; Unity's real method calls that method on that GameObject.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
