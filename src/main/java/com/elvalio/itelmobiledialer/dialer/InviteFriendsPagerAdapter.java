/*
 * A pager adapter with exactly one page, which is always the invite-friends fragment.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

final class InviteFriendsPagerAdapter extends FragmentPagerAdapter {
        InviteFriendsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final Fragment getItem(int position) {
            // A new fragment is built here only when the fragment manager holds none for this
            // position; otherwise the cached fragment is reused.
            return new InviteFriendsActivity.InviteFriendsFragment();
        }

        @Override
        public final int getCount() {
            return 1;
        }
    }
