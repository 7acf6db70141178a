/*
 * Cancel listener that finishes the RootActivity given at construction whenever its dialog is
 * cancelled, such as by Back when the dialog is cancelable.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootFinishCancelListener implements android.content.DialogInterface.OnCancelListener {
    public final RootActivity activity;

    public RootFinishCancelListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }

}
