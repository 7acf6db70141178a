/*
 * Dialog click listener fixed to one index: any click passes the stored index, not the position
 * Android reports, to SettingsActivity.handleDialogChoice.
 */
package gallenor;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

public final class SettingsIndexClickListener implements android.content.DialogInterface.OnClickListener {
    public final SettingsActivity settings;
    public final int index;

    public SettingsIndexClickListener(SettingsActivity settings, int index) {
        this.settings = settings;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface v, int i) {
        SettingsActivity.handleDialogChoice(settings, index);
    }

}
