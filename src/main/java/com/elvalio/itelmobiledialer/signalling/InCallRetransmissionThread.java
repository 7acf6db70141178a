/*
 * Resends the latest in-call SIP request to the server until it is cleared or retries run out.
 * retransmit starts the thread on first use, copies the packet and state under the object's
 * monitor, and wakes the thread. run sends a copy, counts the attempt and waits between sends, and
 * resetIfState empties the buffer when the given state is still current. After more than five
 * sends, the provider is told of the failure unless the state is DISCONNECT.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread {
    public enum State {
        INVITE,
        ACCEPT,
        DISCONNECT,
        INVITE_FT
    }

    private State state;
    private volatile int retryCount;
    private SIPProvider provider;
    private boolean running;
    private ByteArray requestBuffer = new ByteArray(2000);
    private ByteArray sendBuffer = new ByteArray(2000);

    public InCallRetransmissionThread(SIPProvider provider) {
        this.provider = provider;
    }

    public final void retransmit(ByteArray packet, State state) {
        try {
            retryCount = 0;

            synchronized (this) {
                if (!isAlive()) {
                    running = true;
                    start();
                }
            }
            synchronized (this) {
                this.state = state;
                requestBuffer.copy(packet);
                notify();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetIfState(State expectedState) {
        if (state == expectedState) {
            requestBuffer.reset();
            retryCount = 0;
        }

    }

    /**
     * Clears the flag and interrupts any wait so that run leaves its loop, then blocks until the
     * thread ends.
     */
    public final void stopThread() {
        running = false;
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        while (running) {
            try {
                // retryCount counts sends, so six sends go out: after the sixth the count is 6 and
                // this branch waits.
                if (requestBuffer.isEmpty() || retryCount > 5) {
                    if (retryCount > 5 && state != State.DISCONNECT) {
                        provider.onRetransmissionFailed();
                    }

                    // checked again under the lock, so a retransmit just made is not waited past
                    synchronized (this) {
                        if (requestBuffer.isEmpty() || retryCount > 5) {
                            wait();
                        }
                    }

                } else {
                    sendBuffer.copy(requestBuffer);
                    provider.sendPacket(provider.serverAddress, sendBuffer);
                    retryCount++;
                    synchronized (this) {
                        // Waits 2000 ms between resends when the signalling extension starts with
                        // "5", otherwise 200 ms for DISCONNECT and 1000 ms for other states; a
                        // retransmit call's notify cuts the wait short.
                        if (SIPProvider.getConfig().getCurrentSignalingExtension().startsWith("5")) {
                            wait(2000);
                        } else {
                            if (state == State.DISCONNECT) {
                                wait(200);
                            } else {
                                wait(1000);
                            }
                        }

                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
