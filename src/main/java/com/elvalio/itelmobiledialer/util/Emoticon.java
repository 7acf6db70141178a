package com.elvalio.itelmobiledialer.util;

/** An entry of the emoticon pad: its drawable, its id in EmoticonParser.emoticonsById and its text. */
public final class Emoticon {
    public final int iconResId;
    public final int index;
    public final String shortcut;

    public Emoticon(int iconResId, int index, String shortcut) {
        this.iconResId = iconResId;
        this.index = index;
        this.shortcut = shortcut;
    }
}
