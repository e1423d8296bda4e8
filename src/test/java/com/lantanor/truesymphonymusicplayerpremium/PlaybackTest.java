/*
 * Robolectric tests of playback through the main activity and PlaybackService. playFrom stores
 * three tracks, launches with permissions and taps a row of the Tracks tab, so the queue holds all
 * three tracks and plays from the one tapped. Each test then uses the panel buttons, the seek bar,
 * broadcasts or the shadow player's completion listener. It checks the static queue, position and
 * modes shared by MainActivity and PlaybackService, along with the icons in the panel. idle runs
 * the queued main-looper work after each event so that its effects are visible.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

public class PlaybackTest extends AppTestBase {

    String first, second, third;

    /** Three tracks; the Tracks tab plays them from the one at position. */
    void playFrom(int position) {
        first = addTrack("A song", "Artist", "Album");
        second = addTrack("B song", "Artist", "Album");
        third = addTrack("C song", "Artist", "Album");
        launch(true);
        tap(tab(2), position);
    }

    @Test
    public void tapInTracksPlaysFromThatTrackAndFillsThePanel() {
        // Only two tracks are stored, so that a completion can be seen moving on to the second.
        first = addTrack("A song", "Artist", "Album");
        second = addTrack("B song", "Artist", "Album");
        // The tags are registered on the shadow retriever for this path before launch, so the
        // panel reads them instead of the file name.
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
        launch(true);
        TrackFragment tracks = tab(2);
        assertEquals(Arrays.asList("A song", "B song"), tracks.rows);
        tap(tracks, 0);

        assertPlaying(first, true);
        assertEquals("Tagged title", textOf(R.id.textSongName));
        assertEquals("Tagged artist", textOf(R.id.textArtistName));
        assertEquals("Tagged album", textOf(R.id.textAlbumName));
        // "audio/mpeg" is shown as MPEG, and a bitrate of 320000 is divided by 1000 to give "320
        // Kbps".
        assertEquals("MPEG", textOf(R.id.textFileType));
        assertEquals("320 Kbps", textOf(R.id.textBitrate));
        assertEquals(R.drawable.ic_pause_black_24dp, iconOf(R.id.btnPlay));
        SeekBar seek = activity.findViewById(R.id.seekBarSeek);
        assertEquals(215000, seek.getMax());
        // Advancing the main-looper clock by three seconds lets the periodic updates run. The bar
        // then shows at least 2000 ms, never ahead of the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seek.getProgress() >= 2000 && seek.getProgress() <= PlaybackService.mediaPlayer.getCurrentPosition());
        assertTrue(activity.isWaveVisInit);
        // The track has no embedded picture: a placeholder shows.
        assertTrue(((ImageView) activity.findViewById(R.id.imageAlbumArt)).getDrawable() instanceof ColorDrawable);

        // The list goes on after the track tapped.
        shadowOf(PlaybackService.mediaPlayer).invokeCompletionListener();
        // The completion is handled on the looper, so it must run before the next track is
        // checked.
        idle();
        assertPlaying(second, true);
    }

    @Test
    public void buttonsDriveTheServiceAndTheIconFollows() {
        playFrom(0);
        // The play button toggles between pause and resume, and its icon swaps to match.
        click(R.id.btnPlay);
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, iconOf(R.id.btnPlay));
        click(R.id.btnPlay);
        assertTrue(PlaybackService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, iconOf(R.id.btnPlay));

        click(R.id.btnNext);
        assertPlaying(second, true);
        // Next and previous wrap around the queue. From second, previous gives first and then
        // third; from third, next gives first.
        click(R.id.btnPrev);
        click(R.id.btnPrev);
        assertPlaying(third, true);
        click(R.id.btnNext);
        assertPlaying(first, true);
    }

    @Test
    public void withNothingLoadedEachButtonSaysNoSongSelected() {
        launch(true);
        for (int id : new int[]{R.id.btnPlay, R.id.btnNext, R.id.btnPrev, R.id.btnRepeat, R.id.btnShuffle}) {
            // The toast record is cleared each time, so every button must raise its own toast.
            ShadowToast.reset();
            click(id);
            assertEquals("No song selected", ShadowToast.getTextOfLatestToast());
        }
        // No button starts the service while nothing is loaded.
        assertNull(service);
    }

    @Test
    public void repeatDecidesWhatFollowsATrackEnd() {
        playFrom(2);
        // The first click turns on repeat-all, so when the last track (position 2) ends, playback
        // wraps to first.
        click(R.id.btnRepeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.btnRepeat));
        shadowOf(PlaybackService.mediaPlayer).invokeCompletionListener();
        idle();
        assertPlaying(first, true);

        // The second click turns on repeat-one, so first plays again when it ends.
        click(R.id.btnRepeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.btnRepeat));
        shadowOf(PlaybackService.mediaPlayer).invokeCompletionListener();
        idle();
        assertPlaying(first, true);

        click(R.id.btnRepeat);
        assertEquals(0, MainActivity.repeatMode);
        // The third click turns repeat off. Previous wraps from first to third, and when third
        // ends the queue goes back to first but stays paused.
        click(R.id.btnPrev);
        shadowOf(PlaybackService.mediaPlayer).invokeCompletionListener();
        idle();
        assertPlaying(first, false);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, iconOf(R.id.btnPlay));

        // A new list resets repeat (and shuffle).
        click(R.id.btnRepeat);
        // Tapping a row builds a new queue, which sets repeat back to 0.
        tap(tab(2), 0);
        assertEquals(0, MainActivity.repeatMode);
        assertEquals(R.drawable.ic_repeat_inactive_black_24dp, iconOf(R.id.btnRepeat));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndOffRestoresTheOrder() {
        playFrom(1);
        // Shuffle reorders the same three tracks but keeps second at the current position.
        click(R.id.btnShuffle);
        assertEquals(1, MainActivity.shuffleMode);
        assertEquals(second, PlaybackService.queue.get(PlaybackService.position));
        assertEquals(new HashSet<>(Arrays.asList(first, second, third)), new HashSet<>(PlaybackService.queue));

        // Turning shuffle off restores the original order, and the position points at second again
        // (index 1).
        click(R.id.btnShuffle);
        assertEquals(Arrays.asList(first, second, third), PlaybackService.queue);
        assertEquals(1, PlaybackService.position);
        assertPlaying(second, true);
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        playFrom(0);
        SeekBar seek = activity.findViewById(R.id.seekBarSeek);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        // The whole start, change and stop sequence of a user drag is replayed, with fromUser set
        // to true.
        listener.onStartTrackingTouch(seek);
        listener.onProgressChanged(seek, 60000, true);
        listener.onStopTrackingTouch(seek);
        idle();
        assertEquals(60000, PlaybackService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void unpluggingTheHeadsetPauses() {
        playFrom(0);
        // A headset plug broadcast whose state extra is 0 means the headset was unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(PlaybackService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, iconOf(R.id.btnPlay));
    }

    @Test
    public void effectsButtonTogglesAndSoundModeSwitchesOnlyWhileOn() {
        launch(true);
        // A sound-mode click from the defaults (250 and 700) switches to 750 and 100.
        click(R.id.btnSmode);
        assertEquals(750, PlaybackService.bassBoost.getRoundedStrength());
        assertEquals(100, PlaybackService.virtualizer.getRoundedStrength());

        click(R.id.btnEq);
        // Turning effects off sets both strengths to 0 and clears the sound-mode icon. Sound-mode
        // clicks are then ignored.
        assertEquals(0, PlaybackService.bassBoost.getRoundedStrength());
        assertEquals(0, PlaybackService.virtualizer.getRoundedStrength());
        assertNull(((ImageView) activity.findViewById(R.id.btnSmode)).getDrawable());
        click(R.id.btnSmode);
        assertEquals(0, PlaybackService.bassBoost.getRoundedStrength());

        click(R.id.btnEq);
        assertTrue(PlaybackService.virtualizer.getEnabled());
        // Turning effects back on restores the 250 and 700 defaults, not the mode chosen before.
        assertEquals(250, PlaybackService.bassBoost.getRoundedStrength());
        assertEquals(700, PlaybackService.virtualizer.getRoundedStrength());
    }
}
