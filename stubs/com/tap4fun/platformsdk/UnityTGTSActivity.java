// Stand-in for the Unity player's game activity, which the splash opens by name: a plain Activity
// that shows nothing.
package com.tap4fun.platformsdk;

import android.app.Activity;

public class UnityTGTSActivity extends Activity {
}
