/*
 * Relays each checked-state change of its compound button to the static setSoundAction helper of
 * the call screen activity, handing over both the owning activity and the new state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameSoundListener implements CompoundButton.OnCheckedChangeListener {
        CallFrameSoundListener(CallFrameGUIActivity activity) {
            this.activity = activity;
        }

        final CallFrameGUIActivity activity;
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallFrameGUIActivity.setSoundAction(this.activity, isChecked);
        }
    }
