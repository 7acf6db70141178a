/*
 * Handles taps on the history screen's select-all box, which has already toggled when onClick
 * runs. When checked, it replaces the selection with the number column of the first historyCount
 * cursor rows and rewinds the cursor; when unchecked, it empties the selection; both paths then
 * redraw the adapter so the row boxes follow.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;

final class SelectAllClickListener implements View.OnClickListener {
    final SMSHistoryFragmentActivity activity;

    SelectAllClickListener(SMSHistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.selectAllCheckBox.isChecked()) {
            this.activity.selectAllCheckBox.setChecked(true);
            this.activity.historyCursor.moveToFirst();
            this.activity.selectedNumbers.clear();
            for (int i = 0; i < this.activity.historyCount; i++) {
                this.activity.selectedNumbers.add(this.activity.historyCursor.getString(this.activity.historyCursor.getColumnIndex("number")));
                this.activity.historyCursor.moveToNext();
            }
            this.activity.historyCursor.moveToFirst();
        } else {
            this.activity.selectAllCheckBox.setChecked(false);
            this.activity.selectedNumbers.clear();
        }
        this.activity.historyAdapter.notifyDataSetChanged();
    }
}
