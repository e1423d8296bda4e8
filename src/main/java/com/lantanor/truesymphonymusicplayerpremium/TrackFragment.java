/*
 * Lists every music track's title and keeps the matching paths, so a tapped row plays the whole
 * list as the queue from that index.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Every music track by title; a tap plays the list from that track.
 */
public class TrackFragment extends TabListFragment {

    ArrayList<String> paths = new ArrayList<>();

    public TrackFragment() {
        this(2);
    }

    /**
     * Lets SearchFragment reuse the list and the tap under its own tab number.
     */
    TrackFragment(int tab) {
        super(tab, null);
    }

    @Override
    protected void load() {
        paths = tracks("", null, MediaStore.Audio.Media.TITLE, rows);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        play(paths, position);
    }
}
