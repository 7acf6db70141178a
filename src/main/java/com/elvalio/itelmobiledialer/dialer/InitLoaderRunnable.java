/*
 * Starts or reconnects loader 0 of the fragment, with no arguments and the fragment itself as the
 * loader callbacks; LoaderManager requires this to run on the main thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.loader.app.LoaderManager;

final class InitLoaderRunnable implements Runnable {
        InitLoaderRunnable(InviteFriendsActivity.InviteFriendsFragment fragment) {
            this.fragment = fragment;
        }

        final InviteFriendsActivity.InviteFriendsFragment fragment;

        @Override
        public final void run() {
            LoaderManager.getInstance(this.fragment).initLoader(0, null, this.fragment);
        }
    }
