/*
 * Robolectric tests of the library tabs: Artists, Albums, Search, the tab reselection refresh, and
 * saving the Now Playing queue as a playlist. addLibrary stores three tracks before launch, so the
 * lists are built from them. Tapping a row replaces PlaybackService.queue and starts the chosen
 * track.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class LibraryTest extends AppTestBase {

    /**
     * Paths returned by addTrack. These are the entries that PlaybackService.queue holds.
     */
    String blue, rain, road;

    /**
     * Two of the three tracks share the artist Miles, so the Artists tab has fewer rows than there
     * are tracks.
     */
    void addLibrary() {
        blue = addTrack("Blue", "Miles", "Kind");
        rain = addTrack("Rain", "Ella", "Songbook");
        road = addTrack("Road", "Miles", "Sketches");
        launch(true);
    }

    @Test
    public void artistsAndAlbumsTabsPlayTheirTracks() {
        addLibrary();
        TabListFragment artists = tab(0);
        // Artists are distinct and sorted. Row 1 is Miles, and his tracks are queued in title
        // order: Blue, then Road.
        assertEquals(Arrays.asList("Ella", "Miles"), artists.rows);
        tap(artists, 1);
        assertEquals(Arrays.asList(blue, road), PlaybackService.queue);
        assertPlaying(blue, true);

        TabListFragment albums = tab(1);
        // Albums are sorted by name, so row 1 is Sketches, which holds only Road.
        assertEquals(Arrays.asList("Kind", "Sketches", "Songbook"), albums.rows);
        tap(albums, 1);
        assertEquals(Collections.singletonList(road), PlaybackService.queue);
    }

    @Test
    public void searchListsTitleArtistOrAlbumMatchesAndNothingForEmptyText() {
        addLibrary();
        SearchFragment search = tab(4);
        assertTrue(search.rows.isEmpty());
        EditText text = search.getView().findViewById(R.id.searchText);
        // "song" matches no title or artist, only the album Songbook, so Rain is the only row. The
        // match ignores case.
        text.setText("song");
        assertEquals(Collections.singletonList("Rain"), search.rows);
        // "i" matches the artist Miles (Blue, Road) and the title Rain, so every track appears, in
        // title order.
        text.setText("i");
        assertEquals(Arrays.asList("Blue", "Rain", "Road"), search.rows);
        tap(search, 2);
        assertPlaying(road, true);
        // Empty text clears the list instead of matching everything.
        text.setText("");
        assertTrue(search.rows.isEmpty());
    }

    @Test
    public void reselectingATabRefreshesItsList() {
        addLibrary();
        TrackFragment tracks = tab(2);
        // A track added after launch stays out of the rows until the tab is selected again.
        addTrack("Sea", "Ella", "Songbook");
        assertEquals(3, tracks.rows.size());
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        assertEquals(Arrays.asList("Blue", "Rain", "Road", "Sea"), tracks.rows);
    }

    @Test
    public void nowPlayingSavesTheQueueAsAPlaylistThatPlaysAgain() {
        addLibrary();
        tap(tab(2), 0);
        NowPlayingFragment nowPlaying = tab(5);
        // Now Playing lists the queue by file name, not by title.
        assertEquals(Arrays.asList(new File(blue).getName(), new File(rain).getName(), new File(road).getName()), nowPlaying.rows);
        tap(nowPlaying, 2);
        assertPlaying(road, true);
        assertEquals(3, PlaybackService.queue.size());

        nowPlaying.getView().findViewById(R.id.btnSavePlaylist).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty name only shows a toast, and no playlist is stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please enter a playlist name", ShadowToast.getTextOfLatestToast());
        assertTrue(PlaylistFragment.playlists(app).getAll().isEmpty());

        nowPlaying.getView().findViewById(R.id.btnSavePlaylist).performClick();
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Evening");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Playing from Rain moves playback away from Blue, so that a restart at Blue below can
        // only come from the playlist.
        tap(tab(2), 1);
        PlaylistFragment playlists = tab(3);
        assertEquals(Collections.singletonList("Evening"), playlists.rows);
        tap(playlists, 0);
        // The playlist keeps the order of the queue as it was when saved.
        assertEquals(Arrays.asList(blue, rain, road), PlaybackService.queue);
        assertPlaying(blue, true);
    }
}
