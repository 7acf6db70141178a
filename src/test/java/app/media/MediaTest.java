package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;

import org.junit.Test;

/** The pieces of the receiving path that a call's µ-law test does not reach. */
public class MediaTest {
    @Test
    public void aLawDecodesToTheG711Values() {
        short[] pcm = new short[4];
        AlawCodec.getInstance().decode(new byte[] {(byte) 0xD5, 0x55, 0x2A, (byte) 0xAA}, 0, 4, pcm);
        assertArrayEquals(new short[] {8, -8, -32256, 32256}, pcm);
    }

    @Test
    public void theJitterBufferPlaysInSequenceOrderAcrossTheWrap() throws InterruptedException {
        PriorityPacketQueue queue = new PriorityPacketQueue(30, 800, 0);
        for (int sequence : new int[] {0, 65534, 65535}) {
            AudioPacket packet = new AudioPacket(10);
            packet.setSequence(sequence);
            queue.enqueue(packet);
        }
        assertEquals(65534, queue.dequeue().getSequence());
        assertEquals(65535, queue.dequeue().getSequence());
        assertEquals(0, queue.dequeue().getSequence());
    }
}
