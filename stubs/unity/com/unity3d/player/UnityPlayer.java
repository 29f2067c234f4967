/*
 * Stand-in for Unity's UnityPlayer, which the Unity host supplies at run time. It holds only the
 * member this plug-in reads: the activity Unity runs in. Left out of the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
