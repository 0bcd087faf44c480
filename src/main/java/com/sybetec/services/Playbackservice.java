/*
 * Runs a foreground music service that plays the playlist shared through MusicController with a
 * single MediaPlayer. The UI sends commands as EventBus events, and the notification buttons and
 * the system's audio-becoming-noisy signal send them as broadcasts; both lead to startplayer,
 * playerActions, pausePlayer, playNextSong and playPreviousSong. startplayer only prepares
 * asynchronously; onPrepared then starts playback, starts the once-a-second SeekbarEntity updates
 * and rebuilds the notification and lock-screen metadata. currentPlaylistNum is the playlist index
 * that next, previous, reset and completion share, and MusicController.playingSongDetail holds the
 * song the notification shows. Playback and loading state go back out as PlayEnity and DilogEnity
 * events.
 */
package com.sybetec.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaButtonReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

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

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class Playbackservice extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    /**
     * If the service is started, so the variable value is true.
     */
    public static boolean isServiceStarted = false;

    /**
     * The one player, created in onCreate, reset before each track in startplayer and released in
     * onDestroy.
     */
    private MediaPlayer mp = null;
    private SongsData mSongData = null;
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiverComponent;
    private RemoteControlClient remoteControlClient;

    /**
     * Last notification built by updateNotificationMessage; startForeground reuses it, so it must
     * be built before that call.
     */
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent quitPendingIntent;
    private PendingIntent previousPendingIntent;
    private PendingIntent playpausePendingIntent;
    private PendingIntent nextPendingIntent;
    private PendingIntent pendingIntent;
    /**
     * Created when the service object is constructed, so the position runnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Shared by notify and startForeground so each update replaces the foreground notification
     * instead of adding one.
     */
    public static final int NOTIFICATION_MAIN = 1;

    /**
     * Launcher icon decoded once; updateNotificationMessage hands out copies of it as lock-screen
     * artwork.
     */
    private Bitmap image = null;


    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below only
        // fire while the service exists.
        EventBus.getDefault().register(this);
        listenPhoneCall();
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // All four use request code 0, yet they stay distinct PendingIntents because their intent
        // actions differ.
        quitPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.sybetec.musicplayer.quit"), 0);
        previousPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.sybetec.musicplayer.previous"), 0);
        playpausePendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.sybetec.musicplayer.playpause"), 0);
        nextPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.sybetec.musicplayer.next"), 0);


        // FLAG_UPDATE_CURRENT keeps reusing one PendingIntent for the activity; CLEAR_TOP reuses
        // an existing HomeActivity in the task.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiverComponent = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverComponent);
        // With a null listener the service is never told about focus loss; focus is only requested
        // once, at creation.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        /* Build the PendingIntent for the remote control client */
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

        /* Create and register the remote control client */
        remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        // Lock-screen controls offer only next, previous and play/pause, matching the actions the
        // service handles.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
        audioManager.registerRemoteControlClient(remoteControlClient);
        // Runs before startForeground below so that notification is not null there.
        updateNotificationMessage();


        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.sybetec.musicplayer.quit");
        iFilter.addAction("com.sybetec.musicplayer.previous");
        iFilter.addAction("com.sybetec.musicplayer.playpause");
        // The pause action shares the noisy-audio path and reaches pausePlayer, which does nothing
        // unless the player is playing.
        iFilter.addAction("com.sybetec.musicplayer.pause");
        iFilter.addAction("com.sybetec.musicplayer.next");
        iFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                switch (intent.getAction()) {
                    case "com.sybetec.musicplayer.pause":
                    case "android.media.AUDIO_BECOMING_NOISY":
                        pausePlayer();

                        break;
                    // Tells the activity to close, stops and ends the service, then empties the
                    // shared playlist and current song, so a later startplayer finds an empty list
                    // and its IndexOutOfBoundsException is swallowed.
                    case "com.sybetec.musicplayer.quit":

                        sendBroadcast(new Intent("com.sybetec.musicplayer.quitactivity"));
                        stopplayer();
                        stopSelf();
                        MusicController.mPlayList.clear();
                        MusicController.playingSongDetail = null;

                        break;
                    case "com.sybetec.musicplayer.previous":
                        playPreviousSong();

                        break;
                    case "com.sybetec.musicplayer.playpause":

                        playerActions();

                        break;
                    case "com.sybetec.musicplayer.next":
                        playNextSong();

                        break;
                }
            }
        };

        registerReceiver(broadcastReceiver, iFilter);
        // The notification passed here is the one built by updateNotificationMessage above. It is
        // posted under the same id (NOTIFICATION_MAIN), so later updates replace it in place.
        startForeground(NOTIFICATION_MAIN, notification);
    }

    /**
     * Pushes the current state to both the lock-screen client and the notification. It reads
     * isPlaying, so callers invoke it after changing player state; with no current song it shows
     * the stopped state and a no-song text.
     */
    private void updateNotificationMessage() {
        if (MusicController.playingSongDetail == null) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

        } else {
            // Update the remote controls

            if (isPlaying()) {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            } else {
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }

            RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, MusicController.playingSongDetail.getSongname());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, MusicController.playingSongDetail.getMovie());
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, MusicController.playingSongDetail.getCasting());
            // getDuration reports 0 unless the player is playing, so metadata written while paused
            // carries duration 0.
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());

            // A song with a poster clears the artwork to null; only a song without one gets a copy
            // of the launcher icon.
            if (MusicController.playingSongDetail.getPoster()!=null) {

                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null);
            }
            else {
                editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, image.copy(image.getConfig(), false));
            }

            editor.apply();
        }


        // Update the notification
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.music);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);

        // The button shows the action a tap would take: the pause icon while playing, the play
        // icon otherwise.
        int playPauseIcon = (isPlaying()) ? R.drawable.pause : R.drawable.play;

        builder.setContentTitle(getResources().getString(R.string.app_name));


        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_notification);
        if (MusicController.playingSongDetail == null) {
            views.setTextViewText(R.id.textViewArtist, getString(R.string.app_name));
            views.setTextViewText(R.id.textViewTitle, getString(R.string.noSong));
            views.setImageViewBitmap(R.id.imageViewNotification, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            String artistString = MusicController.playingSongDetail.getCasting();
            // Content text is "artist - title", or just the title when the artist is empty;
            // casting "A" and song "B" give "A - B".
            builder.setContentText((!artistString.equals("") ? artistString + " - " : artistString) + MusicController.playingSongDetail.getSongname());
            views.setTextViewText(R.id.textViewArtist, MusicController.playingSongDetail.getCasting());
            views.setTextViewText(R.id.textViewTitle, MusicController.playingSongDetail.getSongname());
            views.setImageViewBitmap(R.id.imageViewNotification, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

        }

        views.setOnClickPendingIntent(R.id.buttonNotificationPrevious, previousPendingIntent);
        views.setImageViewResource(R.id.buttonNotificationPlayPause, playPauseIcon);

        views.setOnClickPendingIntent(R.id.buttonNotificationPlayPause, playpausePendingIntent);
        views.setOnClickPendingIntent(R.id.buttonNotificationNext, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.buttonNotificationQuit, quitPendingIntent);


        notification = builder.build();
        // The custom layout with the four buttons is set as the expanded view; the collapsed view
        // uses the builder's title and text.
        notification.bigContentView = views;

        notificationManager.notify(NOTIFICATION_MAIN, notification);
    }

    private long getDuration() {
        long duration = 0;
        if (mp != null && mp.isPlaying()) {
            duration = mp.getDuration();
        }
        return duration;
    }

    private boolean isPlaying() {
        boolean isPlaying = false;
        if (mp != null) {
            isPlaying = mp.isPlaying();
        }
        return isPlaying;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isServiceStarted = true;
        // Every start command replays the track at currentPlaylistNum from its start; on first
        // start the index is 0.
        startplayer(currentPlaylistNum);

        return START_STICKY;
    }

    /**
     * Index into MusicController.mPlayList; next, previous and reset update it right after calling
     * startplayer.
     */
    private int currentPlaylistNum;

    /**
     * Posts DilogEnity(true) first; only onPrepared or onError post DilogEnity(false), so a track
     * with an empty link or a swallowed exception leaves that first event as the last one sent. An
     * index outside the playlist is caught and ignored.
     */
    public void startplayer(int currentplaylist) {
        EventBus.getDefault().post(new DilogEnity(true));
        try {
            if (!TextUtils.isEmpty(MusicController.mPlayList.get(currentplaylist).getLink())) {
                // setDataSource is only allowed on an idle MediaPlayer, so the player is reset
                // whatever state the previous track left it in.
                mp.reset();
                mp.setDataSource(MusicController.mPlayList.get(currentplaylist).getLink());
                // The song is published before preparation finishes, so listeners see the new
                // track while it is still loading.
                MusicController.playingSongDetail = MusicController.mPlayList.get(currentplaylist);
                EventBus.getDefault().post(MusicController.playingSongDetail);
                mp.prepareAsync();
            }
        } catch (IndexOutOfBoundsException ae) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ignored) {

        }
    }

    /**
     * Stops and releases the player only if it is currently playing; a paused player is left as
     * is. Call-state listening ends in every case.
     */
    public void stopplayer() {
        unListenPhoneCall();
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
                mp.release();
                EventBus.getDefault().post(new PlayEnity(false));
            }
        }
    }


    @Override
    public void onDestroy() {
        // Drops a pending position update so the runnable does not touch the player after it is
        // released below.
        if (handler != null) handler.removeCallbacks(runable);
        EventBus.getDefault().unregister(this);
        // Undoes what onCreate registered, and releases the player here because stopplayer
        // releases it only while it plays.
        unregisterReceiver(broadcastReceiver);
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        unListenPhoneCall();
        mp.release();
        stopForeground(true);
        isServiceStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer player) {


        // Auto-advance stops at the end instead of wrapping: with three songs, index 1 moves to 2,
        // but index 2 posts PlayEnity(false), stops and cancels all notifications.
        if (MusicController.mPlayList.size() > 0 && currentPlaylistNum < MusicController.mPlayList.size() - 1) {
            playNextSong();
            EventBus.getDefault().post(new DilogEnity(true));
        } else {
            EventBus.getDefault().post(new PlayEnity(false));
            stopplayer();
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }


    }

    @Subscribe
    public void onMessageEvent(PlaypauseEntity event) {
        playerActions();
        Log.i("onPlay", "==========PlaypauseEntity");
    }

    @Subscribe
    public void onMessageEvent(String event) {
        if (event != null) {
            if (event.equalsIgnoreCase("sendpausestatus")) {
                if (mp != null)
                    EventBus.getDefault().post(new PlayEnity(mp.isPlaying()));
            }
        }
        Log.i("onPlay", "==========PlaypauseEntity");
    }

    @Subscribe
    public void onMessageEvent(NextEnity enity) {
        Log.i("NextEnity", "==========NextEnity");
        playNextSong();
    }

    @Subscribe
    public void onMessageEvent(PreviousEnity enity) {
        Log.i("PreviousEnity", "==========PreviousEnity");
        playPreviousSong();
    }

    @Subscribe
    public void onMessageEvent(ChangeFlowEntity enity) {
        Log.i("SeekbarEntity", "==========SeekbarEntity");
        // skipPlayer seeks only while playing, so a seek sent while paused is dropped.
        skipPlayer(enity.getCurPosition());
    }

    @Subscribe
    public void onMessageEvent(ResetEntity enity) {
        // Restarts from the first song of the playlist.
        currentPlaylistNum = 0;
        startplayer(currentPlaylistNum);
    }


    public void playNextSong() {
        // Wraps to the first song after the last: with three songs, index 2 goes to 0. With an
        // empty list, size minus one is -1, so it tries index 0, the lookup fails quietly and the
        // index stays 0.
        if (currentPlaylistNum < MusicController.mPlayList.size() - 1) {
            startplayer(currentPlaylistNum + 1);
            currentPlaylistNum++;
        } else {
            startplayer(0);
            currentPlaylistNum = 0;
        }
    }

    public void playPreviousSong() {
        // Wraps to the last song from the first: with three songs, index 0 goes to 2. With an
        // empty list the stored index becomes -1.
        if (currentPlaylistNum > 0) {
            startplayer(currentPlaylistNum - 1);
            currentPlaylistNum--;
        } else {
            startplayer(MusicController.mPlayList.size() - 1);
            currentPlaylistNum = MusicController.mPlayList.size() - 1;
        }

    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {

        EventBus.getDefault().post(new DilogEnity(false));
        // Returning false makes MediaPlayer call onCompletion next, so a failed track moves on to
        // the next one or stops at the end of the list.
        return false;
    }


    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        EventBus.getDefault().post(new PlayEnity(true));
        // Starts the once-a-second position updates. The runnable reposts itself only while
        // playing, so the updates stop by themselves on pause. Removing a pending one first keeps
        // a single update chain running after a track change.
        handler.removeCallbacks(runable);
        // Only one update chain runs at a time: resuming after a pause restarts it here or in
        // playerActions.
        handler.postDelayed(runable, 1000);
        EventBus.getDefault().post(new DilogEnity(false));
        updateNotificationMessage();
    }

    // Posts the playback position every second while playing
    Runnable runable = new Runnable() {
        // Posts position and duration in milliseconds, then reposts itself only while playing; an
        // exception ends the chain after being printed.
        public void run() {
            try {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        SeekbarEntity enity = new SeekbarEntity(mp.getCurrentPosition(), mp.getDuration());
                        EventBus.getDefault().post(enity);
                        handler.postDelayed(runable, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Mutes the music stream while a call rings or is active and unmutes it when the line goes
     * idle; playback itself keeps running. A null AudioManager ends up in the second catch.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            AudioManager amanager = null;

            try {
                amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            } catch (Exception ignored) {
            }
            try {


                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    amanager.setStreamMute(AudioManager.STREAM_MUSIC, false);

                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
            } catch (Exception ignored) {
            }

            super.onCallStateChanged(state, incomingNumber);


        }
    };

    private BroadcastReceiver broadcastReceiver;


    public void listenPhoneCall() {

        // Registered from onCreate; stopplayer and onDestroy both stop the listening.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

    }

    public void unListenPhoneCall() {

        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }


    /**
     * curPosition is passed straight to seekTo, which takes milliseconds.
     */
    public void skipPlayer(int curPosition) {
        Log.i("skip", "========skipPlayer");
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.seekTo(curPosition);
            }
        }

    }

    /**
     * Pauses only when playing, so repeated pause broadcasts change nothing and send no event.
     */
    public void pausePlayer() {
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.pause();
                EventBus.getDefault().post(new PlayEnity(false));
                updateNotificationMessage();
            }
        }
    }

    /**
     * Toggles play and pause. Resuming restarts the position updates, because the runnable stopped
     * reposting once playback paused; the notification is rebuilt in both branches so the
     * play/pause icon follows.
     */
    public void playerActions() {
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            EventBus.getDefault().post(new PlayEnity(false));

        } else {

            if (handler!=null) {
                handler.removeCallbacks(runable);
                handler.postDelayed(runable, 1000);
            }
            mp.start();
            EventBus.getDefault().post(new PlayEnity(true));
        }
        updateNotificationMessage();
    }
}
