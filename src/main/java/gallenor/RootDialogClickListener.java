/*
 * Click listener that RootShowListener installs on a dialog's positive button; each click passes
 * the activity, the input field and the dialog to RootActivity.submitOperatorCode, which receives
 * the dialog and so can close it.
 */
package gallenor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class RootDialogClickListener implements View.OnClickListener {
    public final RootActivity activity;
    public final EditText editText;
    public final DialogInterface dialog;

    public RootDialogClickListener(RootActivity activity, EditText editText,
                                   DialogInterface dialog) {
        this.activity = activity;
        this.editText = editText;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        RootActivity.submitOperatorCode(activity, editText, dialog);
    }

}
