package app.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.util.Random;

import logging.Logger;

/**
 * The outgoing audio of a call: the microphone at 8 kHz, 20 ms (160 samples) per RTP packet,
 * encoded with the call's codec (SIPProvider.codecType: 8 A-law, else µ-law) and sent from the
 * media socket to the peer's SDP address. While the provider is muted nothing is sent.
 */
public final class RtpSender extends Thread {
    private final SIPProvider provider;
    private volatile boolean running = true;

    public RtpSender(SIPProvider provider) {
        super("RtpSender");
        this.provider = provider;
    }

    public void halt() {
        running = false;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT), 3200));
            recorder.startRecording();
        } catch (Exception e) {
            Logger.exception(e, "no microphone");
            return;
        }
        short[] samples = new short[160];
        byte[] packet = new byte[12 + 160];
        packet[0] = (byte) 0x80;
        int ssrc = new Random().nextInt();
        for (int i = 0; i < 4; i++) {
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        int sequence = 0;
        int timestamp = 0;
        while (running) {
            if (recorder.read(samples, 0, 160) < 160 || provider.muted || provider.mediaPeer == null) {
                continue;
            }
            if (SIPProvider.getConfig().terVoiceGain > 1) {
                MediaDataPlayer.applyGain(samples, 160, SIPProvider.getConfig().terVoiceGain);
            }
            if (SIPProvider.codecType == 8) {
                AlawCodec.getInstance().encode(samples, 0, 160, packet, 12);
            } else {
                UlawCodec.getInstance().encode(samples, 0, 160, packet, 12);
            }
            packet[1] = (byte) SIPProvider.codecType;
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence;
            for (int i = 0; i < 4; i++) {
                packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            }
            sequence++;
            timestamp += 160;
            try {
                provider.mediaSocket.send(new DatagramPacket(packet, packet.length, provider.mediaPeer));
            } catch (Exception e) {
                Logger.exception(e, "sending media");
            }
        }
        recorder.stop();
        recorder.release();
    }
}
