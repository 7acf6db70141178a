/*
 * Runs a background loop that reads media packets from an SslConnection attached through
 * attachConnection and hands each one to the RtpReceiver in a reused DatagramPacket. When the
 * provider's playRingback flag is set, the loop plays ringback frames instead of reading. Without
 * an open, unpaused connection, it waits on this object's monitor until attachConnection clears
 * paused and notifies. Read timeouts retry on the same connection; other read failures pause the
 * loop until the next attach. shutdown() clears running, interrupts and closes the connection.
 */
package app.media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import app.media.MediaDataPlayer;
import app.media.RtpReceiver;
import app.transport.SslConnection;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class PtlsRelayReceiverThread extends Thread {
    private static int threadCount = 0;
    private RtpReceiver packetSink;
    private MediaDataPlayer rbtPlayer;
    private SIPProvider provider;
    private volatile boolean running;
    public volatile boolean paused;
    volatile SslConnection connection = null;

    /**
     * Set from attachConnection's second argument; -1 until the first attach.
     */
    public int sessionId = -1;

    public PtlsRelayReceiverThread(SIPProvider provider, MediaDataPlayer rbtPlayer, RtpReceiver packetSink) {
        // The counter is separate from PtlsReceiverThread's but the prefix is the same, so the
        // first instance of each class is named ReceiverThreadPTLS_1.
        super("ReceiverThreadPTLS_" + (++threadCount));

        this.connection = null;
        try {
            if (connection != null) {
                connection.setSoTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.packetSink = packetSink;

        running = true;
        // Starts paused so run() blocks until a connection is attached.
        paused = true;
    }

    /**
     * Stop the thread and clean resources
     */
    public void shutdown() {
        // With running false, the failure of a read on the closed connection ends the loop through
        // the break in run's catch.
        running = false;
        interrupt();
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives TLS connection object to read packets
     *
     * @param conn the connection to read from
     */
    public void attachConnection(SslConnection conn, int i) {
        // Closes the previous connection unless the same one is attached again.
        if (connection != null && connection != conn) {
            try {
                connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection = null;
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            // Nothing to do
        }

        // A null conn is accepted: paused is cleared and notify() sent, but the loop's condition
        // still sees no connection and it keeps waiting.
        connection = conn;
        try {
            if (connection != null) {
                // After 60000 ms with no data, a read throws SocketTimeoutException, and run()
                // simply reads again.
                connection.setSoTimeout(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sessionId = i;
        // paused must be false before notify() so the waiting loop's recheck lets it proceed.
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    /**
     * @see Thread#run()
     */
    public void run() {

        running = true;
        byte[] buffer = new byte[1600];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        int len = 0;
        while (running) {
            // check for ringback flag
            if (provider.playRingback) {
                rbtPlayer.playRingbackFrame();
                continue;
            }

            // check if active media port available
            if (paused || connection == null || connection.isClosed()) {
                // The flag is checked again inside the monitor, so a notify() sent before wait() is
                // not lost.
                synchronized (this) {
                    while (running && (paused || connection == null || connection.isClosed())) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // check for ringback flag
                if (provider.playRingback) {
                    continue;
                }
            }
            try {
                // A concurrent attachConnection can set connection to null briefly; continue
                // returns to the wait check.
                if (connection == null) {
                    continue;
                }
                if (!connection.isClosed()) {
                    // A positive mediaPacketMode selects readPacket instead of read; each fills
                    // buffer and returns a byte count.
                    if (provider.mediaPacketMode > 0) {
                        len = connection.readPacket(buffer);
                    } else {
                        len = connection.read(buffer);
                    }
                    // A count above 1600 is skipped without forwarding; a negative one makes
                    // setLength throw IllegalArgumentException, handled by the last catch.
                    if (len > 1600) {
                        continue;
                    }
                    datagram.setData(buffer);
                    datagram.setLength(len);

                    packetSink.receivePacket(datagram);
                }
                // A normal pass never reaches the pause below.
                continue;
            } catch (SocketTimeoutException ste) {
                if (!running) {
                    break;
                }
                continue;
            } catch (ArrayIndexOutOfBoundsException e) {
                if (!running) {
                    break;
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
                if (!running) {
                    break;
                }
            }

            // Only a non-timeout failure while running gets here, so the loop waits for the next
            // attachConnection.
            paused = true;
        }
    }
}
