// Stand-in for the player activity of Unity's export, which this project does not hold: a plain
// Activity that PrivacyActivity starts by name once consent is given. Unity itself is not rebuilt.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
