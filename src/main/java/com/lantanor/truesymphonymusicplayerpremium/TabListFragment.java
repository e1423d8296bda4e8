/*
 * Every tab keeps its labels in rows and rebuilds its adapter through refresh, which clears rows
 * and calls load. Subclasses change what load puts in rows and what a tap plays, using tracks to
 * query MediaStore and play to start PlaybackService. Refresh runs when the view is made, when the
 * page becomes visible, and when a local "tab-action" broadcast names this tab.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * What the tabs share: the list, the tap that plays, and the refresh on "tab-action". By itself
 * it lists the distinct values of one MediaStore column, and a tap plays the tracks that have
 * that value.
 */
public abstract class TabListFragment extends ListFragment {

    /**
     * The tab's number, matched against "refreshtab_N" messages.
     */
    private final int tab;
    /**
     * Null for subclasses that override both load and the tap.
     */
    private final String column;
    protected final ArrayList<String> rows = new ArrayList<>();

    BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tab 3, for example, refreshes only on "refreshtab_3".
            if (("refreshtab_" + tab).equals(intent.getStringExtra("tabmsg"))){
                refresh();
            }
        }
    };

    public TabListFragment(int tab, String column) {
        this.tab = tab;
        this.column = column;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered for each view and unregistered in onDestroyView, so the receiver exists only
        // while there is a list to update.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(tabReceiver, new IntentFilter("tab-action"));
        refresh();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(tabReceiver);
        super.onDestroyView();
    }

    /**
     * The pager calls this when the page is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the view exists, onViewCreated will do the refresh. Loading earlier could reach a
        // subclass's views before they are made, such as SearchFragment's text field.
        if (isVisibleToUser && getView() != null){
            refresh();
        }
    }

    public void refresh() {
        // Cleared first because load only appends.
        rows.clear();
        load();
        setListAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
    }

    protected void load() {
        ArrayList<String> values = new ArrayList<>();
        tracks("", null, column, values);
        // Values arrive sorted by the column, so repeats are adjacent. LinkedHashSet drops them
        // and keeps first-seen order, so [A, A, B] becomes [A, B].
        rows.addAll(new LinkedHashSet<>(values));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The value is bound as an argument. The tracks come ordered by title, and their titles
        // are thrown away.
        play(tracks(" AND " + column + " = ?", new String[]{rows.get(position)}, MediaStore.Audio.Media.TITLE, new ArrayList<String>()), 0);
    }

    /**
     * The paths of the music tracks that match, ordered by the label column, whose values go to
     * labels.
     */
    protected ArrayList<String> tracks(String where, String[] args, String label, ArrayList<String> labels) {
        ArrayList<String> paths = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, label}, MediaStore.Audio.Media.IS_MUSIC + " != 0" + where, args, label);
        if (cursor != null){
            while (cursor.moveToNext()){
                paths.add(cursor.getString(0));
                // Column 0 is DATA and column 1 the label, so the two lists grow together with one
                // entry per row.
                labels.add(cursor.getString(1));
            }
            cursor.close();
        }
        return paths;
    }

    /**
     * Hands the tracks to PlaybackService as its new queue and plays the one at position. Without
     * tracks, position plays that track of the current queue.
     */
    protected void play(ArrayList<String> tracks, int position) {
        Intent musicPlayback = new Intent(getContext(), PlaybackService.class);
        // A null list reads back as null in the service, which then takes the position-only path.
        musicPlayback.putStringArrayListExtra(PlaybackService.EXTRA_TRACKS, tracks);
        musicPlayback.putExtra(PlaybackService.EXTRA_POSITION, position);
        // From O on, a start from the background must be a foreground start, and the service calls
        // startForeground as soon as it is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(musicPlayback);
        } else {
            getContext().startService(musicPlayback);
        }
    }
}
