/*
 * Stand-in for the audiovisualizer library's WaveVisualizer, which no registry here serves. It
 * holds only what MainActivity calls: it captures the waveform of an audio session with
 * android.media.audiofx.Visualizer and draws it as a line.
 */
package com.gauravk.audiovisualizer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class WaveVisualizer extends View {

    private final Paint paint = new Paint();
    private Visualizer visualizer;
    private byte[] waveform;

    /**
     * The attributes are only handed to View here. The library's view also reads its own styling
     * attributes, such as colour and density, from them.
     */
    public WaveVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    public void setAudioSessionId(int audioSessionId) {
        release();
        visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                waveform = bytes;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length < 2) {
            return;
        }
        // Samples are unsigned 8-bit, 128 being silence.
        float step = (float) getWidth() / (waveform.length - 1), middle = getHeight() / 2f;
        for (int i = 1; i < waveform.length; i++) {
            canvas.drawLine(step * (i - 1), middle - ((waveform[i - 1] & 0xFF) - 128) * middle / 128,
                    step * i, middle - ((waveform[i] & 0xFF) - 128) * middle / 128, paint);
        }
    }
}
