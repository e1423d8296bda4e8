/*
 * Builds an alert dialog around one text field. Save trims the text, rejects an empty name with a
 * toast, and otherwise stores the queue as JSON under that name in the playlists preferences.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

/**
 * Saves the current queue under the name typed, as PlaylistFragment reads it.
 */
public class SavePlaylistDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText name = new EditText(getContext());
        name.setHint("Playlist name");
        return new AlertDialog.Builder(getContext(), R.style.CustomAlertDialogStyle).setTitle("Save Playlist").setView(name)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means "  Mix " saves as "Mix", and a name made only of spaces
                        // counts as empty.
                        String playlistName = name.getText().toString().trim();
                        if (playlistName.isEmpty()){
                            Toast.makeText(getContext(), "Please enter a playlist name", Toast.LENGTH_SHORT).show();
                        } else {
                            // The queue is saved in its current order, shuffled if it is, and
                            // putString replaces any playlist already saved under the same name.
                            PlaylistFragment.playlists(getContext()).edit().putString(playlistName, new Gson().toJson(PlaybackService.queue)).apply();
                            Toast.makeText(getContext(), "Playlist saved", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("Cancel", null).create();
    }
}
