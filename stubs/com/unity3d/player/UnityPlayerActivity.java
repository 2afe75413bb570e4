package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, which is on no machine here: a plain Activity
 * that UnityActivity extends.
 */
public class UnityPlayerActivity extends Activity {
}
