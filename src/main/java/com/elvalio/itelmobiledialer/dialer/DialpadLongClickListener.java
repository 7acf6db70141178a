/*
 * Handles a long press on a dialpad key the same way as a tap: it appends the label, refocuses the
 * number field, refreshes the dialer state and plays a tone. A long press on 0 appends '+' instead
 * of the digit.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class DialpadLongClickListener implements View.OnLongClickListener {
        DialpadLongClickListener(ITelMobileDialerGUI gui) {
            this.gui = gui;
        }
        final ITelMobileDialerGUI gui;

        @Override
        public final boolean onLongClick(View view) {
        TextView numberView = (TextView) view.findViewById(R.id.textNumber);
        String str = numberView.getText().toString();
        // a long press on 0 enters '+'
        if (str.equals("0")) {
            str = "+";
        }

        this.gui.appendToNumber(str);
            this.gui.numberInput.requestFocus();
            ITelMobileDialerGUI.refreshDialerState(this.gui);
            // The tone comes from the key's own text, not from str, so a long press on 0 appends
            // '+' but still plays tone 0.
            if (numberView.getText().charAt(0) >= '0' && numberView.getText().charAt(0) <= '9') {
                this.gui.playTone(numberView.getText().charAt(0) - '0');
            } else if (numberView.getText().charAt(0) == '*') {
                this.gui.playTone(10);
            } else if (numberView.getText().charAt(0) == '#') {
                this.gui.playTone(11);
            }
        // Returning true marks the long press as handled, so the view does not also deliver a
        // click that would append the label a second time.
        return true;
    }
}
