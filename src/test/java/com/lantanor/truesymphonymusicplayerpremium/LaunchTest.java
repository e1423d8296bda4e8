/*
 * Robolectric tests of how the main activity starts, asks for access, shows its About dialog and
 * shuts down. Each test calls AppTestBase's launch with or without the storage and microphone
 * permissions. It then checks what the activity shows, which intents and requests it leaves on its
 * shadow, and the static state of PlaybackService. The shadow records are queues:
 * getNextStartedActivity and getNextStoppedService each return the oldest entry and remove it.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestBase {

    /**
     * These are fed back to onRequestPermissionsResult in the same order as the result arrays
     * below, so each result array must have exactly three entries.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @Test
    public void launchWithPermissionsShowsSixTabsAndClarity() {
        launch(true);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = {"Artists", "Albums", "Tracks", "Playlists", "Search", "Now Playing"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText());
        // A plain launch already leaves the effects on: bass boost at 250 and the virtualizer at
        // 700, with the equaliser preset label reading Custom.
        assertTrue(PlaybackService.bassBoost.getEnabled());
        assertEquals(250, PlaybackService.bassBoost.getRoundedStrength());
        assertEquals(700, PlaybackService.virtualizer.getRoundedStrength());
        assertEquals("Custom", textOf(R.id.btnEqSet));
    }

    @Test
    public void launchWithoutPermissionsRequestsThemAndAGrantBuildsTheTabs() {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 must match the code that the tests later pass to
        // onRequestPermissionsResult, or the activity would not treat those calls as its own
        // result.
        assertEquals(1, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        // Until access is granted, no tabs are built at all.
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // The shadow application is granted the permissions first, so any check the activity makes
        // after the callback agrees with the granted results passed here.
        shadowOf(app).grantPermissions(PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{granted, granted, granted});
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        // The wave visualiser is set up only after the grant, which includes RECORD_AUDIO.
        assertTrue(activity.isWaveVisInit);
    }

    @Test
    public void refusedPermissionsFinishAndOpenTheAppSettings() {
        launch(false);
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{denied, denied, denied});
        // When every permission is refused, the activity shows this toast, finishes and sends the
        // user to this app's own settings page.
        assertEquals("Please Grant Access for Storage and Microphone Permissions First !", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI must be "package:" plus this app's package name, so the settings screen
        // opens the details for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void aboutDialogOpensThePrivacyPolicyAndOkCloses() {
        launch(true);
        click(R.id.btnAbout);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The negative button opens the privacy policy. idle runs the queued main-looper work so
        // that the started intent is recorded before it is read.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy.example/home", privacy.getDataString());

        // The About dialog is opened again to check that the positive button only closes it.
        click(R.id.btnAbout);
        about = (AlertDialog) ShadowDialog.getLatestDialog();
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void backAsksThenLeavingStopsTheServiceAndPlayback() {
        String track = addTrack("One", "A", "X");
        launch(true);
        // Tab 2 is Tracks. Tapping row 0 starts playback, which creates the service that the test
        // then stops.
        tap(tab(2), 0);
        assertPlaying(track, true);

        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the exit prompt finishes the activity. Leaving the app only goes through this
        // dialog.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The activity is driven through pause, stop and destroy so that its teardown runs. That
        // teardown is what records the stop request for PlaybackService.
        controller.pause().stop().destroy();
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the service clears the static isData flag and leaves the shared player
        // stopped, which these static fields then show.
        service.destroy();
        assertFalse(PlaybackService.isData);
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
    }
}
