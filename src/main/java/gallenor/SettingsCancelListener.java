/*
 * Cancel listener that forwards a dialog cancellation to SettingsActivity.onDialogCancelled for
 * the settings activity supplied at construction; the dialog argument is not passed on.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

public final class SettingsCancelListener implements android.content.DialogInterface.OnCancelListener {
    public final SettingsActivity settings;

    public SettingsCancelListener(SettingsActivity settings) {
        this.settings = settings;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        SettingsActivity.onDialogCancelled(settings);
    }

}
