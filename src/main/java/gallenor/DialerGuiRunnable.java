/*
 * Runnable that keeps a dialer GUI reference but does nothing when run, so posting it has no
 * effect.
 */
package gallenor;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public final class DialerGuiRunnable implements Runnable {
    public final ITelMobileDialerGUI dialer;

    public DialerGuiRunnable(ITelMobileDialerGUI dialer) {
        this.dialer = dialer;
    }

    @Override
    public void run() {
        // No action.
    }

}
