// Stand-in for Unity's player (the host program, not rebuilt here): it holds the activity that
// Unity hands to the plug-in's static handlers.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
