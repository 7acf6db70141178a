/*
 * Keeps the history screen's selected numbers in step with each row's check box: unchecking a
 * listed number removes it and clears the select-all box, checking an unlisted one adds it, and
 * any other event changes nothing.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;
import android.widget.CompoundButton;

final class SMSItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SMSHistoryFragmentActivity.HistoryAdapter adapter;

    SMSItemCheckListener(SMSHistoryFragmentActivity.HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The row's holder is the tag of the check box's grandparent view, so the box must stay
        // exactly two levels below the tagged row view.
        SMSHistoryFragmentActivity.HistoryViewHolder tag = (SMSHistoryFragmentActivity.HistoryViewHolder) ((View) compoundButton.getParent().getParent()).getTag();
        if (this.adapter.activity.selectedNumbers.contains(tag.number) && !isChecked) {
            this.adapter.activity.selectedNumbers.remove(tag.number);
            if (this.adapter.activity.selectAllCheckBox.isChecked()) {
                this.adapter.activity.selectAllCheckBox.setChecked(false);
            }
        } else if (!this.adapter.activity.selectedNumbers.contains(tag.number) && isChecked) {
            this.adapter.activity.selectedNumbers.add(tag.number);
        }
    }
}
