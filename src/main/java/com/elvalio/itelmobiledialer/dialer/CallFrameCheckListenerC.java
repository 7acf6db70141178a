package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Forwards the checked state to toggleBluetooth on the call screen.
 */
final class CallFrameCheckListenerC implements CompoundButton.OnCheckedChangeListener {
        final CallFrameGUIActivity activity;

        CallFrameCheckListenerC(CallFrameGUIActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            activity.toggleBluetooth(isChecked);
        }
    }
