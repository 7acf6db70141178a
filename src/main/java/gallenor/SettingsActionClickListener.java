/*
 * Dialog button listener that forwards any button press, without its which value, to
 * SettingsActivity.onDialogButtonClicked for the settings activity it holds.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

public final class SettingsActionClickListener implements android.content.DialogInterface.OnClickListener {
    public final SettingsActivity settings;

    public SettingsActionClickListener(SettingsActivity settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity.onDialogButtonClicked(settings);
    }

}
