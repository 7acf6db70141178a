/*
 * Runnable that NumberView posts on touch-down; when it runs, it marks the press as long and
 * triggers the view's long-click handling.
 */
package com.elvalio.itelmobiledialer.customview;

import logging.Logger;

public final class NumberViewLongPressTask implements Runnable {
    public final NumberView view;

    public NumberViewLongPressTask(NumberView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.longPressed = true;
        view.performLongClick();
        Logger.log("CustomEvent: LongClick");
    }
}
