/*
 * Runs a background loop that keeps the SIP registration alive through the shared SIPProvider. On
 * each tick of 200 or 500 ms it either re-registers (with presence when IM is on), sends a
 * keep-alive, or does nothing. Fixed intervals of about 30, 2 and 3 seconds are turned into tick
 * counts. Other threads steer the loop through the volatile flags with pause, resumeRegistration
 * or unpause, wakeUp and shutdown, and shutdown also waits for the thread to end. Only the most
 * recently constructed instance keeps looping; older ones leave their loop.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;

import logging.Logger;
import sip.receiver.ConnectivityChecker;

public final class RegistrationThread extends Thread {

    /**
     * Counts constructed instances; each new thread raises it, so an older thread sees its own
     * index fall behind and exits.
     */
    private static int threadCount = 0;
    /**
     * Expiry passed with every REGISTER, shared by all instances; run sets it to 60 when the loop
     * starts.
     */
    public static int expiresSeconds;
    private volatile boolean running = false;
    private volatile boolean started = false;
    private volatile boolean paused = true;
    /**
     * Milliseconds to sleep once before the next tick; wakeUp clears it.
     */
    private int sleepOverride = 0;

    /**
     * Time the last tick finished, used to keep ticks at least updateTime apart.
     */
    private long lastRefreshTime = 0;
    private SIPProvider provider = null;
    private SharedPreferences prefs = null;
    private int tickCount = 0;
    /**
     * Field initialisers run after the super(...) call, whose argument has already raised
     * threadCount, so this is the thread's own number: the first thread gets 1, the second 2.
     */
    private int threadIndex = threadCount;

    public RegistrationThread(final SIPProvider provider, final String title) {
        super("SIPRegistration_" + title + "_" + (++threadCount));
        this.provider = provider;
        this.prefs = provider.service.getSharedPreferences("MobileDialer", 0);
    }

    @Override
    public void run() {
        int updateTime; // millis
        int waitTime; // ticks
        int refreshTime; // ticks
        int socialBypassInterval; // ticks
        // The flags are set here, so a pause issued before start is overwritten and the loop
        // always begins unpaused.
        started = true;
        running = true;
        paused = false;

        expiresSeconds = 60;
        while (running) {
            if (sleepOverride > 0) {
                try {
                    Thread.sleep(sleepOverride);
                    sleepOverride = 0;
                } catch (InterruptedException e) {
                    continue; // wake up and continue
                }
            }
            // checked under the lock, so a resumeRegistration between the check and wait() is not missed
            synchronized (RegistrationThread.this) {
                if (paused) {
                    Logger.debug("pausing registration");
                    try {
                        // Waits until resumeRegistration, unpause or shutdown notifies; an
                        // interrupt also ends the wait, and the tick then runs.
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // shutdown clears running before it notifies, so a paused thread wakes here and leaves
            // at once.
            if (!running) {
                break;
            }

            // a newer registration thread has been created
            if (threadIndex < threadCount) {
                break;
            }

            String username = null;
            String password = null;
            try {
                if (SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("116")
                        || SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("110")
                        || DialerService.connectionMode == 106) {
                    if (SIPProvider.callState == CallState._183_PROGRESS) {
                        updateTime = 500; // millis
                    } else {
                        updateTime = 200; // millis
                    }
                } else {
                    updateTime = 500; // millis
                }

                // Intervals in ticks: with updateTime 500 they are 60, 4 and 6; with 200 they are
                // 150, 10 and 15.
                waitTime = 30000 / updateTime; // ticks
                refreshTime = 2000 / updateTime; // ticks
                socialBypassInterval = 3000 / updateTime; // ticks
                tickCount++;
                // Keeps at least updateTime since the previous tick, even when the closing sleep
                // of the last tick was cut short by an interrupt.
                while (System.currentTimeMillis() - lastRefreshTime < updateTime) {
                    Thread.sleep(updateTime - (System.currentTimeMillis() - lastRefreshTime));
                }
                username = prefs.getString("username", "");
                password = prefs.getString("password", "");
                if (username.length() <= 0 || password.length() <= 0 || SIPProvider.getConfig().invalidSwitchIpAndPort()) {
                    // no credentials or no valid switch address: skip this tick
                } else if ((SIPProvider.registered && tickCount >= waitTime) // about 30 seconds passed
                                                                             // while registered
                        || ((provider.unansweredCount > 0 || (!SIPProvider.registered
                                || (SIPProvider.getConfig().IM && !SIPProvider.imRegistered))) // not registered
                                && tickCount % refreshTime == 0)) { // and tick count % interval
                    // (reregister)
                    provider.sendRegister(expiresSeconds);
                    if (SIPProvider.getConfig().IM) {
                        provider.sendPresence(prefs.getString("presence_status", ""), prefs.getString("presence_note", ""));
                    }
                    // resync
                    if (tickCount >= waitTime) {
                        // The counter is reset only after the 30-second mark, so the refresh check
                        // keeps counting modulo refreshTime until then.
                        tickCount = 0;
                    }
                } else if (((SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("0")
                        || SIPProvider.getConfig().getCurrentSignalingExtension().startsWith("1")) && tickCount % socialBypassInterval == 0
                        && (SIPProvider.registered) && SIPProvider.getConfig().enableSocialBypass == 1)
                        || (DialerService.connectionMode == 103 && ConnectivityChecker.isConnected()) || DialerService.connectionMode == 106
                        || SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("110")
                        || SIPProvider.getConfig().getCurrentSignalingExtension().equalsIgnoreCase("116")) {
                    // Keep-alives go out every socialBypassInterval ticks while registered with
                    // social bypass on and the extension is 0 or starts with 1, and on every tick
                    // in connection mode 106, in mode 103 while connected, or for extensions 110
                    // and 116.
                    provider.sendKeepAlive();
                }
                // Set before the closing sleep, so the wait at the top of the next tick measures
                // from here.
                lastRefreshTime = System.currentTimeMillis();
                Thread.sleep(updateTime);
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, only ends this tick; the loop goes
                // on while running is true.
                e.printStackTrace();
            }
        }

    }

    /**
     * Clears a pending one-off sleep and interrupts the sleep or wait the loop is in; it has no
     * effect unless the loop is running.
     */
    public void wakeUp() {
        this.sleepOverride = 0;
        if (running) {
            this.interrupt();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isActive() {
        return this.isAlive() && this.running && !this.paused;
    }

    public boolean hasStarted() {
        return started;
    }

    /**
     * Only sets the flag. The loop sees it at its next check, after the current tick, and then
     * waits.
     */
    public void pause() {
        Logger.info("Pausing registration");
        this.paused = true;
    }

    /**
     * The flag is cleared before notify, so the woken loop does not wait again; the loop checks
     * the flag under the same monitor, so the notify is not lost.
     */
    public void resumeRegistration() {
        Logger.info("Resuming registration");
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Does nothing unless the loop is running. It clears paused and notifies so a waiting thread
     * wakes, interrupts any sleep, then blocks until the thread ends.
     */
    public void shutdown() {
        if (running) {
            this.running = false;
            this.paused = false;
            synchronized (this) {
                this.notify();
            }
            this.interrupt();
            try {
                this.join();
                Logger.debug(this.getName() + " exited successully.");
                Logger.log(this.getName() + " exited successully.");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.error(this.getName() + " error ocured during exit");
            }
        }
    }

    /**
     * Same effect as resumeRegistration.
     */
    public void unpause() {
        Logger.info("unPausing registration");
        this.paused = false;
        synchronized (this) {
            this.notify();
        }
    }

}
