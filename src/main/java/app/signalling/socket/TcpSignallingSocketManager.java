/*
 * Keeps a queue of up to three connected TCP signalling sockets, refilled by a background
 * connector thread, and writes each outgoing message through the socket at its head. send() binds
 * that socket to one of three receive threads picked by the sequence counter. It then transforms
 * the payload in place, puts a configured header and a two-byte length in front of it, and writes
 * the result. Afterwards it removes the socket from the queue and wakes the connector, so the next
 * message gets another connection. The manager starts stopped with its connector suspended, so
 * resume() has to run before sockets are made in the background. close() ends the receivers,
 * queued sockets, event threads and connector, and resume() replaces the receivers and connector
 * that close() ended. When event reporting is enabled, two ping threads are notified on each send
 * that gets past the log-sharing and network checks.
 */
package app.signalling.socket;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import logging.Logger;
import sip.receiver.ConnectivityChecker;
import sip.receiver.PingThread;
import sip.receiver.ReconnectHandler;
import sip.receiver.SocketCreator;
import sip.receiver.TcpReceiveThread;

/**
 * TCP socket manager class
 */
public final class TcpSignallingSocketManager implements ReconnectHandler, SocketCreator {

    //queue will hold maximum 3 Sockets
    private ArrayBlockingQueue<Socket> socketQueue = null;
    /**
     * Three receive threads, with the slot chosen as sequence % 3; close() empties the slots and
     * resume() fills each empty one with a newly started thread.
     */
    private TcpReceiveThread[] threads = null;
    private SIPProvider provider;
    /**
     * send() reads this to pick a slot and to tag the socket bound to it. It is advanced when the
     * chosen slot is still busy or when a bypass round completes, and resume() resets it to 0.
     */
    private volatile int sequence;
    /**
     * Counts writes made while enableSocialBypass is 1 and bypassLimit is above zero; it returns
     * to 0 each time it reaches a multiple of bypassLimit.
     */
    private volatile int bypassCount;
    /**
     * Starts at 1 and is reloaded from socialPacketSendingLimit by resume(). A value of zero or
     * below keeps bypassCount from counting, so the rotation at the end of send() never runs.
     */
    private int bypassLimit;
    /**
     * True from construction and after close(); only resume() clears it.
     */
    private volatile boolean stopped;
    private TcpSignallingConnectorThread connector;

    /**
     * Null while event reporting is disabled and after close(); send() creates the threads again
     * on its next call when reporting is enabled.
     */
    private PingThread[] eventThreads = null;

    /**
     * The receive threads run from here on, but the connector waits until resume() unpauses it, so
     * a send before resume() finds the queue empty and connects its own socket.
     */
    public TcpSignallingSocketManager(SIPProvider sip) {
        this.provider = sip;
        this.bypassLimit = 1;
        // With three slots, the connector's put() blocks while three sockets are waiting, which
        // caps the idle connections held open.
        this.socketQueue = new ArrayBlockingQueue<>(3);
        this.threads = new TcpReceiveThread[3];
        for (int i = 0; i < threads.length; i++) {
            this.threads[i] = new TcpReceiveThread(this.provider, "SIPRecvThreadTCP_" + i, this);
            this.threads[i].start();
        }

        startEventThreads();

        this.sequence = 0;
        this.bypassCount = 0;
        this.connector = new TcpSignallingConnectorThread();
        this.stopped = true;

        Logger.verbose("TCPSignallingSocketManagerEF: initialized");
    }

    /**
     * Creates and starts two ping threads only when event reporting is enabled; otherwise
     * eventThreads is left as it was.
     */
    private void startEventThreads() {
        if (ConnectivityChecker.isEventReportingEnabled()) {
            eventThreads = new PingThread[2];

            for (int i = 0; i < eventThreads.length; i++) {
                eventThreads[i] = new PingThread(this.provider, "SIPRecvThreadTCPEF_" + i, TcpSignallingSocketManager.this);
                eventThreads[i].start();
            }
        }
    }

