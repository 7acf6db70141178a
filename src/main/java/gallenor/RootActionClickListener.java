/*
 * Dialog button listener that, for whichever button is pressed, calls
 * RootActivity.restartApplication on the activity supplied at construction.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootActionClickListener implements android.content.DialogInterface.OnClickListener {
    public final RootActivity activity;

    public RootActionClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface v, int identifier) {
        RootActivity.restartApplication(activity);
    }

}
