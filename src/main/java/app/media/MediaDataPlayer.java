/*
 * Plays received call audio on a voice-call AudioTrack from its own urgent-audio thread. The
 * receiver enqueues AudioPackets, and run() dequeues them, drops those whose sequence is too old
 * and slices each payload into frames for playPayload. playPayload decodes a frame by
 * SIPProvider.codecType into 80 PCM samples, applies gain, writes them to the track and feeds them
 * to the echo canceller. Ringback is a separate path: startRingback loads an asset and
 * playRingbackFrame loops through it 10 bytes at a time. RingtoneController's static ringing flag
 * suppresses call playback, and getInstance keeps one instance per SIPProvider.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import logging.Logger;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("NewApi")
public final class MediaDataPlayer extends Thread {
    /**
     * One player per SIPProvider; getInstance replaces it when a different provider asks.
     */
    private static MediaDataPlayer instance;
    /**
     * Sequence of the last packet played. run() compares each new packet against it, and
     * pausePlayback and RtpReceiver.stop reset it to -1 so the next call starts fresh.
     */
    public static volatile int lastPlayedSeq = -1;
    /**
     * Count of 10- and 2-byte frames played from the previous packet, reported as missing when the
     * next packet's sequence is not consecutive.
     */
    private int lastPacketFrames;
    private float maxVolume = AudioTrack.getMaxVolume();
    /**
     * Set true when run() starts; clearing it ends the playback loop after the current iteration.
     */
    private volatile boolean running = false;

    private PriorityPacketQueue packetQueue;

    private AudioTrack audioTrack;
    byte[] decodeBuffer = new byte[800];
    byte[] ringbackData;
    private int ringbackOffset = 0;
    private int ringbackLength = 0;
    private AudioManager audioManager;
    private int savedAudioMode;
    private int jitterBufferLength;
    private SIPProvider provider;
    private WebRTCEchoCanceller echoCanceller;
    private AudioInterface audioInterface;
    private UlawCodec ulawCodec;
    private AlawCodec alawCodec;
    private File playedFile = null, receivedFile = null;
    private FileOutputStream playedStream = null, receivedStream = null;
    /**
     * 160 bytes hold one 80-sample frame as little-endian 16-bit PCM for the played-audio
     * recording.
     */
    byte[] pcmBytes = new byte[160];
    private int frameCounter = 0;
    /**
     * Decode target; only the first 80 samples, 10 ms at 8000 Hz, are written per frame.
     */
    private short[] pcmFrame = new short[480];

    /**
     * 创建新的AudioTrack对象
     */
    private MediaDataPlayer(SIPProvider provider) {
        super("MediaDataPlayer");
        this.provider = provider;
        audioManager = (AudioManager) this.provider.context.getSystemService(Context.AUDIO_SERVICE);

        int audioSampleRate = 8000;

        echoCanceller = WebRTCEchoCanceller.getInstance(audioManager);
        audioInterface = AudioInterface.getInstance();
        ulawCodec = UlawCodec.getInstance();
        alawCodec = AlawCodec.getInstance();
        // The track buffer is twice the platform minimum for 8000 Hz mono 16-bit output.
        int bufsize = AudioTrack.getMinBufferSize(audioSampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                audioSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufsize * 2,
                AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(maxVolume, maxVolume);
        jitterBufferLength = SIPProvider.getConfig().jitterBufferLength;
        // The queue holds 30 packets, or 20 when a media encode extension is configured.
        int maxPackets = 30;
        if (SIPProvider.getConfig().mediaEncodeExtension != null && !SIPProvider.getConfig().mediaEncodeExtension.isEmpty()) {
            maxPackets = 20;
        }
        this.packetQueue = new PriorityPacketQueue(maxPackets, 800, jitterBufferLength);
        // The thread starts as soon as the instance is built, so callers of getInstance never
        // start it themselves.
        this.start();
    }

    /**
     * 播放接收到的声音数据。
     */
    private void playPayload(byte[] payload, int offset, int payloadLength) {
        Logger.info("Codec Type: " + SIPProvider.codecType + " length: " + payloadLength);
        // The copy into decodeBuffer happens only when the payload fits its 800 bytes and lies
        // inside the source array.
        if (payloadLength <= decodeBuffer.length && payloadLength + offset <= payload.length)
            System.arraycopy(payload, offset, decodeBuffer, 0, payloadLength);
        try {
            // Raw received payload bytes are appended to audio_received.g729 before the ringing
            // check, so the recording includes frames that are not played.
            if (receivedStream != null) {
                receivedStream.write(payload, offset, payloadLength);
                receivedStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While the incoming-call ringtone is active, frames are neither counted nor decoded.
        if (RingtoneController.ringing)
            return;
        try {
            RtpReceiver.incrementPacketCount();
            if (SIPProvider.codecType == 120) {
                // there is no decoder instance for this codec, so the frame is dropped
                throw new NullPointerException();
            } else if (SIPProvider.codecType == 18) {
                audioInterface.decode(payload, offset, payloadLength,
                        pcmFrame, frameCounter);
            } else if (SIPProvider.codecType == 8) {
                alawCodec.decode(payload, offset, payloadLength,
                        pcmFrame);
            } else if (SIPProvider.codecType == 0) {
                ulawCodec.decode(payload, offset, payloadLength,
                        pcmFrame);
            } else if (payloadLength == 10) {
                audioInterface.decode(payload, offset, payloadLength, pcmFrame, frameCounter);
            } else if (SIPProvider.codecType == 9818) {
                alawCodec.decode(payload, offset, payloadLength,
                        pcmFrame);
            } else if (SIPProvider.codecType == 9018) {
                ulawCodec.decode(payload, offset, payloadLength,
                        pcmFrame);
            }
            frameCounter++;

            // Gain is applied only above 1, to the same 80 samples that are written.
            if (SIPProvider.getConfig().orgVoiceGain > 1) {
                applyGain(pcmFrame, 80, SIPProvider.getConfig().orgVoiceGain);
            }

            // A frame is written only while the track is playing. The first frame after a pause is
            // decoded but dropped, and the play() call below starts the track for the next one.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.write(pcmFrame, 0, 80);
                echoCanceller.feedPlayerDataPJ(pcmFrame, 1);
                try {
                    if (playedStream != null) {
                        // Reuses pcmBytes, so each played frame is written as exactly 160 bytes.
                        ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcmFrame, 0, 80);
                        playedStream.write(pcmBytes);
                        playedStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Hold pauses the track on every frame while decoding continues. The write above is
            // skipped until hold ends and play() resumes the track.
            if (provider.onHold) {
                audioTrack.pause();
            } else {
                if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                    audioTrack.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when decoding threw, so every call leaves frameCounter at zero.
        frameCounter = 0;
    }

    public static void applyGain(short[] audioData, int length, double gain) {
        // Max value of the signed 16bit audio
        double max = Short.MAX_VALUE;
        // min value of signed 16bit audio
        double min = Short.MIN_VALUE;

        // linearly change the volume of the audio
        double scale_min = min / gain;
        // Scaling a sample beyond max/gain or min/gain would overflow 16 bits, so such samples are
        // clipped to the limits instead. Example with gain 2: scale_max is 16383.5, so 20000
        // becomes 32767 while 1000 becomes 2000.
        double scale_max = max / gain;

        // loop through the length of the audio
        for (int i = 0; i < length; i++) {
            double oldValue = audioData[i];
            // if the old value is higher than max then set the value
            // to the max value
            if (oldValue > scale_max) {
                audioData[i] = (short) max;
            }
            // if the old value is lower than min then set the value
            // to the min value
            else if (oldValue < scale_min) {
                audioData[i] = (short) min;
            }
            // else calculate the new value and add it to the sound byte
            else {
                double newValue = ((oldValue * gain));
                // With a fractional gain the cast truncates toward zero, so sample 3 at gain 1.5
                // becomes 4.
                audioData[i] = (short) newValue;

            }
        }
    }

    public final void startRingback() {
        frameCounter = 0;
        // A null or uninitialized track is rebuilt with the same settings as in the constructor.
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            int audioSampleRate = 8000;
            int bufsize = AudioTrack.getMinBufferSize(audioSampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    audioSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufsize * 2,
                    AudioTrack.MODE_STREAM);
        }
        if (audioTrack != null) {
            // Flushing discards any call audio still buffered, so the ringback starts at once.
            audioTrack.flush();
            audioTrack.play();
            byte[] buffer = null;
            try {
                InputStream ringbackStream = provider.context.getAssets().open("rbt.g729");
                // The asset size comes from available(), and the asset is read with a single read
                // call into a buffer of that size. On failure ringbackData becomes null and
                // playRingbackFrame does nothing.
                ringbackLength = ringbackStream.available();
                buffer = new byte[ringbackLength];
                ringbackStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                buffer = null;
            }
            ringbackData = buffer;
            // The current mode is saved here so that pausePlayback can restore it.
            savedAudioMode = audioManager.getMode();

            Logger.info("robin testing here first  %s", savedAudioMode);

            // The mode is left alone while the incoming ringtone holds MODE_RINGTONE.
            if (!RingtoneController.ringing)
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    @Override
    public final void run() {
        running = true;
        // Urgent-audio priority for the decode-and-write loop.
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            // Both recordings live in the app files directory and are truncated each time a player
            // thread starts.
            playedFile = new File(provider.context.getFilesDir(), "audio_played.pcm");
            receivedFile = new File(provider.context.getFilesDir(), "audio_received.g729");
            playedStream = new FileOutputStream(playedFile);
            receivedStream = new FileOutputStream(receivedFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        while (running) {
            AudioPacket packet = null;

            try {
                packet = this.packetQueue.dequeue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null packet, including one lost to a dequeue exception, just starts the next
            // iteration.
            if (packet == null)
                continue;

            // readPosition starts past the header, and the payload length is measured from the
            // same offset, so the bytes between them are the audio.
            int currentSequence = packet.getSequence();
            int currentOffset = packet.getPayloadOffset();
            int readPosition = packet.getHeaderLength();
            int packetLength = packet.getPayloadLength();

            // Codec 120 skips the sequence checks and plays everything after the header in one
            // playPayload call.
            if (SIPProvider.codecType == 120) {
                int length = packetLength - readPosition;

                try {
                    SIPProvider.receivedBytes += length;
                    if (length > 0) {
                        playPayload(packet.getBuffer(), currentOffset + readPosition, length);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else {
                // A non-consecutive sequence adds the frame count of the previous packet to the
                // missing-frame total. For example, last 100 and current 103 adds the frames
                // played from packet 100.
                if (lastPlayedSeq != -1 && currentSequence != lastPlayedSeq + 1) {
                    RtpReceiver.addMissingFrames(lastPacketFrames);
                }
                // Newer packets are played, and so is one at least 10 below the last, taken as a
                // restarted sequence. With last 100, sequence 95 is logged and dropped while 90 is
                // played.
                if (currentSequence > lastPlayedSeq || currentSequence <= lastPlayedSeq - 10) {
                    lastPacketFrames = 0;
                    SIPProvider.receivedBytes += packetLength - readPosition;

                    // The payload is sliced by what remains: 80 bytes when at least 80 remain and
                    // the codec is not 18, otherwise 10, then 2. A single trailing byte is
                    // ignored. Example: 25 bytes of codec 18 give frames of 10, 10, 2 and 2.
                    while (true) {
                        if (SIPProvider.codecType == 120) {
                            continue;
                        } else if (readPosition + 79 < packetLength && SIPProvider.codecType != 18) {
                            playPayload(packet.getBuffer(), currentOffset + readPosition, 80);
                            readPosition += 80;
                            continue;
                        } else if (readPosition + 9 < packetLength) {
                            playPayload(packet.getBuffer(), currentOffset + readPosition, 10);
                            readPosition += 10;
                        } else if (readPosition + 1 < packetLength) {
                            playPayload(packet.getBuffer(), currentOffset + readPosition, 2);
                            readPosition += 2;
                        } else {
                            break;
                        }
                        lastPacketFrames++;
                    }

                    // Updated only after the whole packet has been played.
                    lastPlayedSeq = packet.getSequence();
                } else {
                    Logger.warn("Going to play old packet : last Played seq: " + lastPlayedSeq + " Current seq: " + currentSequence);
                }
            }
        }
        // Reached only after running is cleared; the recordings are flushed and closed here.
        try {
            if (playedStream != null) {
                playedStream.flush();
                playedStream.close();
            }
            if (receivedStream != null) {
                receivedStream.flush();
                receivedStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized MediaDataPlayer getInstance(SIPProvider provider) {
        // The old thread is told to stop before its replacement is built and started.
        if (instance != null && instance.provider != provider)
            instance.running = false;
        // A new provider gets a new player with its own track and queue.
        if (instance == null || instance.provider != provider)
            instance = new MediaDataPlayer(provider);
        return instance;
    }

    public final void enqueuePacket(AudioPacket p) {
        packetQueue.enqueue(p);
    }

    public final boolean isNewSequence(int sequence) {
        return packetQueue.isUniqueSequence(sequence);
    }

    public final void pausePlayback() {
        try {
            // Cleared so the first packet after the pause is not rejected as older than the
            // previous call.
            lastPlayedSeq = -1;
            if (audioTrack != null) {
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.pause();
                    // Restores the mode saved by startRingback.
                    audioManager.setMode(savedAudioMode);
                }
            }
            resetQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void playRingbackFrame() {
        // Nothing is played when no ringback asset was loaded.
        if (ringbackData == null)
            return;
        // Each ringback frame is 10 bytes decoded into 80 samples, with the same write and
        // echo-canceller feed as live audio.
        audioInterface.decode(ringbackData, ringbackOffset, 10, pcmFrame, frameCounter);
        audioTrack.write(pcmFrame, 0, 80);
        echoCanceller.feedPlayerDataPJ(pcmFrame, 1);
        // Example: with 100 bytes the offsets run 0, 10, ..., 90 and then back to 0, since 90 is
        // not below 90.
        ringbackOffset = ringbackOffset < ringbackLength - 10
                ? ringbackOffset + 10 : 0;
        frameCounter = 0;
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.play();
    }

    public final void resetQueue() {
        packetQueue.reset();
    }

    public final void restartPlayback() {
        if (audioTrack != null) {
            // Stop and flush discard buffered audio before playback restarts, and the packet queue
            // is cleared as well.
            audioTrack.stop();
            audioTrack.flush();
            audioTrack.play();
        }
        resetQueue();
    }

    public final void startBluetoothSco() {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public final void enableSpeaker() {
        audioManager.setSpeakerphoneOn(true);
        // The echo canceller is reset each time the speaker route changes.
        if (echoCanceller != null)
            echoCanceller.resetEchoCancellerPJ();
    }

    public final void stopBluetoothSco() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    public final void disableSpeaker() {
        audioManager.setSpeakerphoneOn(false);
        if (echoCanceller != null)
            echoCanceller.resetEchoCancellerPJ();
    }
}
