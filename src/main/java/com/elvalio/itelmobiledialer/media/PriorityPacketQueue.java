package com.elvalio.itelmobiledialer.media;

import app.media.AudioPacket;

import java.util.PriorityQueue;

/**
 * The jitter buffer between RtpReceiver and MediaDataPlayer: received packets in sequence order
 * (16-bit RTP sequence, wrap-around included); isUniqueSequence tells a duplicate. When it holds maxPackets the
 * oldest is dropped; packets longer than maxBytes are refused. After a reset, playback starts
 * once jitterDepth packets are queued.
 */
public final class PriorityPacketQueue {
    private final int maxPackets;
    private final int maxBytes;
    private final int jitterDepth;
    private final PriorityQueue<AudioPacket> packets = new PriorityQueue<>(32,
            (a, b) -> (short) (a.getSequence() - b.getSequence()));
    private boolean filling = true;

    public PriorityPacketQueue(int maxPackets, int maxBytes, int jitterDepth) {
        this.maxPackets = maxPackets;
        this.maxBytes = maxBytes;
        this.jitterDepth = jitterDepth;
    }

    public synchronized void enqueue(AudioPacket packet) {
        if (packet.getPayloadLength() > maxBytes) {
            return;
        }
        if (packets.size() >= maxPackets) {
            packets.poll();
        }
        packets.add(packet);
        notifyAll();
    }

    /** The next packet in sequence order, or null when none came within 100 ms. */
    public synchronized AudioPacket dequeue() throws InterruptedException {
        if (packets.isEmpty() || (filling && packets.size() < jitterDepth)) {
            wait(100);
        }
        if (packets.isEmpty() || (filling && packets.size() < jitterDepth)) {
            return null;
        }
        filling = false;
        return packets.poll();
    }

    public synchronized boolean isUniqueSequence(int sequence) {
        for (AudioPacket packet : packets) {
            if (packet.getSequence() == sequence) {
                return false;
            }
        }
        return true;
    }

    public synchronized void reset() {
        packets.clear();
        filling = true;
    }
}
