/*
 * Runnable whose kind picks the action when run: 0 finishes the context as a RootActivity, and any
 * other value passes it to DialerService.handlePostedTask.
 */
package gallenor;

import android.content.ContextWrapper;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

public final class ContextTaskRunnable implements Runnable {
    public final ContextWrapper context;
    public final int kind;

    public ContextTaskRunnable(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Class.cast throws ClassCastException when the context is not of the cast type,
                // here or in the default branch.
                RootActivity activity = RootActivity.class.cast(context);
                activity.finish();
                return;

            default:
                DialerService.handlePostedTask(DialerService.class.cast(context));
                return;

        }
    }

}
