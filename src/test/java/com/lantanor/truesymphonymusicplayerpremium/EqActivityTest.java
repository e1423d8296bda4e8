/*
 * Puts a fake equalizer in place of PlaybackService's and opens the equalizer screen from the main
 * screen's button. It checks that a preset tap and a band drag each change the equalizer, get
 * stored and relabel the button, and that a fresh launch restores saved custom levels.
 */
package com.lantanor.truesymphonymusicplayerpremium;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EqActivityTest extends AppTestBase {

    /**
     * Kept so that restoreEqualizer can put the original back after the static has been swapped.
     */
    final Equalizer deviceEqualizer = PlaybackService.equalizer;
    /**
     * The fake's band levels live here, so the test can read and reset them.
     */
    final short[] levels = new short[5];
    /**
     * Stays -1 until usePreset is called.
     */
    short presetUsed = -1;

    /** Stands in for a device's equalizer: Robolectric's reports no presets and a level range of [0,0]. */
    class DeviceEqualizer extends Equalizer {
        DeviceEqualizer() {
            super(0, PlaybackService.mediaPlayer.getAudioSessionId());
        }

        @Override public short getNumberOfPresets() { return 3; }
        @Override public String getPresetName(short preset) { return new String[]{"Normal", "Jazz", "Rock"}[preset]; }
        @Override public void usePreset(short preset) { presetUsed = preset; }
        @Override public short getNumberOfBands() { return 5; }
        @Override public short[] getBandLevelRange() { return new short[]{-1500, 1500}; }
        @Override public short getBandLevel(short band) { return levels[band]; }
        @Override public void setBandLevel(short band, short level) { levels[band] = level; }
        /**
         * getCenterFreq is in milliHertz, so the bands sit at 60, 120, 240, 480 and 960 Hz.
         */
        @Override public int getCenterFreq(short band) { return 60000 << band; }
    }

    @After
    public void restoreEqualizer() {
        PlaybackService.equalizer = deviceEqualizer;
    }

    @Test
    public void presetAndBandChoicesAreAppliedSavedAndShownOnTheMainScreen() {
        PlaybackService.equalizer = new DeviceEqualizer();
        launch(true);
        assertEquals("Normal", textOf(R.id.btnEqSet));
        activity.findViewById(R.id.btnEqSet).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        EqActivity eq = Robolectric.buildActivity(EqActivity.class, open).setup().get();

        ListView presets = eq.findViewById(R.id.eqPresets);
        assertEquals(3, presets.getAdapter().getCount());
        presets.performItemClick(null, 2, 0);
        idle();
        assertEquals(2, presetUsed);
        assertEquals("Rock", textOf(R.id.btnEqSet));

        LinearLayout bands = eq.findViewById(R.id.eqBands);
        // Five bands, each a label followed by a slider, make ten children, and the first slider
        // is child 1.
        assertEquals(10, bands.getChildCount());
        SeekBar firstBand = (SeekBar) bands.getChildAt(1);
        // The range [-1500, 1500] gives a max of 3000.
        assertEquals(3000, firstBand.getMax());
        shadowOf(firstBand).getOnSeekBarChangeListener().onProgressChanged(firstBand, 2000, true);
        idle();
        // Progress 2000 plus the minimum of -1500 sets level 500.
        assertEquals(500, levels[0]);
        assertEquals("Custom", textOf(R.id.btnEqSet));
        assertEquals("[500,0,0,0,0]", app.getSharedPreferences("customeq", 0).getString("gsoncustomeq", null));

        // The next launch restores the custom levels.
        levels[0] = 0;
        // levels[0] was zeroed first, so a value of 500 afterwards shows that launch reapplied the
        // stored level.
        launch(true);
        assertEquals("Custom", textOf(R.id.btnEqSet));
        assertEquals(500, levels[0]);
    }
}
