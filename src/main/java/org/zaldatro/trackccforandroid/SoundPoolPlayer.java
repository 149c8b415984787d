/*
 * Plays short positive and negative feedback beeps through a SoundPool on the notification stream.
 * Both sounds start loading in the constructor, and a load listener counts finished loads; each
 * play method does nothing until two have been reported. After release the count is back to zero,
 * so later play calls are skipped instead of reaching the discarded pool.
 */
package org.zaldatro.trackccforandroid;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SoundPoolPlayer {

    private SoundPool soundPool;
    private int positiveBeepId;
    private int negativeBeepId;
    private int nCompleted;

    public SoundPoolPlayer(Context context) {
        int sampleRate = 41000;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The property can be null, which keeps the default.
        String rate = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if ((rate != null) && rate.equalsIgnoreCase("48000")) {
            sampleRate = 48000;
        }

        nCompleted = 0;

        // At most two sounds can play at the same time.
        soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                ++nCompleted;
            }
        });

        if (sampleRate >= 48000) {
            Log.d("SPP", "Using 48k sample rate");
            positiveBeepId = soundPool.load(context, R.raw.positive_feedback, 1);
            negativeBeepId = soundPool.load(context, R.raw.negative_feedback, 1);
        } else {
            positiveBeepId = soundPool.load(context, R.raw.positive_feedback, 1);
            negativeBeepId = soundPool.load(context, R.raw.negative_feedback, 1);
        }
    }

    // Play the positive feedback sound once both sounds are loaded
    public void playPositiveBeep() {
        if (nCompleted >= 2) {
            // Full volume on both channels, priority 1, no loop, normal playback rate.
            soundPool.play(positiveBeepId, 1, 1, 1, 0, 1.0f);
        }
    }

    public void playNegativeBeep() {
        if (nCompleted >= 2) {
            soundPool.play(negativeBeepId, 1, 1, 1, 0, 1.0f);
        }
    }

    // Release resources used by the Sound Object
    public void release() {
        nCompleted = 0;
        soundPool.release();
        soundPool = null;
    }
}
