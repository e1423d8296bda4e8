/*
 * Lists the saved playlist names in sorted order. A tap reads that name's JSON back into a list of
 * paths and hands it to the service as the new queue, starting at its first track.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The saved playlists by name; a tap plays one from its first track. Each is kept in the
 * "playlists" preferences as a Gson JSON array of track paths, under its name.
 */
public class PlaylistFragment extends TabListFragment {

    public PlaylistFragment() {
        super(3, null);
    }

    static SharedPreferences playlists(Context context) {
        return context.getSharedPreferences("playlists", Context.MODE_PRIVATE);
    }

    @Override
    protected void load() {
        // TreeSet sorts the names, since the keys from getAll come in no fixed order.
        rows.addAll(new TreeSet<>(playlists(getContext()).getAll().keySet()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A missing name falls back to "[]", an empty list, so the service's load of index 0 fails
        // and nothing plays.
        ArrayList<String> tracks = new Gson().fromJson(playlists(getContext()).getString(rows.get(position), "[]"), new TypeToken<ArrayList<String>>(){}.getType());
        play(tracks, 0);
    }
}
