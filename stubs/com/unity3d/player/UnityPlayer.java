// Stand-in for the Unity engine's player (the host program, not served): it logs each message the
// plugin sends to a game object, so a run or a test can read what Unity would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
