/*
 * Lists each distinct artist once, on tab 0; a tap plays that artist's tracks ordered by title.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.provider.MediaStore;

public class ArtistFragment extends TabListFragment {

    public ArtistFragment() {
        super(0, MediaStore.Audio.Media.ARTIST);
    }
}
