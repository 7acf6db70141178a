/*
 * Posted by onLoadFinished to the message list, so it runs later on the UI thread; it logs
 * selectionIndex, scrolls the list to that row and clears the list's focus.
 */
package com.elvalio.itelmobiledialer.sms;

import logging.Logger;

final class ScrollToSelectionRunnable implements Runnable {
    final ShowSMSDetailsActivity activity;

    ScrollToSelectionRunnable(ShowSMSDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Logger.debug(" %s", Integer.valueOf(this.activity.selectionIndex));
        this.activity.smsListView.setSelection(this.activity.selectionIndex);
        this.activity.smsListView.clearFocus();
    }
}
