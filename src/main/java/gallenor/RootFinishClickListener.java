/*
 * Dialog click listener that finishes the RootActivity given at construction, whichever button was
 * pressed and whatever its which value.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootFinishClickListener implements android.content.DialogInterface.OnClickListener {
    public final RootActivity activity;

    public RootFinishClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}
