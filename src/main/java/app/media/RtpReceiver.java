/*
 * Turns datagrams from the media socket into AudioPackets for MediaDataPlayer. receivePacket first
 * undoes the transport encoding chosen by the configured extension value, working inside the
 * datagram's own buffer. It then copies the data into an AudioPacket and strips optional padding.
 * The sequence comes from a compact byte-saver trailer or from a standard RTP header, and the
 * packet is enqueued only if the player reports that sequence as new. Configuration flags are
 * copied at construction and re-read only by reconfigure. Static counters collect packet and
 * missing-frame statistics under the class lock.
 */
package app.media;

import androidx.lifecycle.Extension117Decoder;

import app.media.receiver.UdpReceiverThread;
import com.elvalio.itelmobiledialer.protocol.builder.ByteReader;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec;
import com.elvalio.itelmobiledialer.protocol.builder.PrefixCodec;
import com.elvalio.itelmobiledialer.protocol.builder.RandomCodec;
import com.elvalio.itelmobiledialer.protocol.builder.SocketCreator;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;

public final class RtpReceiver {
    /**
     * Updated from MediaDataPlayer's thread through the synchronized static methods below, which
     * share the class lock.
     */
    private volatile static int missingFrameCount = 0;
    private volatile static int packetCount = 0;
    SIPProvider provider;
    private MediaDataPlayer mediaPlayer;
    private boolean byteSaverEnabled = false;
    /**
     * Copies of configuration values, taken in the constructor and refreshed only by reconfigure.
     */
    private int xorMode, duplicateFlag, oneByteSeqFlag, rtpHeaderLength;
    private boolean silenceFlag, bypassEnabled;
    /**
     * High byte for one-byte sequences, advanced once the low byte has wrapped.
     */
    private int sequenceBase;
    private PacketCodec rtpBuilder;
    private UdpReceiverThread transportThread = null;

    public RtpReceiver(SIPProvider prov) {
        provider = prov;
        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        xorMode = SIPProvider.getConfig().useXorRTP;
        duplicateFlag = SIPProvider.getConfig().duplicateOutgoingPacket;
        oneByteSeqFlag = SIPProvider.getConfig().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
        // Shares the provider's player, which starts its playback thread when first created.
        mediaPlayer = MediaDataPlayer.getInstance(provider);
        bypassEnabled = false;
        // With social bypass set to 1 no receiver thread starts here; reconfigure may start one
        // later once bypass is enabled.
        if (SIPProvider.getConfig().enableSocialBypass != 1) {
            // Started without a socket; reconfigure attaches provider.mediaSocket.
            transportThread = new UdpReceiverThread(provider, mediaPlayer, this, null);
            transportThread.start();
        }
        rtpBuilder = new PacketCodec();
        rtpBuilder.initSession();
    }

    public static synchronized int getMissingFrameCount() {
        return missingFrameCount;
    }

    public static synchronized int getPacketCount() {
        return packetCount;
    }

    public static synchronized void addMissingFrames(int frames) {
        missingFrameCount += frames;
    }

    public static synchronized void incrementPacketCount() {
        packetCount += 1;
    }

    public static synchronized void resetMissingFrameCount() {
        missingFrameCount = 0;
    }

    public static synchronized void resetPacketCount() {
        packetCount = 0;
    }

