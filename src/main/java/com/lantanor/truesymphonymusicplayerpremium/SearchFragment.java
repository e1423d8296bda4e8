/*
 * Reruns the search on every edit of the text field by calling refresh, whose load builds a LIKE
 * filter over title, artist and album. As a TrackFragment, a tap plays the shown results starting
 * from the tapped one.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * The tracks whose title, artist or album contain the text; an empty text lists nothing.
 */
public class SearchFragment extends TrackFragment {

    EditText searchText;

    public SearchFragment() {
        super(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchText = view.findViewById(R.id.searchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        return view;
    }

    @Override
    protected void load() {
        // The % on each side makes LIKE a substring match, so "azz" becomes "%azz%" and matches
        // "Jazz Night".
        String like = "%" + searchText.getText() + "%";
        // The ORs are bracketed because tracks prepends the IS_MUSIC test with AND. Without the
        // brackets AND would bind tighter, and a non-music row matching on artist or album would
        // get through. The text is passed as query arguments, not written into the SQL.
        paths = searchText.length() == 0 ? new ArrayList<String>() : tracks(" AND (" + MediaStore.Audio.Media.TITLE + " LIKE ? OR "
                + MediaStore.Audio.Media.ARTIST + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)", new String[]{like, like, like}, MediaStore.Audio.Media.TITLE, rows);
    }
}
