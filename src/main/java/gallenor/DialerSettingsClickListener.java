/*
 * Dialog button listener that, for any button, opens SettingsActivity from the dialer with a
 * started_from extra attached.
 */
package gallenor;

import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

public final class DialerSettingsClickListener implements android.content.DialogInterface.OnClickListener {
    public final ITelMobileDialerGUI dialer;

    public DialerSettingsClickListener(ITelMobileDialerGUI dialer) {
        this.dialer = dialer;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        Intent intent = new Intent(dialer, SettingsActivity.class);
        intent.putExtra("started_from", "mobilediaelrGui");
        // Request code 1 comes back to the dialer's onActivityResult when the settings screen
        // finishes.
        dialer.startActivityForResult(intent, 1);
    }

}
