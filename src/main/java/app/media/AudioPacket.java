/*
 * Holds one received media packet on its way from the receiver to the playback queue. It keeps a
 * buffer allocated at construction, plus the payload offset, header length, payload length and
 * sequence that the receiver sets before enqueueing and the player reads back when it walks the
 * payload.
 */
package app.media;

public final class AudioPacket {
    private int payloadOffset;
    private byte[] buffer;
    private int payloadLength;
    private int headerLength;
    private int sequence;

    public AudioPacket(int packetSize) {
        payloadOffset = 0;
        buffer = null;
        payloadLength = 0;
        headerLength = 0;
        // Minus one marks a packet whose sequence has not been set yet.
        sequence = -1;
        this.buffer = new byte[packetSize];
    }

    public final int getPayloadOffset() {
        return payloadOffset;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final int getPayloadLength() {
        return payloadLength;
    }

    public final int getHeaderLength() {
        return headerLength;
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setPayloadOffset(int offset) {
        payloadOffset = offset;
    }

    public final void setPayloadLength(int length) {
        payloadLength = length;
    }

    public final void setHeaderLength(int length) {
        headerLength = length;
    }

    public final void setSequence(int seq) {
        sequence = seq;
    }
}
