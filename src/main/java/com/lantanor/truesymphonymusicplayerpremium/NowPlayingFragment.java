/*
 * Shows PlaybackService's queue, one row per track, with a save button whose tap only broadcasts a
 * request for the save-playlist dialog.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

/**
 * The queue in play order; a tap plays that track. Save asks MainActivity for the save-playlist
 * dialog.
 */
public class NowPlayingFragment extends TabListFragment {

    public NowPlayingFragment() {
        // No column is given because load and the tap are both overridden.
        super(5, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        view.findViewById(R.id.btnSavePlaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("save-playlist-dialog");
                intent.putExtra("msg", "open_save_playlist_dialog");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });
        return view;
    }

    @Override
    protected void load() {
        // Only the file name of each path is shown. Rows keep the queue's order, so a row's index
        // is its queue index.
        for (String path : PlaybackService.queue) rows.add(new File(path).getName());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Passing no tracks keeps the service's current queue and plays the entry at this index.
        play(null, position);
    }
}
