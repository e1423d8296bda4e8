/*
 * Builds the equalizer screen from whatever the shared equalizer reports: a list with one row per
 * preset and, for each band, a frequency label followed by a slider. A tap or a drag changes the
 * equalizer at once and then goes through select, which stores the choice and broadcasts so the
 * main screen can relabel. A drag also stores every band's level first, as the custom setting.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The equalizer's presets and one slider per band. What is chosen is saved as MainActivity reads
 * it: "selectedEq" in "equalizer" (the number of presets meaning custom) and the custom band
 * levels as "gsoncustomeq" in "customeq".
 */
public class EqActivity extends AppCompatActivity {

    /**
     * Read when the activity is constructed, so PlaybackService.equalizer must be set before this
     * screen is built.
     */
    Equalizer equalizer = PlaybackService.equalizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);

        ArrayList<String> presets = new ArrayList<>();
        // Presets are added in index order, so a list position is the preset number.
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) presets.add(equalizer.getPresetName(i));
        ListView presetList = findViewById(R.id.eqPresets);
        presetList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, presets));
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                equalizer.usePreset((short) position);
                select(position);
            }
        });

        LinearLayout bands = findViewById(R.id.eqBands);
        final short[] range = equalizer.getBandLevelRange();
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            final short band = i;
            TextView label = new TextView(this);
            // getCenterFreq reports milliHertz, so a centre of 60000 shows as "60 Hz".
            label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
            bands.addView(label);
            SeekBar slider = new SeekBar(this);
            // Sliders start at 0, so progress is the level minus the range's minimum: for a range
            // of [-1500, 1500] the max is 3000 and a level of 0 sits at 1500.
            slider.setMax(range[1] - range[0]);
            slider.setProgress(equalizer.getBandLevel(band) - range[0]);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only changes made by the user count, so a change made in code doesn't turn
                    // the choice into custom.
                    if (fromUser){
                        equalizer.setBandLevel(band, (short) (progress + range[0]));
                        saveCustom();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(slider);
        }
    }

    void saveCustom() {
        ArrayList<Short> levels = new ArrayList<>();
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) levels.add(equalizer.getBandLevel(i));
        // Gson writes the levels as a JSON array, for example [500,0,0,0,0] for five bands.
        getSharedPreferences("customeq", MODE_PRIVATE).edit().putString("gsoncustomeq", new Gson().toJson(levels)).apply();
        // One past the last preset index marks custom: with 3 presets, 3 is stored.
        select(equalizer.getNumberOfPresets());
    }

    /**
     * Saves the choice and tells the main screen to refresh its preset label.
     */
    void select(int selectedEq) {
        getSharedPreferences("equalizer", MODE_PRIVATE).edit().putInt("selectedEq", selectedEq).apply();
        Intent intent = new Intent("equalizer");
        intent.putExtra("presets", "refresh");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
