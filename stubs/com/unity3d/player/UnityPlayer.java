// Stand-in for Unity's UnityPlayer: the Unity engine is not rebuilt. It holds the current activity and
// logs each message that the game's C# would get, as "object method message" under the tag UnityPlayer.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + " " + method + " " + message);
	}
}
