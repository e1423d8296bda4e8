/*
 * Lists each distinct album once, on tab 1; a tap plays that album's tracks ordered by title.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.provider.MediaStore;

public class AlbumFragment extends TabListFragment {

    public AlbumFragment() {
        super(1, MediaStore.Audio.Media.ALBUM);
    }
}