    /*
    identifies receiving thread
     */
    public final void send(ByteArray ba) throws IOException {
        // While logs are shared the message is dropped without an exception, so the caller cannot
        // tell that it was not sent.
        if (NetworkLogSharingManager.isSharing()) {
            return;
        }

        // The same silent drop happens when the connectivity check reports no network.
        if (!ConnectivityChecker.isNetworkAvailable()) {
            return;
        }

        if (ConnectivityChecker.isEventReportingEnabled()) {

            if (eventThreads != null) {
                // wake the event report threads
                for (int i = 0; i < eventThreads.length; i++) {
                    PingThread eventThread = eventThreads[i];
                    try {
                        // notify() needs the thread's own monitor or it throws
                        // IllegalMonitorStateException; a failure is printed and the loop goes on
                        // to the next thread.
                        synchronized (eventThread) {
                            eventThread.notify();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.startEventThreads();
            }
        }

        // peek() leaves the socket queued. When the queue is empty, a socket is connected here
        // with a 2-second timeout and is never queued, so the later remove() calls find nothing
        // for it.
        Socket socket = socketQueue.peek();
        if (socket == null) {
            socket = createSocket(false);
        }

        // Example: sequence 4 gives slot 1. If thread 1 is unpaused and tagged 4, sequence becomes
        // 5 and slot 2 is used instead.
        int currentSequence = sequence;
        if (!NetworkLogSharingManager.isSharing()) {
            int index = currentSequence % 3;
            // A slot still in its exchange (its answer not read yet, or an answer of the app's that
            // nothing answers) keeps its connection: this one takes the next slot.
            if (this.threads[index] != null && !this.threads[index].paused && this.threads[index].socketId == currentSequence) {
                currentSequence = ++sequence;
                index = currentSequence % 3;
            }
            // The slot is rebound to this socket when its thread is paused, or when the thread
            // holds another sequence while this socket is still open. Rebinding errors are printed
            // and the send goes on.
            if (this.threads[index] != null && (this.threads[index].paused || (this.threads[index].socketId != currentSequence && !socket.isClosed()))) {
                try {
                    this.threads[index].pauseReceiving();
                    this.threads[index].changeSocket(socket, currentSequence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A closed socket is dropped and replaced in the background, and this message is discarded
        // without an exception; the bypass rotation at the end is skipped.
        if (socket.isClosed()) {
            socketQueue.remove(socket);
            connector.wakeUp();
            return;
        } else {
            try {
                // The buffer holds headerLength prefix bytes followed by two length bytes.
                ByteArray header = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
                byte[] sipHeader = SIPProvider.getTcpHeader();
                if (SIPProvider.getConfig().getHeaderLength() > 0) {
                    // At most headerLength bytes of the TCP header are copied. Example: with
                    // headerLength 8 and a 5-byte header, bytes 0 to 4 are copied, the loop below
                    // fills bytes 5 to 7 with random low bytes, and bytes 8 and 9 are left for the
                    // length.
                    System.arraycopy(sipHeader, 0, header.arr, 0, sipHeader.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig().getHeaderLength() : sipHeader.length);

                    int start = sipHeader.length;
                    for (; start < SIPProvider.getConfig().getHeaderLength(); start++) {
                        header.arr[start] = (byte) (UpdateChecker.randomPositiveInt() & 0xFF);
                    }
                }

                // The payload is transformed in place by Base64InPlace.encode, and its return value becomes the
                // new length. The length header is written after this, so it counts the
                // transformed bytes.
                ba.length = com.hbb20.Base64InPlace.encode(ba.arr, ba.offset, ba.length);

                // The length goes out big-endian in two bytes, so only its low 16 bits are sent;
                // for example, 300 becomes 0x01, 0x2C.
                header.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((ba.length >> 8) & 0xFF);
                header.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (ba.length & 0xFF);
                header.length = SIPProvider.getConfig().getHeaderLength() + 2;

                // After prepend, ba starts at the header, so a single write sends the header and
                // payload together.
                ba.prepend(header);

                if (!socket.isClosed()) {
                    socket.getOutputStream().write(ba.arr, ba.offset, ba.length);
                    socket.getOutputStream().flush();

                    // Only writes that reached the stream are counted.
                    if (SIPProvider.getConfig().enableSocialBypass == 1 && this.bypassLimit > 0) {
                        bypassCount++;
                    }
                }

                // The socket leaves the queue after every write, so each message goes out on
                // another connection while the bound receive thread keeps this one. remove() on a
                // socket that is not queued does nothing.
                try {
                    socketQueue.remove(socket);
                } catch (Exception e) {
                }
                this.connector.wakeUp();
            } catch (Exception e) {
                try {
                    socketQueue.remove();
                } catch (Exception ex) {
                }
                this.connector.wakeUp();
                throw e;
            }
        }
        // Every bypassLimit-th counted write starts a new round. For example, with a limit of 2
        // the second write resets the count and advances sequence, so the next send binds the
        // following receive slot.
        if (bypassCount > 0 && bypassCount % bypassLimit == 0) {
            bypassCount = 0;
            connector.wakeUp();
            sequence++;
            socketQueue.remove(socket);
        }
    }

    /**
     * Connects to the first address of the current signalling protocol with a 2-second timeout.
     * Ordinary sockets record that address in SIPProvider.serverAddress. Stats-report sockets
     * prefer the first reply-sending address and leave serverAddress unchanged. A refused or
     * timed-out connect throws IOException to the caller.
     */
    public static Socket createSocket(boolean isStatsReport) throws IOException {
        String str;
        InetSocketAddress socketAddress;

        str = com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig().getCurrentSignalingProtocol().getAddressList().get(0);
        socketAddress = ProtocolInfo.getSocketAddress(str);

        Socket socket = new Socket();

        if (!isStatsReport) {
            socket.connect(socketAddress, 2000);
            com.elvalio.itelmobiledialer.signalling.SIPProvider.serverAddress = socketAddress;
        } else {
            if (com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig().signallingReplySendingAddress.size() > 0) {
                socket.connect(com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig().signallingReplySendingAddress.get(0), 2000);
            } else {
                socket.connect(socketAddress, 2000);
            }
        }
        // Disabling Nagle's algorithm sends each short signalling frame without waiting for it to
        // be batched.
        if (!socket.getTcpNoDelay()) {
            socket.setTcpNoDelay(true);
        }

        return socket;
    }

    @Override
    public final void onReady() {
    }

    /** A receive thread closed its socket after the exchange: the connector makes the next one. */
    @Override
    public final void requestNewSocket() {
        connector.wakeUp();
    }

    /**
     * Marks the manager stopped, ends and clears the receive slots, closes the queued sockets,
     * ends the event threads, then halts the connector.
     */
    public final void close() {
        stopped = true;

        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                threads[i].closeReceiver();
                threads[i].socketId = -1;
                threads[i] = null; // its thread ends: resume() starts another
            }
        }

        // A failing close() is printed, and the remaining sockets are still closed.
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

        if (eventThreads != null) {
            for (PingThread eventThread : eventThreads) {
                if (eventThread != null) {
                    eventThread.closeReceiver();
                }
            }
            eventThreads = null; // their threads end: the next send starts others
        }

        this.connector.halt();
    }


    public final boolean isStopped() {
        return stopped;
    }

    /**
     * Puts the manager back into service: sequence restarts at 0 and bypassLimit is reloaded
     * before the connector is unpaused.
     */
    public final void resume() {
        stopped = false;
        sequence = 0;
        bypassLimit = com.elvalio.itelmobiledialer.signalling.SIPProvider.getConfig().socialPacketSendingLimit;

        this.socketQueue.clear();
        // close() ended the connector's and the receivers' threads: new ones take their places
        if (!this.connector.running) {
            this.connector = new TcpSignallingConnectorThread();
        }
        // unpause() only acts on a connector that is still suspended and idle, as a newly made one
        // is.
        this.connector.unpause();

        for (int i = 0; i < this.threads.length; i++) {
            if (this.threads[i] == null) {
                this.threads[i] = new TcpReceiveThread(this.provider, "SIPRecvThreadTCP_" + i, this);
                this.threads[i].start();
            }
            // Tagging every slot -1 makes the next send rebind its slot, since no slot matches a
            // sequence of 0 or more.
            if (this.threads[i] != null) {
                this.threads[i].socketId = -1;
            }
        }

        Logger.debug("SocketManager resume time:  %s", System.currentTimeMillis());
    }

    /**
     * thread for making connection
     */
    private final class TcpSignallingConnectorThread extends Thread {
        /**
         * resume() reads this from another thread to tell whether close() halted this connector.
         */
        private boolean running = true;
        /**
         * Starts true and is cleared by wakeUp() or unpause(); nothing here sets it back. So once
         * suspended is also cleared, the loop keeps connecting, held back only by put() on a full
         * queue and by the network and log-sharing checks.
         */
        private boolean idle = true;
        /**
         * Only unpause() clears this, so the thread waits from its start until resume().
         */
        private boolean suspended = true;
        /**
         * Counts the sockets queued since the last unpause().
         */
        int attemptCount = 0;

        public TcpSignallingConnectorThread() {
            super("TCPSigSocketProvider");
            this.start();
        }

        /**
         * The interrupt wakes the thread from wait() or from a blocked put(), and the loop then
         * ends on the cleared running flag.
         */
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
            this.attemptCount = 0;

            while (this.running) {
                // The loop also waits while the network is down or logs are being shared. When
                // woken in those states it still makes one connect attempt.
                // Checked under the monitor, so an unpause or wakeUp between the check and wait() is
                // not missed.
                synchronized (this) {
                    if (this.suspended || this.idle || !ConnectivityChecker.isNetworkAvailable() || NetworkLogSharingManager.isSharing()) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            continue; // halt() by close(): no connection is made (and left open) after it
                        }
                    }
                }

                try {
                    // A failed connect is printed, and the loop tries again right away.
                    Socket s = TcpSignallingSocketManager.createSocket(false);

                    if (s.isConnected()) {
                        // put() blocks while three sockets are already queued.
                        TcpSignallingSocketManager.this.socketQueue.put(s);
                        attemptCount++;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
