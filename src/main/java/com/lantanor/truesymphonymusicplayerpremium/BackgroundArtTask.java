/*
 * Reuses AlbumArtTask's decoding and applies the result to two image views at once, the main one
 * being the view passed up to the superclass.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows the current track's embedded picture, dimmed over the dark background colour, behind the
 * player panel and the library, so that their text stays readable. With no picture only the dark
 * colour shows.
 */
public class BackgroundArtTask extends AlbumArtTask {

    private final ImageView libraryBackground;
    private final RelativeLayout layoutLibrary;

    public BackgroundArtTask(Context context, ImageView mainBackground, ImageView libraryBackground, RelativeLayout layoutLibrary) {
        super(context, mainBackground);
        this.libraryBackground = libraryBackground;
        this.layoutLibrary = layoutLibrary;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Set on every run, so the library layout has the dark colour under its image whether or
        // not a picture came back.
        layoutLibrary.setBackgroundColor(Color.rgb(48,48,48));
        for (ImageView background : new ImageView[]{imageView, libraryBackground}) {
            background.setImageBitmap(bitmap);
            // An alpha of 90 out of 255 leaves the picture at about a third of its strength, and a
            // null bitmap clears the view.
            background.setImageAlpha(90);
        }
    }
}
