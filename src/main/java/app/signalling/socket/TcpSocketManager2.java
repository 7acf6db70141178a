/*
 * Keeps a single connected TCP socket made by a background connector and writes every outgoing
 * message through it. The socket stays queued, so consecutive messages share one connection until
 * it closes or a write fails. send() binds the socket to a receive thread picked by sequence % 4.
 * It then either hands the payload to HttpPacketBuilder when the signalling extension is "504", or
 * frames it behind a configured header and a two-byte length. When no socket is queued, the
 * message is dropped and the connector is woken so that a later send finds one. The manager starts
 * stopped with its connector suspended; resume() unpauses it, and close() shuts the receivers,
 * closes the queued socket and halts the connector.
 */
package app.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.UpdateChecker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger;
import sip.receiver.ReconnectHandler;
import sip.receiver.TcpReceiveThread;

/**
 * TCP v2 socket manager class
 */
public final class TcpSocketManager2 implements ReconnectHandler {

    //queue will hold maximum 1 Socket
    private ArrayBlockingQueue<Socket> socketQueue = null;
    /**
     * Four receive threads created with no reconnect handler; close() shuts them down but keeps
     * them in their slots.
     */
    private TcpReceiveThread[] threads = null;
    private SIPProvider provider;
    /**
     * This class only ever sets it to 0, so send() always works with slot 0.
     */
    private volatile int sequence;
    private volatile boolean stopped;
    private TcpConnectorThread connector;

    /**
     * The connector waits until resume() unpauses it; until then send() finds no socket and drops
     * its messages.
     */
    public TcpSocketManager2(SIPProvider sip) {
        this.provider = sip;
        // With one slot, once a socket is queued the connector's next put() blocks, holding its
        // next connected socket until this one is removed.
        this.socketQueue = new ArrayBlockingQueue<>(1);
        this.threads = new TcpReceiveThread[4];

        for (int i = 0; i < threads.length; i++) {
            this.threads[i] = new TcpReceiveThread(this.provider, "SIPRecvThreadTCP_" + i, null);
            this.threads[i].start();
        }

        this.sequence = 0;
        this.connector = new TcpConnectorThread();
        this.stopped = true;
    }

