/*
 * Cancel listener for a dialog: when the dialog is cancelled it dismisses it first and then calls
 * exitApp on the RootActivity given at construction.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootDismissCancelListener implements android.content.DialogInterface.OnCancelListener {
    public final RootActivity activity;

    public RootDismissCancelListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface contextDialog) {
        contextDialog.dismiss();
        activity.exitApp();
    }

}
