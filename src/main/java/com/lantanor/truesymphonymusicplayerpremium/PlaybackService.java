/*
 * Owns playback through statics that the screens read directly: one player, one metadata
 * retriever, the audio effects, and the queue with its current index. Intents from the tabs
 * replace the queue or pick a position, and intents with a "Button" extra toggle play, step
 * through the queue or reshuffle it. Every track change goes through load, which points the player
 * and the retriever at one path, and play then starts it. Completion moves on according to the
 * repeat mode, and each change is announced on the local "next-track" broadcast.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;

public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {

    /**
     * A tab hands in a new queue as a list of track paths and the position to start at. The
     * position alone plays that track of the current queue.
     */
    public static final String EXTRA_TRACKS = "tracks";
    public static final String EXTRA_POSITION = "position";

    /**
     * The id of the notification channel made in onCreate and used for the foreground notice.
     */
    private static final String CHANNEL = "playback";

    /**
     * The player, the retriever and the effects exist from class load, because MainActivity
     * reads them before any service has started. An effect that the device refuses stays null.
     */
    public static boolean isData = false;
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    public static MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    public static Equalizer equalizer;
    public static BassBoost bassBoost;
    public static Virtualizer virtualizer;

    /**
     * The queue in play order, the order it was handed in, and the index of the current track.
     */
    public static ArrayList<String> queue = new ArrayList<>();
    static ArrayList<String> originalQueue = new ArrayList<>();
    static int position = 0;

    static {
        // Each effect is bound to the player's own session at priority 0, each in its own try, so
        // one refusal doesn't stop the others.
        int session = mediaPlayer.getAudioSessionId();
        try {
            equalizer = new Equalizer(0, session);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            bassBoost = new BassBoost(0, session);
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            virtualizer = new Virtualizer(0, session);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The player outlives service instances, so the listener is attached whenever a service is
        // created.
        mediaPlayer.setOnCompletionListener(this);
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MainActivity starts this with startForegroundService on O+, which needs startForeground.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_play_arrow_black_24dp).setContentTitle("TrueSymphony").build());

        // The foreground notice is posted before this check, so even a start with no intent meets
        // the foreground rule.
        if (intent == null){
            return START_NOT_STICKY;
        }
        ArrayList<String> tracks = intent.getStringArrayListExtra(EXTRA_TRACKS);
        if (tracks != null){
            // These are copies, so later shuffling reorders only queue while originalQueue keeps
            // the handed-in order. Tracks [a, b, c] with position 1 play b.
            queue = new ArrayList<>(tracks);
            originalQueue = new ArrayList<>(tracks);
            send("msg_initReShuf", "init_ReShuf");
            play(intent.getIntExtra(EXTRA_POSITION, 0));
        } else if (intent.hasExtra(EXTRA_POSITION)){
            play(intent.getIntExtra(EXTRA_POSITION, 0));
        }

        String button = intent.getStringExtra("Button");
        // isData is true only after a successful load, so buttons do nothing until a track has
        // loaded.
        if (button != null && isData){
            switch (button) {
                case "play" :
                    if (mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                        send("msg", "pause");
                    } else {
                        mediaPlayer.start();
                        send("msg", "play");
                    }
                    break;
                case "next" :
                    // Wraps around: at index 2 of 3, next goes to 0.
                    play((position + 1) % queue.size());
                    break;
                case "prev" :
                    // Adding the size keeps the left side non-negative: at index 0 of 3, (0 + 3 -
                    // 1) % 3 = 2.
                    play((position + queue.size() - 1) % queue.size());
                    break;
                case "shuffle" :
                    // Either way the current track stays current: shuffled, it goes first.
                    String current = queue.get(position);
                    if (MainActivity.shuffleMode == 1){
                        queue.remove(position);
                        Collections.shuffle(queue);
                        queue.add(0, current);
                        position = 0;
                    } else {
                        queue = new ArrayList<>(originalQueue);
                        // indexOf finds the first copy of the path, so with duplicates the current
                        // index moves to the earliest one.
                        position = queue.indexOf(current);
                    }
                    break;
            }
        }
        // The system won't recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * MainActivity.repeatMode decides: 2 replays the track, 1 wraps from the last track to the
     * first, 0 loads the first track paused after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (MainActivity.repeatMode == 2){
            play(position);
        } else if (position + 1 < queue.size()){
            play(position + 1);
        } else if (MainActivity.repeatMode == 1){
            play(0);
        } else if (load(0)){
            send("msg", "back_to_first");
        }
    }

    private void play(int index) {
        // Nothing starts and nothing is broadcast if loading failed.
        if (load(index)){
            mediaPlayer.start();
            Intent intent = new Intent("next-track");
            intent.putExtra("msg", "next_track");
            intent.putExtra("seek", "enable_seek");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private boolean load(int index) {
        try {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed, so it must come first even for the same track.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(queue.get(index));
            // prepare is synchronous, so the track is ready to start once load returns true.
            mediaPlayer.prepare();
            // The retriever follows the player so that the art tasks read the same track's
            // picture.
            mediaMetadataRetriever.setDataSource(queue.get(index));
            position = index;
            isData = true;
            return true;
        } catch (Exception e){
            e.printStackTrace();
            isData = false;
            return false;
        }
    }

    private void send(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("next-track").putExtra(key, value));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is static and reused, so it is reset rather than released, and clearing
        // isData makes buttons wait for the next load.
        mediaPlayer.reset();
        isData = false;
        stopForeground(true);
    }
}
