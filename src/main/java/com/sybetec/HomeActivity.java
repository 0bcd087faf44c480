package com.sybetec;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * The app's main screen; the playback notification opens it. It closes when the notification's
 * quit button is pressed (Playbackservice then sends com.sybetec.musicplayer.quitactivity).
 */
public class HomeActivity extends Activity {

    private final BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(quitReceiver, new IntentFilter("com.sybetec.musicplayer.quitactivity"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(quitReceiver);
        super.onDestroy();
    }
}
