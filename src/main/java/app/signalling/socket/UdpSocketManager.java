/*
 * Keeps one unconnected UDP socket made by a background connector and sends each outgoing message
 * as a datagram to the address the caller gives. send() first binds the queued socket to the
 * single receive thread when that thread is paused, has no socket or a closed one, or is tagged
 * with another sequence. It wakes the receiver after each datagram. While social bypass is
 * enabled, every sendLimit-th datagram advances sequence and drops the socket, so the connector
 * opens a new one and the next send rebinds the receiver to it. Messages are dropped while logs
 * are being shared or when no socket is queued.
 */
package app.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger;
import sip.receiver.ReconnectHandler;
import sip.receiver.UdpReceiver;

/**
 * UDP socket manager class
 */
public final class UdpSocketManager implements ReconnectHandler {

    //queue will hold maximum 1 Socket
    private ArrayBlockingQueue<DatagramSocket> socketQueue = null;
    /**
     * The only receive thread; close() and resume() pause it and tag it -1 rather than ending it.
     */
    private UdpReceiver receiveThread = null;
    private SIPProvider provider;
    /**
     * resume() sets this to 0, and only a completed bypass round advances it; a change makes the
     * next send rebind the receiver.
     */
    private volatile int sequence;
    /**
     * Counts datagrams sent while enableSocialBypass is 1 and sendLimit is above zero.
     */
    private volatile int bypassCount;
    private volatile boolean stopped;
    private UdpConnectorThread connector;
    private int sendLimit;

    /**
     * The connector waits for resume(); until then send() finds no socket and drops its messages.
     */
    public UdpSocketManager(SIPProvider sip) {
        this.provider = sip;
        // sendLimit is read at construction and again on each send (the provisioned one once provisioned).
        this.sendLimit = SIPProvider.getConfig().signallingPacketSendingLimit;
        this.socketQueue = new ArrayBlockingQueue<DatagramSocket>(1);
        this.receiveThread = new UdpReceiver(this.provider, "SIPRecvThreadDU", null, true);
        this.receiveThread.start();

        this.sequence = 0;
        this.bypassCount = 0;
        this.connector = new UdpConnectorThread();
        this.stopped = true;
    }

    /*
    identifies receiving thread
     */
    public final void send(ByteArray ba, InetSocketAddress address) throws IOException {

        if (NetworkLogSharingManager.isSharing()) {
            return;
        }

        DatagramSocket socket = this.socketQueue.peek();
        int currentSequence = sequence;
        sendLimit = SIPProvider.getConfig().signallingPacketSendingLimit;

        if (!NetworkLogSharingManager.isSharing()) {
            int index = currentSequence % 2;
            if (this.receiveThread != null && socket != null && (this.receiveThread.paused || this.receiveThread.socket == null || this.receiveThread.socket.isClosed() || (this.receiveThread.socketId != currentSequence && !socket.isClosed()))) {
                try {
                    this.receiveThread.paused = true;
                    this.receiveThread.replaceSocket(socket, currentSequence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (socket != null) {
            if (socket.isClosed()) {
                this.socketQueue.remove(socket);
                this.connector.wakeUp();
                return;
            } else {
                try {
                    if (!socket.isClosed()) {
                        // The packet uses ba's buffer from ba.offset for ba.length bytes, with no
                        // header added.
                        DatagramPacket packet = new DatagramPacket(ba.arr, ba.offset, ba.length);
                        Logger.debug("server address  %s", address);
                        packet.setSocketAddress(address);

                        socket.send(packet);

                        this.receiveThread.wakeUp();

                        // A zero or negative limit stops the counting, so the rotation below never
                        // runs.
                        if (SIPProvider.getConfig().enableSocialBypass == 1 && sendLimit > 0) {
                            bypassCount++;
                        }
                    } else {
                        try {
                            this.socketQueue.remove(socket);
                        } catch (Exception e) {
                        }
                        this.connector.wakeUp();
                    }
                } catch (Exception e) {
                    // On failure the queue head is removed, the connector woken and the exception
                    // rethrown.
                    try {
                        this.socketQueue.remove();
                    } catch (Exception ex) {
                    }
                    this.connector.wakeUp();
                    throw e;
                }
            }
        } else {
            // With no socket queued yet, the message is dropped and the connector woken.
            this.connector.wakeUp();
        }

        // Example: with sendLimit 5, the fifth counted datagram resets the count, sequence goes
        // from 0 to 1 and the socket leaves the queue. The next send takes the connector's new
        // socket, and since the receiver is tagged 0, it is rebound with tag 1.
        if (bypassCount > 0 && sendLimit > 0 && bypassCount % sendLimit == 0) {
            bypassCount = 0;
            connector.wakeUp();
            sequence++;
            if (socket != null) {
                this.socketQueue.remove(socket);
            }
        }
    }

    @Override
    public final void onReady() {
    }

    /**
     * Pauses the receiver rather than ending it, closes the queued socket and halts the connector.
     */
    public final void close() {
        this.stopped = true;

        if (receiveThread != null) {
            this.receiveThread.paused = true;
            this.receiveThread.socketId = -1;
        }

        for (DatagramSocket socket : this.socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        this.socketQueue.clear();

        this.connector.halt();
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final void resume() {
        this.stopped = false;
        this.sequence = 0;
        // close() ended the connector's thread: a new one takes its place
        if (!this.connector.running) {
            this.connector = new UdpConnectorThread();
        }
        this.connector.unpause();

        if (this.receiveThread != null) {
            // Pausing and tagging -1 makes the first send after resume() rebind the receiver to
            // the new socket.
            this.receiveThread.paused = true;
            this.receiveThread.socketId = -1;
        }

        Logger.debug("SocketManager resume time:  %s", System.currentTimeMillis());
    }


    /**
     * thread for creating sockets
     */
    private final class UdpConnectorThread extends Thread {
        private boolean running = true;
        private boolean idle = true;
        private boolean suspended = true;

        public UdpConnectorThread() {
            super("UDPSocketProvider");
            this.start();
        }

        public final void halt() {
            this.running = false;
            this.interrupt();
        }

        public final void wakeUp() {
            this.idle = false;
            synchronized (this) {
                this.notify();
            }
        }

        public final void unpause() {
            if (this.suspended && this.idle) {
                this.suspended = false;
                this.idle = false;
                synchronized (this) {
                    this.notify();
                }
            }
        }

        @Override
        public final void run() {
            this.running = true;
            while (this.running) {
                // The loop waits while suspended, idle, sharing logs, or full.
                // Checked under the monitor, so an unpause or wakeUp between the check and wait() is
                // not missed.
                synchronized (this) {
                    if (this.suspended || this.idle || socketQueue.remainingCapacity() == 0 || NetworkLogSharingManager.isSharing()) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            continue; // halt() by close(): no socket is made (and left queued) after it
                        }
                    }
                }

                try {
                    // DatagramSocket() binds to a free local port. The loop only gets here when
                    // the slot had room, so put() does not wait.
                    DatagramSocket s = new DatagramSocket();

                    socketQueue.put(s);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
