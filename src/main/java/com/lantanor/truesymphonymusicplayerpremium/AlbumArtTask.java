/*
 * Reads the embedded picture of whichever track the shared retriever was last pointed at and
 * decodes it on a worker thread. Back on the main thread, it sets the picture in the given view,
 * or a grey fill when there is none. BackgroundArtTask reuses the decoding and replaces only the
 * display step.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes the current track's embedded picture off the main thread and shows it in the album art
 * view, or a plain placeholder when the track has none.
 */
public class AlbumArtTask extends AsyncTask<Void, Void, Bitmap> {

    final Context context;
    final ImageView imageView;

    public AlbumArtTask(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        byte[] picture = PlaybackService.mediaMetadataRetriever.getEmbeddedPicture();
        // Null means the track has no picture. decodeByteArray also returns null for bytes it
        // can't decode, and both cases end in the grey placeholder.
        return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null){
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        } else {
            imageView.setImageDrawable(new ColorDrawable(Color.GRAY));
        }
    }
}
