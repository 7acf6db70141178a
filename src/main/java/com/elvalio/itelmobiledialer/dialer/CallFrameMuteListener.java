/*
 * Relays each checked-state change of its compound button to the static setMuteAction helper of
 * the call screen activity, handing over both the owning activity and the new state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameMuteListener implements CompoundButton.OnCheckedChangeListener {
        final CallFrameGUIActivity activity;

        CallFrameMuteListener(CallFrameGUIActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            CallFrameGUIActivity.setMuteAction(this.activity, isChecked);
        }
    }
