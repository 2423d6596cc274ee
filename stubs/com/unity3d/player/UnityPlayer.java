// Stand-in for the Unity engine, which is not rebuilt here: it only logs what the game would be
// sent, so that a run or a test can see it. Compiled with the library, never packaged in its jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}
}
