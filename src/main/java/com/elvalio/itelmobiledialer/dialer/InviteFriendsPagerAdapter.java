package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Pager adapter that always holds one page.
 */
final class InviteFriendsPagerAdapter extends androidx.fragment.app.y_2 {
        InviteFriendsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Every position gets a new InviteFriendsFragment.
         */
        @Override
        public final Fragment l(int position) {
            return new InviteFriendsActivity.InviteFriendsFragment();
        }

        @Override
        public final int c() {
            return 1;
        }
    }