    /*
    identifies receiving thread
     */
    public final void send(ByteArray ba) throws IOException {

        // peek() leaves the socket queued for the sends that follow.
        Socket socket = socketQueue.peek();
        int currentSequence = sequence;
        int index = currentSequence % 4;

        if (this.threads[index] != null && socket != null) {
            // The slot is rebound when its thread is paused, has no socket, has a closed one, or
            // is tagged with another sequence while this socket is open. The -1 tag that resume()
            // sets meets the last case.
            if (this.threads[index].paused || this.threads[index].socket == null || this.threads[index].socket.isClosed() || (this.threads[index].socketId != currentSequence && !socket.isClosed())) {
                try {

                    this.threads[index].pauseReceiving();
                    this.threads[index].changeSocket(socket, currentSequence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        if (socket != null) {
            // A closed socket is dropped and the connector woken; the message is not sent and no
            // exception reaches the caller.
            if (socket.isClosed()) {
                socketQueue.remove(socket);
                this.connector.wakeUp();
            } else {
                try {
                    if (SIPProvider.getConfig().getCurrentSignalingExtension().equals("504")) {
                        int needToSend = ba.length;
                        Logger.info("Normal data length:  %s", needToSend);
                        // wrap() receives ba.arr and the current length, and its return value
                        // becomes the number of bytes written below.
                        needToSend = com.elvalio.itelmobiledialer.protocol.builder.HttpPacketBuilder.wrap(ba.arr, ba.length);
                        Logger.info("HTTP data length:  %s", needToSend);

                        ba.length = needToSend;
                    } else {
                        // The frame is headerLength prefix bytes (the configured header first,
                        // random low bytes after it), then the payload length big-endian in two
                        // bytes. Example: headerLength 6, a 4-byte header and a 1000-byte payload
                        // give header bytes 0 to 3, random bytes 4 and 5, and 0x03, 0xE8 at bytes
                        // 6 and 7.
                        ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                        byte[] sipHeader = SIPProvider.getTcpHeader();
                        if (SIPProvider.getConfig().getHeaderLength() > 0) {
                            System.arraycopy(sipHeader, 0, header.arr, 0, sipHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : sipHeader.length);

                            int start = sipHeader.length;
                            for (; start < SIPProvider.getConfig().getHeaderLength(); start++) {
                                header.arr[start] = (byte) (UpdateChecker.randomPositiveInt() & 0xFF);
                            }
                        }
                        header.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((ba.length >> 8) & 0xFF);
                        header.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (ba.length & 0xFF);
                        header.length = SIPProvider.getConfig().getHeaderLength() + 2;

                        ba.prepend(header);
                    }

                    // Nothing on the success path removes the socket, so it stays at the head of
                    // the queue for the next send.
                    if (!socket.isClosed()) {
                        socket.getOutputStream().write(ba.arr, ba.offset, ba.length);
                        socket.getOutputStream().flush();
                    } else {
                        try {
                            socketQueue.remove(socket);
                        } catch (Exception e) {
                        }
                        this.connector.wakeUp();
                    }

                } catch (Exception e) {
                    try {
                        socketQueue.remove(socket);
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
    }

    @Override
    public final void onReady() {
    }

    /**
     * Unlike the TCP signalling manager, this leaves each receive thread in its slot after
     * closeReceiver(), tagged -1.
     */
    public final void close() {
        stopped = true;

        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                threads[i].closeReceiver();
                threads[i].socketId = -1;
            }
        }

        for (Socket socket : socketQueue) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        this.socketQueue.clear();

        this.connector.halt();
    }

    /**
     * Picks the server address and records it in SIPProvider.serverAddress before connecting. With
     * extension "504" the address is the first one of the current protocol. Otherwise it is
     * SWITCH_IP with SWITCH_PORT plus 22 when useXorEncoding is set, or plus 1 when it is not;
     * port 1000 gives 1022 or 1001. It connects with a 2-second timeout and disables Nagle's
     * algorithm.
     */
    public final Socket createSocket() throws IOException {
        if (SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("504")) {
            String str = SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0);

            SIPProvider.serverAddress = ProtocolInfo.getSocketAddress(str);
        } else {
            if (SIPProvider.getConfig().useXorEncoding) {
                SIPProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 22);
            } else {
                SIPProvider.serverAddress = new InetSocketAddress(SIPProvider.getConfig().SWITCH_IP.toString(), SIPProvider.getConfig().SWITCH_PORT + 1);
            }
        }
        Socket socket = new Socket();
        socket.connect(SIPProvider.serverAddress, 2000);
        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }


    public final boolean isStopped() {
        return stopped;
    }


    /**
     * sequence restarts at 0 and each receiver is tagged -1 so that the next send rebinds; the
     * connector is unpaused before the queue is cleared.
     */
    public final void resume() {
        stopped = false;
        sequence = 0;

        this.connector.unpause();
        this.socketQueue.clear();

        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                threads[i].socketId = -1;
            }
        }

        Logger.debug("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    /**
     * thread for making connection
     */
    private final class TcpConnectorThread extends Thread {
        private boolean running = true;
        /**
         * Both flags start true. unpause() clears them only while both are still true, and
         * wakeUp() clears idle alone.
         */
        private boolean idle = true;
        private boolean suspended = true;

        public TcpConnectorThread() {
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
                // An interrupt while waiting is printed, and the loop goes on to the connect
                // attempt below before it checks running again.
                if (this.suspended || this.idle) {
                    synchronized (this) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                try {
                    Socket s = createSocket();

                    // put() blocks while the previous socket is still queued.
                    if (s.isConnected()) {
                        socketQueue.put(s);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
