/*
 * Forwards each checked-state change of the compound button it is attached to straight to
 * toggleBluetooth on the call screen activity; it keeps no state of its own.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameBluetoothListener implements CompoundButton.OnCheckedChangeListener {
        final CallFrameGUIActivity activity;

        CallFrameBluetoothListener(CallFrameGUIActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            activity.toggleBluetooth(isChecked);
        }
    }
