package com.sybetec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;


import com.sybetec.HomeActivity;
import com.sybetec.entities.NextEnity;
import com.sybetec.entities.SeekbarEntity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
        return start(null);
    }

    private Playbackservice start(Intent intent) {
        controller = Robolectric.buildService(Playbackservice.class, intent).create().startCommand(0, 1);
        idle(0);
        return controller.get();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        idle(0);
    }

    private <T> List<T> posted(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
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

    @Test
    public void quitClosesHomeActivityStopsAndClearsPlaylist() {
        Playbackservice service = start();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().get();
        send("com.sybetec.musicplayer.quit");
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(MusicController.mPlayList.isEmpty());
        assertNull(MusicController.playingSongDetail);
    }

    @Test
    public void mediaButtonPressReachesOnStartCommand() {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Playbackservice.class.getName(), started.getComponent().getClassName());
        start(started);
        assertTrue(Playbackservice.isServiceStarted);
        assertTrue(player().isPlaying());
    }

    @Test
    public void positionPostedOncePerSecondAfterNext() {
        start();
        idle(500);
        EventBus.getDefault().post(new NextEnity());
        events.clear();
        idle(2000);
        List<SeekbarEntity> positions = posted(SeekbarEntity.class);
        assertEquals(2, positions.size());
        assertEquals(1000, positions.get(0).getPosition());
        assertEquals(10000, positions.get(0).getDuration());
        assertEquals(2000, positions.get(1).getPosition());
    }
}
