/*
 * Runs a background loop that receives media datagrams from a DatagramSocket and hands each one
 * unchanged to the RtpReceiver, marking ReceiveState.received on every packet. While the
 * provider's playRingback flag is set, the loop plays ringback frames instead. While it is paused
 * or has no open socket, it waits on this object's monitor until attachSocket clears paused and
 * calls notify(). The socket stays open across reads, and errors other than those after shutdown
 * are logged and reading continues.
 */
package app.media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import logging.Logger;
import app.media.MediaDataPlayer;
import app.media.RtpReceiver;
import app.socket.ReceiveState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class UdpReceiverThread extends Thread {
    static int threadCount = 0;
    private RtpReceiver packetSink;
    private MediaDataPlayer rbtPlayer;
    public DatagramSocket socket;
    private SIPProvider provider;
    private volatile boolean running;
    public volatile boolean paused;
    /**
     * Counts datagrams received since the last attachSocket; used only in the error log.
     */
    private int packetCount = 0;

    public UdpReceiverThread(SIPProvider provider, MediaDataPlayer rbtPlayer, RtpReceiver packetSink, DatagramSocket socket) {
        // The post-increment names the first receiver ReceiverThread_0.
        super("ReceiverThread_" + (threadCount++));
        this.socket = socket;
        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.packetSink = packetSink;
        this.running = true;
        // Even with a socket passed in, run() waits until attachSocket clears paused, and that
        // call also sets the receive timeout.
        this.paused = true;
        Logger.info("Receiver created");
    }

    /**
     * @see Thread#run()
     */
    public void run() {
        running = true;
        byte[] buffer = new byte[1600];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);

        Logger.debug("Receiver started :  %s", getName());

        while (running) {
            // check for ringback flag
            if (provider.playRingback) {
                Logger.debug("Play RBT");
                rbtPlayer.playRingbackFrame();
                continue;
            }

            // wait until a socket is attached
            if (paused || socket == null || socket.isClosed()) {
                // The flag and socket are checked again inside the monitor, so a notify() that
                // arrives before wait() is not lost.
                synchronized (this) {
                    while (running && (paused || socket == null || socket.isClosed())) {
                        try {
                            Logger.debug("Going to wait");
                            wait();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.error("Receiver crashed while resuming:  %s", ex.getMessage());
                        }
                    }

                    Logger.debug("Receiver resumed");

                    // check for ringback flag
                    if (provider.playRingback) {
                        // Leaves the monitor and restarts the pass so ringback takes priority
                        // after waking.
                        continue;
                    }
                }
            }

            // receive() shrinks the packet length to the datagram received, so resetting the data
            // restores the full 1600-byte capacity before each read.
            datagram.setData(buffer);
            try {
                if (socket != null) {
                    // receive from MEDIA
                    socket.receive(datagram);

                    Logger.debug("receiving data Length: " + datagram.getLength() + " Seq No: " + datagram.getData()[datagram.getLength() - 1] + " from local port: " + socket.getLocalPort() + " from remote address: " + datagram.getSocketAddress());
                    packetCount++;

                    // Set before handing off, on every datagram received.
                    ReceiveState.received = true;
                    packetSink.receivePacket(datagram);
                }
            } catch (Exception e) {
                // After shutdown() closes the socket, the resulting exception ends the loop here;
                // while running, a SocketTimeoutException after 60000 ms idle is only logged and
                // reading resumes.
                if (!running) {
                    break;
                }

                Logger.exception(e, "ReceivedPacket: " + packetCount + " Exception reading data: Exception: ");
            }
        }
    }

    /**
     * Stop the thread and clean resources
     */
    public void shutdown() {
        Logger.info("Requested for closing..");
        running = false;
        interrupt();
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Receives socket object to read packets
     *
     * @param socket the object to read from
     */
    public void attachSocket(DatagramSocket socket) {
        // A different socket replaces the current one, which is closed first; the same socket
        // attached again stays open.
        if (this.socket != null) {
            if (!this.socket.equals(socket)) {
                try {
                    this.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.socket = null;
            }
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            // Nothing to do
        }

        this.socket = socket;

        if (this.socket != null) {
            try {
                // Sets the 60000 ms idle timeout that bounds each blocking receive.
                this.socket.setSoTimeout(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cleared before notify(), which must be called while holding this monitor, so the waiting
        // loop's recheck lets it proceed.
        paused = false;
        synchronized (this) {
            notify();
        }

        this.packetCount = 0;
    }
}
