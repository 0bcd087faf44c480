package com.sybetec;

import android.app.Activity;

/**
 * The app's main screen; the playback notification opens it.
 */
public class HomeActivity extends Activity {
}
