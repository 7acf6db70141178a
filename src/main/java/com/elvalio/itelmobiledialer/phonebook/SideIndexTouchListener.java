/*
 * Drives the side index of ContactsFragment. Each touch stores its coordinates in the fragment's
 * static offset fields, shows the pressed background while down or moving, and then asks the
 * fragment to update the selection. Releasing hides the scroll text and restores the normal
 * background.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * On touch listener to respond to events on the sideIndex bar.
 */
final class SideIndexTouchListener implements View.OnTouchListener {

    final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        // These static fields are shared by every ContactsFragment and are written before
        // updateSideIndexSelection, which runs for every action.
        ContactsFragment.sideIndexOffsetX = event.getX();
        ContactsFragment.sideIndexOffsetY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);
        }
        fragment.updateSideIndexSelection();

        if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.scrollText.setVisibility(View.INVISIBLE);

            fragment.sideIndex
                    .setBackgroundResource(R.drawable.phonebook_sideindex_normal);
        }
        // Whether the event counts as consumed is decided by the fragment's gesture detector.
        return fragment.gestureDetector.onTouchEvent(event);
    }
}
