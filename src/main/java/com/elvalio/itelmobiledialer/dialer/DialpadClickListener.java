/*
 * Handles a tap on a dialpad key in four steps: it appends the key's label to the number being
 * typed, returns focus to the number field, refreshes the dialer state and then plays a key tone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class DialpadClickListener implements View.OnClickListener {
        DialpadClickListener(ITelMobileDialerGUI gui) {
            this.gui = gui;
        }
            final ITelMobileDialerGUI gui;

            @Override
            public void onClick(View view) {
                // The label is read from the key's textNumber child, and charAt(0) below needs it
                // to be non-empty.
                String label = ((TextView) view.findViewById(R.id.textNumber)).getText().toString();
                this.gui.appendToNumber(label);
                this.gui.numberInput.requestFocus();
                ITelMobileDialerGUI.refreshDialerState(this.gui);
            // tones 0-9 for digits, 10 for '*', 11 for '#'
            if (label.charAt(0) >= '0' && label.charAt(0) <= '9') {
                // A digit's tone index is its own value, so '7' gives tone 7.
                this.gui.playTone(label.charAt(0) - '0');
            } else if (label.charAt(0) == '*') {
                this.gui.playTone(10);
            } else if (label.charAt(0) == '#') {
                this.gui.playTone(11);
            }
            }
        }
