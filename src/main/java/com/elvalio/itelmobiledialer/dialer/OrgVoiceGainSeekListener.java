/*
 * Writes the seek bar position into the orgVoiceGain field of the shared SIP configuration and
 * recolours the bar to match. It reacts to every progress change, including changes not made by
 * the user.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class OrgVoiceGainSeekListener implements SeekBar.OnSeekBarChangeListener {
        OrgVoiceGainSeekListener(CallFrameGUIActivity activity) {
            this.activity = activity;
        }

        final CallFrameGUIActivity activity;

        @Override
        public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // gain levels start at 1, seek bar progress at 0
            int progress = i + 1;

            // A bar position of 4 is stored as gain 5.
            SIPProvider.getConfig().orgVoiceGain = progress;
            // The colour is reset first, and then green is applied for the new level.
            CallFrameGUIActivity.resetControlColor(activity, seekBar);
            CallFrameGUIActivity.setControlColorGreen(activity, seekBar, progress);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
