package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * Creates a new ToneGenerator for every call and releases it once its tone has played, so no native
 * player stays held between presses.
 */
public final class TonePlayer {
    private ToneGenerator toneGenerator;

    public void playTone(int ToneForButtonValue) {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,  // Use the MUSIC stream
                60);                                                   // Set the volume at 60%

        // Only tone codes 0 to 11 are played; for any other value the generator is created and
        // released without making a sound.
        if ((ToneForButtonValue > -1) && (ToneForButtonValue < 12)) {
            toneGenerator.startTone(ToneForButtonValue, 150);     // Send the tone with duration of 150ms
        }

        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 200); // after the 150 ms tone
    }

}
