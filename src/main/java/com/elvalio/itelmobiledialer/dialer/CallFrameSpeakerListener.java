/*
 * Passes each checked-state change of its compound button straight to setSpeakerState on the call
 * screen activity; it keeps no state of its own.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

final class CallFrameSpeakerListener implements CompoundButton.OnCheckedChangeListener {
        CallFrameSpeakerListener(CallFrameGUIActivity activity) {
            this.activity = activity;
        }

        final CallFrameGUIActivity activity;
        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            activity.setSpeakerState(isChecked);
        }
    }
