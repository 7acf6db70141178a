/*
 * When the dialog button is clicked, it stores the typed operator code on the dialer activity,
 * saves it in preferences under op_code and then applies it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class OpCodeDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            ITelMobileDialerGUI activity = this.gui;
            activity.opCode = this.opCodeEditText.getText().toString();
            // commit writes synchronously, so the saved value is in place before applyOpCode runs;
            // an empty entry is saved as it is.
            activity.preferences.edit().putString("op_code", activity.opCode).commit();
            ITelMobileDialerGUI.applyOpCode(activity);
        }

        OpCodeDialogListener(ITelMobileDialerGUI gui, EditText opCodeEditText) {
            this.gui = gui;
            this.opCodeEditText = opCodeEditText;
        }

        final ITelMobileDialerGUI gui;
        final EditText opCodeEditText;
    }
