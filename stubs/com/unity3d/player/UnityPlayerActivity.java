package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity, the game's launcher activity (Unity's classes.jar
 * can't be had here): a bare Activity, so that the app has a launcher that notifications open.
 */
public class UnityPlayerActivity extends Activity {
}
