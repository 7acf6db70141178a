/*
 * Keeps one TLS connection made by a background connector, which binds it to one of two receive
 * threads through reconnect() before queuing it. send() frames each message behind a configured
 * header and a two-byte length and writes it to the queued connection, which stays queued for
 * later messages. The connector waits while its single slot is full, so it makes a new connection
 * only after send() or close() has removed the previous one. The manager starts stopped with its
 * connector suspended; resume() replaces a halted connector and unpauses it.
 */
package app.signalling.socket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.UpdateChecker;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger;
import tls.PtlsConnection;
import sip.receiver.PtlsReceiveThread;
import sip.receiver.ReconnectHandler;

/**
 * TLS socket manager class
 */
public final class TlsSocketManager implements ReconnectHandler {

    //queue will hold maximum 1 Socket
    private ArrayBlockingQueue<PtlsConnection> socketQueue = null;
    /**
     * Two receive threads; reconnect() replaces one whose thread has ended.
     */
    private PtlsReceiveThread[] threads = null;
    private SIPProvider provider;
    private volatile boolean stopped;
    private TlsConnectorThread connector;

    /**
     * The receive threads start at once, while the connector waits for resume().
     */
    public TlsSocketManager(SIPProvider sip) {
        this.provider = sip;
        this.socketQueue = new ArrayBlockingQueue<>(1);
        this.threads = new PtlsReceiveThread[2];
        for (int i = 0; i < this.threads.length; i++) {
            this.threads[i] = new PtlsReceiveThread(this.provider, "SIPRecvThreadTLS_" + i);
            this.threads[i].start();
        }

        this.connector = new TlsConnectorThread();
        this.stopped = true;
    }

    /*
    identifies receiving thread
     */
    public final void send(ByteArray ba) throws IOException {
        // peek() leaves the connection queued for the sends that follow.
        PtlsConnection socket = this.socketQueue.peek();

        if (socket != null) {

            // A closed connection is dropped and a new one requested; the message is lost without
            // an exception.
            if (socket.isClosed()) {
                this.socketQueue.remove(socket);
                this.connector.wakeUp();
                return;
            } else {
                try {
                    // The frame is headerLength prefix bytes (the configured header first, random
                    // low bytes after it), then the payload length big-endian in two bytes.
                    // Example: headerLength 4 and a 6-byte header copy only 4 bytes and add no
                    // random ones, and a 70-byte payload gives 0x00, 0x46.
                    ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                    byte[] sipHeader = SIPProvider.getTcpHeader();
                    if (SIPProvider.getConfig().getHeaderLength() > 0) {
                        System.arraycopy(sipHeader, 0, header.arr, 0, sipHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : sipHeader.length);
                        for (int k = sipHeader.length; k < SIPProvider.getConfig().getHeaderLength(); k++) {
                            header.arr[k] = (byte) (UpdateChecker.randomPositiveInt() & 0xFF);
                        }
                    }
                    header.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((ba.length >> 8) & 0xFF);
                    header.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (ba.length & 0xFF);
                    header.length = SIPProvider.getConfig().getHeaderLength() + 2;

                    ba.prepend(header);

                    // The framed bytes go out in a single write() call.
                    if (!socket.isClosed()) {
                        socket.write(ba.arr, ba.offset, ba.length);
                    } else {
                        // If the connection closed between the check and the write, it is dropped
                        // and replaced, and the message is lost.
                        try {
                            this.socketQueue.remove(socket);
                        } catch (Exception e) {
                        }
                        this.connector.wakeUp();
                    }
                } catch (Exception e) {
                    try {
                        this.socketQueue.remove();
                    } catch (Exception ex) {
                    }
                    this.connector.wakeUp();
                    throw e;
                }
            }
        } else {
            // With no connection queued yet, the message is dropped and the connector woken.
            this.connector.wakeUp();
        }

        // Even after a write, a connection reported as unconnected or closed is removed and
        // replaced.
        if (socket != null && (!socket.isConnected() || socket.isClosed())) {
            this.connector.wakeUp();
            if (socket != null) {
                this.socketQueue.remove(socket);
            }
        }
    }

    @Override
    public final void onReady() {
    }


