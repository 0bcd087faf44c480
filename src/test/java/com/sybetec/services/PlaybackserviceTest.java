/*
 * Checks Playbackservice through its inputs, EventBus messages and broadcast actions, and its
 * outputs: the events it posts, the state of Robolectric's ShadowMediaPlayer, the notification and
 * the lock-screen client. Every test starts from the same two songs, One and Two, each 10000 ms
 * long, in MusicController's static playlist. Virtual time on the main looper is advanced by idle,
 * so song ends and once-a-second position updates happen on demand. The test subscribes to every
 * post and records it; start clears that record, so log shows only what the test's own steps
 * caused. The service's private fields are read by reflection.
 */
package com.sybetec.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.sybetec.HomeActivity;
import com.sybetec.R;
import com.sybetec.entities.ChangeFlowEntity;
import com.sybetec.entities.DilogEnity;
import com.sybetec.entities.NextEnity;
import com.sybetec.entities.PlayEnity;
import com.sybetec.entities.PlaypauseEntity;
import com.sybetec.entities.PreviousEnity;
import com.sybetec.entities.ResetEntity;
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

    /**
     * Every object posted on the default bus while registered, in order, including the test's own
     * posts, since the Object subscriber receives all of them.
     */
    private final List<Object> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by start; tearDown destroys it unless a test already did so and set it to null.
     */
    private ServiceController<Playbackservice> controller;

    @Before
    public void setUp() {
        // MusicController's fields are static and survive from test to test, so they are reset
        // before the two songs are added.
        MusicController.mPlayList.clear();
        MusicController.playingSongDetail = null;
        addSong("One", "/music/one.mp3");
        addSong("Two", "/music/two.mp3");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared, so without unregistering, this test instance would keep
        // receiving events during later tests.
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.destroy();
    }

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    private void addSong(String name, String link) {
        // For "Two" this gives movie "Movie Two", casting "Cast Two" and no poster.
        MusicController.mPlayList.add(new SongsData(name, "Movie " + name, "Cast " + name, null, link));
        // Each link plays 10000 ms, and its preparation finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private Playbackservice start() {
        return start(null);
    }

    private Playbackservice start(Intent intent) {
        // A null intent starts the service plainly; the media button test passes in the intent
        // that the broadcast started it with.
        controller = Robolectric.buildService(Playbackservice.class, intent).create().startCommand(0, 1);
        // Runs the start-up work queued on the main looper, then drops its events so each test
        // logs only what its own steps cause.
        idle(0);
        events.clear();
        return controller.get();
    }

    private void idle(long millis) {
        // Advances the main looper's virtual clock, running every task due; song ends and position
        // updates happen only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void post(Object event) {
        EventBus.getDefault().post(event);
        // Lets work the service queued on the main looper run before the test asserts.
        idle(0);
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        // Broadcast receivers run on the main looper, hence the idle(0).
        idle(0);
    }

    /** The events the service posted, in order, seek bar updates left out. */
    private String log() {
        // After start, posting a PlaypauseEntity logs as "PlaypauseEntity, playing false": the
        // test's own post, then the service's reply.
        return events.stream().filter(e -> !(e instanceof SeekbarEntity)).map(e ->
                e instanceof DilogEnity ? "dialog " + ((DilogEnity) e).isShow()
                        : e instanceof PlayEnity ? "playing " + ((PlayEnity) e).isPlaying()
                        : e instanceof SongsData ? ((SongsData) e).getSongname()
                        : e.getClass().getSimpleName()).collect(Collectors.joining(", "));
    }

    private MediaPlayer player() {
        // Read afresh on each call, so after next or reset it returns whatever player the
        // service's field mp holds.
        return ReflectionHelpers.getField(controller.get(), "mp");
    }

    private void assertPlaying(String link) {
        // The data source tells which song is loaded; isPlaying shows it has started.
        assertEquals(DataSource.toDataSource(link), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        return shadowOf(notificationManager()).getNotification(Playbackservice.NOTIFICATION_MAIN);
    }

    private int playPauseIcon() {
        // Inflates the expanded layout and reads which drawable resource the play/pause button
        // shows.
        ImageButton button = notification().bigContentView.apply(context, null).findViewById(R.id.buttonNotificationPlayPause);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPlaysFirstSongInForeground() {
        // Built without start so the foreground id can be checked before any looper work runs:
        // startForeground has already happened inside onStartCommand.
        controller = Robolectric.buildService(Playbackservice.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        idle(0);
        // The loading dialog is shown, the song posted, playing reported, then the dialog hidden.
        assertEquals("dialog true, One, playing true, dialog false", log());
        assertPlaying("/music/one.mp3");
        // The text is the casting, a dash, then the song name.
        assertEquals("Cast One - One", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void playPauseTogglesFromEventAndButton() {
        start();
        post(new PlaypauseEntity());
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play, playPauseIcon());
        send("com.sybetec.musicplayer.playpause");
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause, playPauseIcon());
        // The broadcast adds only its playing true; the PlaypauseEntity here is the test's own
        // post.
        assertEquals("PlaypauseEntity, playing false, playing true", log());
    }

    @Test
    public void pauseBroadcastPausesOnlyAPlayingSong() {
        start();
        send("com.sybetec.musicplayer.pause");
        assertFalse(player().isPlaying());
        // A second pause on a paused song leaves it paused and posts nothing, so the log holds one
        // event.
        send("com.sybetec.musicplayer.pause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertEquals("playing false", log());
        post(new PlaypauseEntity());
        // Unplugging headphones, announced by this system broadcast, pauses a playing song too.
        send(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(player().isPlaying());
    }

    @Test
    public void nextFromEventAndButtonWrapsAfterLast() {
        start();
        post(new NextEnity());
        assertPlaying("/music/two.mp3");
        // From Two, the last of two songs, next wraps to index 0.
        send("com.sybetec.musicplayer.next");
        assertPlaying("/music/one.mp3");
        assertEquals("One", MusicController.playingSongDetail.getSongname());
    }

    @Test
    public void previousFromEventAndButtonWrapsBeforeFirst() {
        start();
        // Previous from index 0 wraps to the last song.
        post(new PreviousEnity());
        assertPlaying("/music/two.mp3");
        send("com.sybetec.musicplayer.previous");
        assertPlaying("/music/one.mp3");
    }

    @Test
    public void seekMovesOnlyWhilePlaying() {
        start();
        post(new ChangeFlowEntity(5000));
        assertEquals(5000, player().getCurrentPosition());
        post(new PlaypauseEntity());
        // While paused, the seek to 1000 is ignored; no time passes in between, so the position
        // stays 5000.
        post(new ChangeFlowEntity(1000));
        assertEquals(5000, player().getCurrentPosition());
    }

    @Test
    public void resetPlaysFirstSongAgain() {
        start();
        post(new NextEnity());
        // Reset from Two goes back to index 0.
        post(new ResetEntity());
        assertPlaying("/music/one.mp3");
    }

    @Test
    public void pauseStatusQueryAnswersInBothStates() {
        start();
        // The string query is answered with a PlayEnity holding the current state, in both states;
        // the String entries are the test's own posts.
        post("sendpausestatus");
        post(new PlaypauseEntity());
        post("sendpausestatus");
        assertEquals("String, playing true, PlaypauseEntity, playing false, String, playing false", log());
    }

    @Test
    public void positionPostedOncePerSecondAfterNext() {
        start();
        idle(500);
        post(new NextEnity());
        events.clear();
        // Next came 500 ms into One, yet updates arrive 1000 and 2000 ms after the switch with
        // positions counted from Two's start, so the once-a-second updates follow the song change.
        idle(2000);
        List<SeekbarEntity> positions = events.stream().filter(e -> e instanceof SeekbarEntity)
                .map(e -> (SeekbarEntity) e).collect(Collectors.toList());
        assertEquals(2, positions.size());
        assertEquals(1000, positions.get(0).getPosition());
        assertEquals(10000, positions.get(0).getDuration());
        assertEquals(2000, positions.get(1).getPosition());
    }

    @Test
    public void songEndAdvancesThenStopsAtListEnd() {
        start();
        // One's 10000 ms run out, so the service moves on to Two by itself.
        idle(10000);
        assertPlaying("/music/two.mp3");
        events.clear();
        idle(10000);
        // At the end of the last song it stops instead of wrapping, posts only playing false and
        // cancels every notification.
        assertFalse(player().isPlaying());
        assertEquals("playing false", log());
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void quitClosesHomeActivityStopsAndClearsPlaylist() {
        Playbackservice service = start();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).create().get();
        // Quit finishes HomeActivity, releases the player, stops the service and empties
        // MusicController's static state.
        send("com.sybetec.musicplayer.quit");
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(MusicController.mPlayList.isEmpty());
        assertNull(MusicController.playingSongDetail);
    }

    @Test
    public void quitWhilePausedReleasesAndUnregistersAtDestroy() {
        // The lock-screen client is taken before quit so it can still be checked after destroy.
        RemoteControlClient client = ReflectionHelpers.getField(start(), "remoteControlClient");
        post(new PlaypauseEntity());
        send("com.sybetec.musicplayer.quit");
        MediaPlayer player = player();
        // Destroyed here, not in tearDown, so the release and unregistering done at destroy can be
        // asserted; null keeps tearDown from destroying it twice.
        controller.destroy();
        controller = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No receiver is left for the service's actions.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.sybetec.musicplayer.next")));
        assertNull(ReflectionHelpers.getField(client, "mSession"));
    }

    @Test
    public void callsMuteTheMusicStream() {
        start();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Ringing and off-hook mute the music stream; idle unmutes it.
        int[] states = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        boolean[] muted = {true, false, true, false};
        for (int i = 0; i < states.length; i++) {
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(states[i]);
            assertEquals(muted[i], audio.isStreamMute(AudioManager.STREAM_MUSIC));
        }
        controller.destroy();
        controller = null;
        // After destroy, a ringing call no longer mutes, so call handling ends with the service.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void mediaButtonPressReachesOnStartCommand() {
        // A media play key press is broadcast before any service exists, and it leads to a start
        // of Playbackservice.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        idle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Playbackservice.class.getName(), started.getComponent().getClassName());
        // Feeding that intent to onStartCommand must still start the first song.
        start(started);
        assertTrue(Playbackservice.isServiceStarted);
        assertPlaying("/music/one.mp3");
    }

    @Test
    public void notificationOpensHomeActivityAndExpandsToLayout() {
        start();
        // Tapping the notification opens HomeActivity.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(R.layout.layout_notification, notification().bigContentView.getLayoutId());
    }

    @Test
    public void lockScreenGetsStateAndMetadata() {
        RemoteControlClient client = ReflectionHelpers.getField(start(), "remoteControlClient");
        // The client reports playing and carries the first song's name, movie, casting and 10000
        // ms duration under its metadata keys.
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
        Bundle metadata = ReflectionHelpers.getField(client, "mMetadata");
        assertEquals("One", metadata.getString("7"));
        assertEquals("Movie One", metadata.getString("1"));
        assertEquals("Cast One", metadata.getString("2"));
        assertEquals(10000, metadata.getLong("9"));
        // Artwork is set even though the song has no poster.
        assertNotNull(ReflectionHelpers.getField(client, "mOriginalArtwork"));
    }

    @Test
    public void emptyLinkIsSkipped() {
        // Two now has an empty link, so next from One skips it and, with two songs, lands on One
        // again.
        MusicController.mPlayList.set(1, new SongsData("Two", "", "", null, ""));
        start();
        post(new NextEnity());
        assertPlaying("/music/one.mp3");
        assertEquals("One", MusicController.playingSongDetail.getSongname());
        // The log holds the test's own NextEnity and a dialog true, with no playing event.
        assertEquals("NextEnity, dialog true", log());
    }

    @Test
    public void playbackErrorHidesLoadingDialog() {
        // Replaces setUp's info for One; a preparation delay of -1 keeps preparation from ever
        // completing, so the song stays loading.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/one.mp3"), new ShadowMediaPlayer.MediaInfo(10000, -1));
        start();
        // Firing the error listener must hide the loading dialog as the service's first event.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("dialog false", log().split(", ")[0]);
    }
}
