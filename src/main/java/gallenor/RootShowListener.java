/*
 * Show listener that, once the dialog is shown, takes over its positive button with a
 * RootDialogClickListener carrying the activity and input field.
 */
package gallenor;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootShowListener implements DialogInterface.OnShowListener {
    public final RootActivity activity;
    public final EditText editText;

    public RootShowListener(RootActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    /**
     * This runs on show because getButton returns null before the dialog is built; replacing the
     * button's listener also stops the dialog from closing on that press by itself. The cast
     * expects an androidx AlertDialog.
     */
    @Override
    public void onShow(final DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new RootDialogClickListener(activity, editText, dialog));
    }
}
