/*
 * Fills MusicController's static playlist and registers each link's length with Robolectric's
 * ShadowMediaPlayer before the service starts, so both are in place when it begins playing. All
 * timing runs on the main looper's virtual clock: idle advances it and runs whatever falls due, so
 * the two-second gaps and whole songs pass without real waiting. onEvent prints every EventBus
 * post and keeps the latest PlayEnity state, which the final wait loop reads to decide when to
 * stop.
 */
package com.sybetec.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sybetec.entities.PlayEnity;
import com.sybetec.entities.SongsData;
import com.sybetec.manager.MusicController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Runs Playbackservice in its host (Robolectric stands in for the device) on the playlist file
 * named by -Dplaylist (one song a line: songname|movie|casting|poster|link, each link a WAV file),
 * presses the notification's buttons named by -Dpress one after another, two seconds apart, then
 * lets the playlist play on. Prints what the service posts on EventBus and the notification's text.
 * Not part of the tests: mvn test -Dtest=PlaybackserviceRun -Dplaylist=songs.txt -Dpress=next,quit
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackserviceRun {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Uptime when the service is started; say prints times relative to it.
     */
    private long startedAt;
    /**
     * Last state reported by a PlayEnity; false until one arrives, so the final loop ends at once
     * if none ever does.
     */
    private boolean playing;

    @Test
    public void run() throws IOException {
        // Sum of all song lengths in ms, the upper bound for the final wait; unplayable links add
        // 0.
        long total = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("playlist")))) {
            if (line.trim().isEmpty()) continue;
            // The -1 limit keeps trailing empty fields: "a|b|c||" gives five fields with empty
            // poster and link rather than three, so song[4] does not throw.
            String[] song = line.split("\\|", -1);
            MusicController.mPlayList.add(new SongsData(song[0], song[1], song[2], song[3].isEmpty() ? null : song[3], song[4]));
            total += addToPlayer(song[4]);
        }
        // Registered before the service is built so nothing it posts while starting is missed.
        EventBus.getDefault().register(this);
        startedAt = SystemClock.uptimeMillis();
        ServiceController<Playbackservice> controller = Robolectric.buildService(Playbackservice.class).create().startCommand(0, 1);
        idle(0);
        showNotification("started");
        String presses = System.getProperty("press", "");
        // "".split(",") would yield one empty string and send the bare prefix as an action, so an
        // empty -Dpress gives no presses.
        for (String press : presses.isEmpty() ? new String[0] : presses.split(",")) {
            idle(2000);
            // A press of " next" becomes the action com.sybetec.musicplayer.next.
            context.sendBroadcast(new Intent("com.sybetec.musicplayer." + press.trim()));
            idle(0);
            // Once the service has stopped itself, the run ends here without the final wait.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                showNotification("pressed " + press.trim() + "; the service stopped itself");
                return;
            }
            showNotification("pressed " + press.trim());
        }
        // Steps one second at a time while the last PlayEnity said playing, at most total/1000 + 1
        // steps: with 25000 ms of songs, 26 steps.
        for (long waited = 0; playing && waited <= total; waited += 1000) {
            idle(1000);
        }
        showNotification(playing ? "still playing" : "stopped");
        controller.destroy();
    }

    /** Tells the stand-in media player the length of a WAV file; any other link fails as it would on a device. */
    private long addToPlayer(String link) {
        DataSource source = DataSource.toDataSource(link);
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(link))) {
            // Frames times 1000 over frames per second: 441000 frames at 44100 Hz give 10000 ms.
            int millis = (int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
            // The second argument is the preparation delay; 0 lets preparation finish at once.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
            return millis;
        } catch (Exception e) {
            // The player's setDataSource then throws this exception for the link.
            ShadowMediaPlayer.addException(source, new IOException("cannot play " + link + ": " + e.getMessage()));
            return 0;
        }
    }

    private void idle(long millis) {
        // Advances the virtual clock by millis, running every task due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void say(String text) {
        // At 2.5 s after start this prints "[   2.5s] text".
        System.out.printf("[%6.1fs] %s%n", (SystemClock.uptimeMillis() - startedAt) / 1000.0, text);
    }

    private void showNotification(String step) {
        // Null once the service has cancelled its notification or before it posts one.
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Playbackservice.NOTIFICATION_MAIN);
        say(step + "; notification: " + (shown == null ? "none" : shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Subscribe
    public void onEvent(Object event) throws IllegalAccessException {
        StringBuilder text = new StringBuilder(event.getClass().getSimpleName());
        // Only the event class's own fields are printed, so an empty message shows just its name
        // and a PlayEnity shows playing=true or false.
        for (Field field : event.getClass().getDeclaredFields()) {
            // Needed since the entity fields are private.
            field.setAccessible(true);
            text.append(' ').append(field.getName()).append('=').append(field.get(event));
        }
        if (event instanceof PlayEnity) playing = ((PlayEnity) event).isPlaying();
        say(text.toString());
    }
}