    /**
     * Synchronized so packets are processed one at a time, which keeps the updates to sequenceBase
     * and silenceFlag in order.
     */
    public final synchronized void receivePacket(DatagramPacket incomingPacket) {
        int packetLength;
        // With an extension configured, the matching decoding runs in place in the datagram's
        // buffer, and the datagram length is then set to the decoded length.
        if (!SIPProvider.getConfig().mediaEncodeExtension.isEmpty()) {
            if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("112") || SIPProvider.getConfig().mediaEncodeExtension.toString().equals("113")) {
                // These two decoders get no offset and work from index 0 of the data array.
                packetLength = SocketCreator.decode(incomingPacket.getData(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("114")) {
                packetLength = rtpBuilder.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("115")) {
                packetLength = PrefixCodec.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("117")) {
                packetLength = Extension117Decoder.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("118")) {
                // strip a 52-byte prefix
                byte[] data = incomingPacket.getData();
                int offset = incomingPacket.getOffset();
                int length = incomingPacket.getLength();
                // Example: a 60-byte datagram keeps 8 bytes, moved to the start.
                int remaining = length - 52;
                if (remaining < 0) {
                    return;
                }
                System.arraycopy(data, offset + 52, data, offset, remaining);
                packetLength = length - 52;
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("119")) {
                packetLength = provider.extension119Decoder.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("120")) {
                // strip a 16-byte prefix
                byte[] data = incomingPacket.getData();
                int offset = incomingPacket.getOffset();
                int length = incomingPacket.getLength();
                if (length < 16) {
                    return;
                }
                // Bytes move down one at a time from the low end, so each source byte is read
                // before it is overwritten.
                for (int i = offset; i < offset + length - 16; i++) {
                    data[i] = data[i + 16];
                }
                packetLength = length - 16;
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("121")) {
                packetLength = RandomCodec.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("122")) {
                // strip a 30-byte prefix
                byte[] data = incomingPacket.getData();
                int offset = incomingPacket.getOffset();
                int length = incomingPacket.getLength();
                if (length < 30) {
                    return;
                }
                for (int i = offset; i < offset + length - 30; i++) {
                    data[i] = data[i + 30];
                }
                packetLength = length - 30;
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("123")) {
                packetLength = provider.extension123Decoder.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("124")) {
                packetLength = provider.extension124Decoder.decode(incomingPacket.getData(), incomingPacket.getOffset(), incomingPacket.getLength());
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("125")) {
                // strip a 57-byte prefix and undo the +1 shift of each byte
                byte[] data = incomingPacket.getData();
                int offset = incomingPacket.getOffset();
                int length = incomingPacket.getLength();
                // At least 58 bytes are required. Each kept byte is read 57 positions further on
                // and reduced by 1, and the result is 58 bytes shorter, so 100 bytes give 42.
                if (length < 58) {
                    return;
                }
                for (int i = offset; i < offset + length - 58; i++) {
                    data[i] = (byte) (data[i + 57] - 1);
                }
                packetLength = length - 58;
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("126")) {
                // strip an 18-byte prefix
                byte[] data = incomingPacket.getData();
                int offset = incomingPacket.getOffset();
                int length = incomingPacket.getLength();
                if (length < 18) {
                    return;
                }
                packetLength = length - 18;
                // The length is computed before the copy, and arraycopy handles the overlap as if
                // through a temporary copy.
                System.arraycopy(data, offset + 18, data, offset, packetLength);
            } else if (SIPProvider.getConfig().mediaEncodeExtension.toString().equals("127")) {
                // keep the header value at byte 8, then strip a 21-byte prefix
                byte[] data = incomingPacket.getData();
                int offset = incomingPacket.getOffset();
                int length = incomingPacket.getLength();
                if (length < 21) {
                    return;
                }
                // The int at byte 8 must be read before the copy below overwrites it.
                provider.strideCodec.headerValue = ByteReader.readInt(data, offset + 8);
                packetLength = length - 21;
                System.arraycopy(data, offset + 21, data, offset, packetLength);
            } else {
                packetLength = incomingPacket.getLength();
            }
            // A negative decoder result, or a length past the array end, drops the datagram.
            if (packetLength < 0 || incomingPacket.getOffset() + packetLength > incomingPacket.getData().length) {
                return;
            }
            incomingPacket.setLength(packetLength);
        }

        // Ten spare bytes leave room for the sequence byte appended later in one-byte-sequence
        // mode.
        AudioPacket audioPacket = new AudioPacket(incomingPacket.getLength() + 10);

        // Padding mode, skipped for extension values beginning with 5. Bytes 2-3 hold, big-endian,
        // the length of the trailing padding, and both the 4-byte prefix and the padding are cut.
        // Example: 100 bytes with 0x0010 there keep 80.
        if (!SIPProvider.getConfig().mediaEncodeExtension.isEmpty() && provider.paddingMode >= 0 && !SIPProvider.getConfig().mediaEncodeExtension.toString().startsWith("5")) {
            if (incomingPacket.getLength() < 4) {
                return;
            }
            packetLength = ((incomingPacket.getData()[2] & 0xff) << 8) | (incomingPacket.getData()[3] & 0xff);
            if (incomingPacket.getLength() - 4 - packetLength < 0) {
                return;
            }
            System.arraycopy(incomingPacket.getData(), 4, audioPacket.getBuffer(), 0, incomingPacket.getLength() - 4 - packetLength);
            packetLength = incomingPacket.getLength() - 4 - packetLength;
        } else {
            System.arraycopy(incomingPacket.getData(), 0, audioPacket.getBuffer(), 0, incomingPacket.getLength());
            packetLength = incomingPacket.getLength();
        }

        // With bypass enabled, the sender's address becomes the provider's media address.
        if (bypassEnabled && !SIPProvider.getConfig().mediaEncodeExtension.isEmpty() && !SIPProvider.getConfig().mediaEncodeExtension.toString().startsWith("5")) {
            provider.updateMediaAddress(incomingPacket.getSocketAddress());
        }

        // Anything over 1500 bytes is dropped.
        if (packetLength > 1500) {
            return;
        }

        int currentOffset = rtpHeaderLength;
        int sequence;

        // Byte-saver packets carry no RTP header; their last two bytes are the sequence.
        if (byteSaverEnabled) {
            if (packetLength < 2) {
                return;
            }
            if (duplicateFlag != 0) {
                // A trailer of bytes descending to fe ff marks a duplicated packet and is cut.
                // Example: a packet ending in fc fd fe ff makes seqCheck reach 3, and packetLength
                // drops by 4.
                if ((audioPacket.getBuffer()[packetLength - 1] & 0xff) == 0xff && (audioPacket.getBuffer()[packetLength - 2] & 0xff) == 0xfe) {
                    int seqCheck = 1;
                    while (packetLength - 2 - seqCheck >= 0 && (audioPacket.getBuffer()[packetLength - 2 - seqCheck] & 0xff) == 0xfe - seqCheck) {
                        seqCheck++;
                    }
                    packetLength = packetLength - 2 - seqCheck + 1;
                }
            }

            // Byte 0 is the key and stays as it is; every later byte is XORed with it.
            if (xorMode != 0) {
                for (int i = 1; i < packetLength; i++) {
                    audioPacket.getBuffer()[i] ^= audioPacket.getBuffer()[0];
                }
            }

            // Random-length padding is removed only when a random range is configured and either
            // media ports are not fixed or outgoing packets are randomized.
            if (SIPProvider.getConfig().dialerMaxRandomLength > 0 && (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength) > 0) {
                if (SIPProvider.getConfig().useFixedPortMedia != 1 || SIPProvider.getConfig().randomOutgoingPacket) {
                    // This block reads the datagram buffer, not audioPacket; bytes from
                    // rtpHeaderLength + 2 onward are XORed with the byte at rtpHeaderLength.
                    for (int k = rtpHeaderLength + 2; k < incomingPacket.getLength(); k++) {
                        incomingPacket.getData()[k] ^= incomingPacket.getData()[rtpHeaderLength];
                        incomingPacket.getData()[k] &= 0xff;
                    }
                    if (incomingPacket.getLength() < rtpHeaderLength + 4) {
                        return;
                    }
                    // Bytes rtpHeaderLength + 2 and + 3 give, big-endian, how many trailing bytes
                    // to drop.
                    int sizetoRemove = ((incomingPacket.getData()[rtpHeaderLength + 2] & 0xff) << 8) | (incomingPacket.getData()[rtpHeaderLength + 3] & 0xff);
                    if (incomingPacket.getLength() - 4 - sizetoRemove - rtpHeaderLength < 0) {
                        return;
                    }
                    // Example with rtpHeaderLength 0, 50 bytes and 10 to remove: 36 bytes from
                    // index 4 go to index 0, and packetLength becomes 36.
                    System.arraycopy(incomingPacket.getData(), rtpHeaderLength + 4, audioPacket.getBuffer(), rtpHeaderLength, incomingPacket.getLength() - 4 - sizetoRemove - rtpHeaderLength);
                    packetLength = incomingPacket.getLength() - 4 - sizetoRemove;
                }
            }

            // Two bytes are needed for the sequence read below.
            if (packetLength < 2) {
                return;
            }

            if (oneByteSeqFlag != 0) {
                // append the high byte of the sequence, tracking wrap-around of the one-byte sequence
                int seqByte = audioPacket.getBuffer()[packetLength - 1] & 0xff;
                int seqBase = sequenceBase;
                // Example with sequenceBase 5: low byte 200 appends high byte 4, giving sequence
                // 1224. After the wrap, low byte 10 appends 5, giving 1290. The first low byte
                // between 21 and 50 then commits sequenceBase 6.
                if (seqByte <= 20) {
                    seqBase += 1;
                    silenceFlag = true;
                } else if (seqByte <= 50) {
                    if (silenceFlag) {
                        seqBase += 1;
                        sequenceBase = seqBase;
                        silenceFlag = false;
                    }
                }
                // The appended high byte is always one below the working base.
                seqBase -= 1;
                audioPacket.getBuffer()[packetLength++] = (byte) (seqBase & 0xff);
            }

            // Low byte second to last, high byte last.
            sequence = ((audioPacket.getBuffer()[packetLength - 1] & 0xff) << 8) | (audioPacket.getBuffer()[packetLength - 2] & 0xff);
        } else {
            // The standard path needs an RTP header after the rtpHeaderLength prefix.
            if (packetLength < 4 || packetLength <= rtpHeaderLength) {
                return;
            }
            // RTP sequence number, big-endian in bytes 2 and 3 of the header.
            sequence = ((audioPacket.getBuffer()[currentOffset + 2] & 0xff) << 8) | (audioPacket.getBuffer()[currentOffset + 3] & 0xff);
        }

        // Packets whose sequence the player's queue reports as not unique are dropped.
        if (mediaPlayer.isNewSequence(sequence)) {
            currentOffset = rtpHeaderLength;
            int lengthRemoved = 0;

            if (byteSaverEnabled) {
                // The two sequence bytes at the end are excluded from the payload.
                lengthRemoved = 2;
            } else {
                // When the RTP padding bit (0x20 of the first byte) is set, the last byte gives
                // the padding count to exclude.
                if ((audioPacket.getBuffer()[currentOffset] & 0x20) > 0) {
                    lengthRemoved = audioPacket.getBuffer()[currentOffset + packetLength - currentOffset - 1] & 0xff;
                    if (lengthRemoved > packetLength - currentOffset - 12) {
                        return; // more padding than payload after the header
                    }
                }
                // Skips the fixed 12-byte RTP header.
                currentOffset += 12;
            }

            // Header length and payload length are both measured from payloadOffset. Example:
            // prefix 0, 32 bytes and no padding give header 12 and payload length 32, so run()
            // plays bytes 12 to 31. In byte-saver mode the header length is 0.
            audioPacket.setHeaderLength(currentOffset - rtpHeaderLength);
            audioPacket.setPayloadLength(packetLength - rtpHeaderLength - lengthRemoved);
            audioPacket.setPayloadOffset(rtpHeaderLength);
            audioPacket.setSequence(sequence);

            try {
                mediaPlayer.enqueuePacket(audioPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        // Resets the shared sequence so the next call does not reject packets as old, then pauses
        // playback and clears the queue.
        MediaDataPlayer.lastPlayedSeq = -1;
        mediaPlayer.pausePlayback();
        // The receiver thread is paused rather than stopped, so reconfigure can reuse it.
        if (SIPProvider.getConfig().enableSocialBypass != 1 || bypassEnabled) {
            if (transportThread != null) {
                transportThread.paused = true;
            }
        }
    }

    public final void release() {
        if (SIPProvider.getConfig().enableSocialBypass != 1 || bypassEnabled) {
            if (transportThread != null) {
                // Shuts the receiver thread down and drops it; reconfigure builds a new one when
                // needed.
                transportThread.shutdown();
                transportThread = null;
            }
        }
    }

    public final void restart() {
        mediaPlayer.restartPlayback();
    }

    public final void reconfigure() {
        // Reloads the configuration copies and clears queued packets before ringback starts.
        byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
        xorMode = SIPProvider.getConfig().useXorRTP;
        duplicateFlag = SIPProvider.getConfig().duplicateOutgoingPacket;
        oneByteSeqFlag = SIPProvider.getConfig().useOneByteSequence;
        rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
        mediaPlayer.resetQueue();

        // Ringback playback starts on every reconfigure.
        mediaPlayer.startRingback();

        if (SIPProvider.getConfig().enableSocialBypass != 1 || bypassEnabled) {
            // A missing or dead receiver thread is replaced, and in either case the current media
            // socket is attached.
            if (transportThread == null || !transportThread.isAlive()) {
                transportThread = new UdpReceiverThread(provider, mediaPlayer, this, provider.mediaSocket);
                transportThread.start();
            }
            transportThread.attachSocket(provider.mediaSocket);
        }
    }

    public final void setSocialBypass(boolean enabled) {
        bypassEnabled = enabled;
    }

    public final void startBluetooth() {
        mediaPlayer.startBluetoothSco();
    }

    public final void speakerOn() {
        mediaPlayer.enableSpeaker();
    }

    public final void stopBluetooth() {
        mediaPlayer.stopBluetoothSco();
    }

    public final void speakerOff() {
        mediaPlayer.disableSpeaker();
    }
}
