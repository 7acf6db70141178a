/*
 * Touch listener for an alphabetical index strip that scrolls an IndexFragment's list to the
 * section under the finger. The positions map keys Y offsets to section numbers; the section found
 * is turned into a letter, the letter is looked up in the fragment's indexMap, and the list is
 * moved to that row.
 */
package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

final class IndexScrollTouchListener implements View.OnTouchListener {
    final IndexFragment owner;
    final int height;
    final TreeMap positions;

    IndexScrollTouchListener(IndexFragment indexFragment, int height, TreeMap positions) {
        this.owner = indexFragment;
        this.height = height;
        this.positions = positions;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        double touchPosition = event.getY();
        // Touches above the strip or below its height are ignored, though the event is still
        // consumed.
        if ((touchPosition > 0) && (touchPosition <= height)) {
            TreeMap positionMap = positions;
            Double key = touchPosition;
            Integer section = IndexFragment.ZERO;
            // floorEntry picks the largest key at or below the touch Y; when that entry's value is
            // null, lowerEntry steps back to the next smaller key.
            Map.Entry ceilingEntry = positionMap.floorEntry(key);
            if (ceilingEntry != null && ceilingEntry.getValue() == null) {
                ceilingEntry = positionMap.lowerEntry(key);
            }
            section = (Integer) (ceilingEntry == null ? null : ceilingEntry.getValue());
            if (section != null) {
                // Acting only when the section changes avoids calling setSelection again on every
                // move event of a drag.
                if (section != owner.scrollPosition) {
                    owner.scrollPosition = section;
                    // Section 0 maps to "A" and 25 to "Z"; 26 gives "[", which stands for the "#"
                    // entry.
                    String letter = Character.toString((char) ('A' + section));
                    if (letter.equals("[")) {
                        letter = "#";
                    }
                    Integer index = owner.indexMap.get(letter);
                    if (index != null) {
                        owner.listView.setSelection(index);
                    }
                }
            }
        }
        // Returning true consumes every event so the strip keeps receiving the rest of the
        // gesture.
        return true;
    }
}
