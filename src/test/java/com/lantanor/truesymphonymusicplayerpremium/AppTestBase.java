/*
 * Gives the tests one shared app: resetDevice clears the statics and fakes that outlive a test,
 * launch builds MainActivity, addTrack seeds the media database, and tap, click and tab act on the
 * screen. Under Robolectric, starting PlaybackService only queues an intent. So the actions that
 * may start it end in runService, which drives the service and then runs the main looper so that
 * its broadcasts reach the screen.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts MainActivity as Android does, with Robolectric's MediaStore fake as the device's media
 * database and its media player shadow as the decoder. It runs PlaybackService for each intent
 * that the app starts it with, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<PlaybackService> service;

    @Before
    public void resetDevice() {
        app = RuntimeEnvironment.getApplication();
        // Registers Picasso's provider under its authority for this app id, as the manifest would
        // on a device.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.lantanor.truesymphonymusicplayerpremium.com.squareup.picasso");
        // The background work of AsyncTasks runs at once on the calling thread, so the art tasks
        // have finished by the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Gives every data source a 215000 ms duration, the DURATION that addTrack stores.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(215000, 0));
        // The service and activity statics persist across tests, so the queue, the loaded state
        // and the modes are reset here.
        PlaybackService.isData = false;
        PlaybackService.queue.clear();
        MainActivity.shuffleMode = 0;
        MainActivity.repeatMode = 0;
    }

    void launch(boolean permissionsHeld) {
        if (permissionsHeld) {
            // Granted before the activity is built, so its setup sees them already held.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Puts a music track into the device's media database and returns its path. */
    String addTrack(String title, String artist, String album) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DURATION, 215000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The path is read back from DATA after the insert, so it is whatever the store assigned.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** Shows the tab's page and returns its fragment. */
    <T> T tab(int position) {
        ViewPager pager = activity.findViewById(R.id.containerPager);
        // Changing the page calls setUserVisibleHint, and idle lets the page refresh before its
        // fragment is returned.
        pager.setCurrentItem(position);
        idle();
        return (T) ((SectionsPageAdapter) pager.getAdapter()).getItem(position);
    }

    void tap(TabListFragment fragment, int position) {
        // The list's click listener reaches onListItemClick, whose play only queues a start
        // intent; runService then carries it out.
        fragment.getListView().performItemClick(null, position, 0);
        runService();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        runService();
    }

    /** Runs PlaybackService for every intent that the app started it with, then delivers its broadcasts. */
    void runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Built and created once, for the first intent, so onCreate runs once and later
            // intents reach the same instance, as on a device.
            if (service == null) {
                service = Robolectric.buildService(PlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        // Delivers the local broadcasts the service sent during its commands.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    int iconOf(int id) {
        // The resource the image view's drawable was made from, used to check which icon shows.
        return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String textOf(int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    void assertPlaying(String path, boolean started) {
        // Compares against a DataSource made from the path, the form in which the player shadow
        // records it.
        assertEquals(DataSource.toDataSource(path), shadowOf(PlaybackService.mediaPlayer).getDataSource());
        assertEquals(started, PlaybackService.mediaPlayer.isPlaying());
    }
}
