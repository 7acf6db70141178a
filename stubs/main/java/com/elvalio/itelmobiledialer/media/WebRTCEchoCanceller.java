package com.elvalio.itelmobiledialer.media;

import android.media.AudioManager;

/**
 * Stand-in for the app's native WebRTC echo canceller (no served package does it): takes the
 * played frames and resets, and cancels nothing.
 */
public final class WebRTCEchoCanceller {
    private static WebRTCEchoCanceller instance;

    public static synchronized WebRTCEchoCanceller getInstance(AudioManager audioManager) {
        if (instance == null) {
            instance = new WebRTCEchoCanceller();
        }
        return instance;
    }

    /** frames: the number of 80-sample frames in pcm that were played. */
    public void feedPlayerDataPJ(short[] pcm, int frames) {
    }

    public void resetEchoCancellerPJ() {
    }
}
