// Stand-in for the Unity engine's game activity (not in this project): a plain Activity.
package com.veldanix.stonyroad;

import android.app.Activity;

/**
 * Unlike Unity's UnityPlayerActivity, which creates a Unity player view and sets it as its
 * content, this class has an empty body, so nothing is shown.
 */
public class UnityPlayerActivity extends Activity {
}