    /**
     * Receivers are shut down but kept in their slots tagged -1; reconnect() replaces any whose
     * thread has ended.
     */
    public final void close() {
        this.stopped = true;

        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                threads[i].shutdown();
                threads[i].socketId = -1;
            }
        }

        for (PtlsConnection socket : socketQueue) {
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


    public final boolean isStopped() {
        return this.stopped;
    }

    public final void resume() {
        this.stopped = false;
        // Here the connector is unpaused before the queue is cleared, which is the reverse of the
        // TCP v2 manager's order. close() ended the connector's thread: a new one takes its place
        // (a receive thread that close() ended is replaced when reconnect binds its slot).
        if (!this.connector.running) {
            this.connector = new TlsConnectorThread();
        }
        this.connector.unpause();
        this.socketQueue.clear();

        // A tag of -1 matches no attempt count, so reconnect()'s early return cannot keep these
        // receivers as they are.
        for (int i = 0; i < this.threads.length; i++) {
            if (this.threads[i] != null) {
                this.threads[i].socketId = -1;
            }
        }

        Logger.debug("SocketManager resume time:  %s", System.currentTimeMillis());

    }

    /**
     * thread for making connection
     */
    private final class TlsConnectorThread extends Thread {
        private boolean running = true;
        private boolean idle = true;
        private boolean suspended = true;
        /**
         * Passed to reconnect() as the connection's id, so the receive slot is this count % 2. It
         * grows after each queued connection and after each exception, and unpause() resets it.
         * Example: attempt 0 binds slot 0, attempt 1 fails, and attempt 2 binds slot 0 again.
         */
        private int attemptCount = 0;

        public TlsConnectorThread() {
            super("TLSSocketProvider");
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
                this.attemptCount = 0;
                synchronized (this) {
                    this.notify();
                }
            }
        }

        @Override
        public final void run() {
            this.running = true;
            while (this.running) {
                // The thread also waits while the single slot is full, so it does not keep a
                // second connection blocked in put().
                // Checked under the monitor, so an unpause or wakeUp between the check and wait() is
                // not missed.
                synchronized (this) {
                    if (this.suspended || this.idle || TlsSocketManager.this.socketQueue.remainingCapacity() == 0) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            continue; // halt() by close(): no connection is made (and bound, left open) after it
                        }
                    }
                }

                try {
                    // The first address of the current signalling protocol is recorded in
                    // SIPProvider.serverAddress before connecting.
                    String str = com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0);
                    SIPProvider.serverAddress = com.elvalio.itelmobiledialer.protocol.ProtocolInfo.getSocketAddress(str);
                    PtlsConnection sock = new PtlsConnection();
                    sock.connect(SIPProvider.serverAddress);

                    if (sock.isConnected()) {
                        // Binding happens before put(), so the connection is handed to a receiver
                        // before send() can see it.
                        TlsSocketManager.reconnect(TlsSocketManager.this, sock, this.attemptCount);
                        // put() does not block here: the loop only gets this far when the slot had
                        // room, and this thread is the only one that adds to the queue.
                        TlsSocketManager.this.socketQueue.put(sock);
                        this.attemptCount++;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.attemptCount++;
                }
            }
        }
    }

    /**
     * Binds a connection to receive slot socketId % 2; errors are printed, not thrown. The slot is
     * left unchanged when its thread is unpaused, tagged with this id and already receiving on an
     * open connection. Otherwise a live thread is paused and reused, or a dead one is replaced by
     * a newly started thread. Its old connection is closed, the new one attached with its id and a
     * read timeout, and the thread unpaused and woken.
     */
    static void reconnect(TlsSocketManager manager, PtlsConnection socket, int socketId) {
        int index = socketId % 2;

        if (manager.threads[index] != null && socket.isConnected()) {
            // keep the receiver when it already reads from a live connection
            if ((manager.threads[index].socketId == socketId || socket.isClosed()) && !manager.threads[index].paused) {
                PtlsReceiveThread current = manager.threads[index];
                if (current.receiving && current.connection != null && !manager.threads[index].connection.isClosed()) {
                    return;
                }
            }
            try {
                PtlsReceiveThread receiver;
                // A thread that has ended cannot be restarted, so only a live one is reused; a
                // dead slot gets a new thread.
                if (manager.threads[index].isAlive()) {
                    PtlsReceiveThread alive = manager.threads[index];
                    Logger.info("pauseReceiving()");
                    alive.paused = true;
                    receiver = manager.threads[index];
                } else {
                    manager.threads[index] = new PtlsReceiveThread(manager.provider, "SIPRecvThreadTLS_" + index);
                    manager.threads[index].start();
                    receiver = manager.threads[index];
                }
                Logger.info("changeSocket called from :  %s", socketId);
                if (receiver.connection != null) {
                    try {
                        receiver.connection.close();
                    } catch (Exception e) {
                        // ignore closing
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                receiver.connection = socket;
                receiver.socketId = socketId;
                try {
                    // 60 * 1000 ms sets a 60-second read timeout; a failure to set it is printed
                    // and binding goes on.
                    socket.setSoTimeout(60 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                receiver.paused = false;
                // interrupt() breaks a blocking sleep or wait, and notify(), called under the
                // receiver's monitor as it requires, wakes a plain wait(), so a receiver blocked
                // in either is woken.
                receiver.interrupt();
                synchronized (receiver) {
                    receiver.notify();
                }

                Logger.info("changeSocket call finished : ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
