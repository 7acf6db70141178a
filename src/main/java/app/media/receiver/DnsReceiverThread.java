/*
 * Runs a background loop that reads media datagrams from a socket handed in through attachSocket,
 * unwraps each DNS-style response and passes the payload to the RtpReceiver. While the provider's
 * playRingback flag is set, the loop plays ringback frames instead of reading. While it is paused
 * or has no open socket, it waits on this object's monitor until attachSocket clears paused and
 * calls notify(). Each socket is closed after one read, so a fresh socket must be attached for
 * every datagram expected.
 */
package app.media.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import app.dns.DnsUtil;
import logging.Logger;
import app.media.SignalingCipher;
import app.media.MediaDataPlayer;
import app.media.RtpReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public final class DnsReceiverThread extends Thread {
    /**
     * Shared by all instances and used only to number thread names; the post-increment in the
     * constructor names the first receiver ReceiverThreadDNSDF_0.
     */
    static int threadCount = 0;
    private RtpReceiver packetSink;
    private MediaDataPlayer rbtPlayer;
    private SIPProvider provider;
    private volatile boolean running;
    public volatile boolean
            paused;
    private int packetCount = 0;
    public DatagramSocket socket = null;
    private String domain = null;

    public DnsReceiverThread(SIPProvider provider, MediaDataPlayer rbtPlayer, RtpReceiver packetSink) {
        super("ReceiverThreadDNSDF_" + (threadCount++));

        this.provider = provider;
        this.rbtPlayer = rbtPlayer;
        this.packetSink = packetSink;
        this.running = true;

        // Starts paused so run() waits on the monitor until the first attachSocket call.
        this.paused = true;

        Logger.info("Receiver created");
    }

    /**
     * Stop the thread and clean resources
     */
    public void shutdown() {
        Logger.info("Requested for closing..");
        // running is cleared first, so the exception from the closed socket makes run's catch
        // break out of the loop; interrupt() wakes a thread blocked in wait().
        running = false;
        interrupt();
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Receives socket object to read packets
     *
     * @param sock the object to read from
     */
    public void attachSocket(DatagramSocket sock, String _domain) {
        // A different socket replaces the current one, which is closed first; attaching the same
        // socket again leaves it open.
        if (socket != null) {
            if (!socket.equals(sock)) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }

        try {
            Thread.sleep(5);
        } catch (Exception e) {
            // Nothing to do
        }

        socket = sock;
        domain = _domain;

        if (socket != null) {
            try {
                // A receive that gets nothing for 60000 ms throws SocketTimeoutException; run()
                // logs it and its finally block closes the socket, so the loop then waits for
                // another attach.
                socket.setSoTimeout(60000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // paused is cleared before notify(), so the woken loop sees the new state when it rechecks
        // its wait condition; notify() must run while this monitor is held.
        paused = false;
        synchronized (this) {
            notify();
        }

        packetCount = 0;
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

            // check if active media port available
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

                        continue;
                    }
                }
            }

            // Restores the full 1600-byte buffer, because an earlier pass may have swapped in the
            // decoded array and receive() shrinks the length to the last datagram's size.
            datagram.setData(buffer);
            // Captured so the finally block closes the socket this pass read from, not one
            // attached meanwhile.
            DatagramSocket reading = socket;
            try {
                if (socket != null) {
                    socket.receive(datagram);
                    // In the READY or INITIATING call state, the datagram is discarded and the
                    // thread pauses until attachSocket runs again.
                    if (SIPProvider.callState != CallState.READY && SIPProvider.callState != CallState.INITIATING) {

                        Logger.debug("receiving data Length: " + datagram.getLength() + " Seq No: " + datagram.getData()[datagram.getLength() - 1] + " from local port: " + socket.getLocalPort() + " from remote address: " + datagram.getSocketAddress());
                        packetCount++;
                        byte[] tempData = null;
                        // useCipher selects SignalingCipher.decode; otherwise extractCnameRecord
                        // pulls the payload out of the response. A null result from either is
                        // logged as an invalid response.
                        if (SIPProvider.useCipher) {
                            tempData = SignalingCipher.decode(datagram.getData(), domain);
                        } else {
                            tempData = DnsUtil.extractCnameRecord("###", domain, datagram.getData());
                        }

                        if (tempData != null) {
                            datagram.setData(tempData);
                            Logger.debug("receiving data Length: " + datagram.getLength() + " Seq No: " + datagram.getData()[datagram.getLength() - 1] + " (after removing DNS headers) ");
                            // Payloads of 15 bytes or fewer are dropped with a warning: a 12-byte
                            // result is not forwarded, while a 16-byte one reaches the
                            // RtpReceiver.
                            if (datagram.getLength() > 15) {

                                packetSink.receivePacket(datagram);
                            } else {

                                Logger.warn("No Voice");
                            }
                        } else {

                            Logger.error("Invalid DNS Response from Media");
                        }
                    } else {

                        paused = true;
                    }
                }
            } catch (Exception e) {
                // While running, a failure is only logged and the loop goes on; after shutdown the
                // loop exits, and the finally block still closes the socket.
                if (running) {
                    Logger.error("ReceivedPacket: " + packetCount + " Exception reading data: Exception: " + e);
                } else {
                    break;
                }
            }
            finally {
                // This runs after every pass through the loop, even a successful one, so the
                // socket read is closed after its datagram (one answer per query). The next pass
                // then waits for a new attachSocket() call; one attached meanwhile stays open.
                if (reading != null && !reading.isClosed()) {
                    reading.close();
                }
            }
        }
    }
}
