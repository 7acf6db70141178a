package com.elvalio.itelmobiledialer.media;

/**
 * Stand-in for the app's native G.729 codec (no served package decodes G.729): each 10-byte
 * frame decodes to 80 samples of silence. The app offers G.711 (µ-law, A-law) in its calls, so
 * this is reached only by the ringback asset and by a peer that sends G.729 anyway.
 */
public final class AudioInterface {
    private static final AudioInterface instance = new AudioInterface();

    public static AudioInterface getInstance() {
        return instance;
    }

    /** Decodes one frame into out[frameIndex * 80 ..]; returns the number of samples. */
    public int decode(byte[] data, int off, int len, short[] out, int frameIndex) {
        java.util.Arrays.fill(out, frameIndex * 80, frameIndex * 80 + 80, (short) 0);
        return 80;
    }
}
