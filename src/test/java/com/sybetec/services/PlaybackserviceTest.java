package com.sybetec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;


import com.sybetec.entities.SongsData;
import com.sybetec.manager.MusicController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackserviceTest {

    private final List<Object> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<Playbackservice> controller;

    @Before
    public void setUp() {
        MusicController.mPlayList.clear();
        MusicController.playingSongDetail = null;
        addSong("One", "/music/one.mp3");
        addSong("Two", "/music/two.mp3");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.destroy();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    private void addSong(String name, String link) {
        MusicController.mPlayList.add(new SongsData(name, "Movie " + name, "Cast " + name, null, link));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private Playbackservice start() {
        controller = Robolectric.buildService(Playbackservice.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(controller.get(), "mp");
    }

    private Notification notification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void startPlaysFirstSongInForeground() {
        Playbackservice service = start();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource("/music/one.mp3"), shadowOf(player()).getDataSource());
        assertEquals("Cast One - One", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
