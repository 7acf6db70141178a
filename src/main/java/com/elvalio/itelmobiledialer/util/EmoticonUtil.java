/*
 * Appends an Emoticon of the given drawable, type and keyword to the list, then returns value
 * unchanged for use as a map key.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;

public final class EmoticonUtil {
  public static Integer addEmoticon(final int resId, final int type, final String keyword, final ArrayList<Emoticon> list, final int value) {
    list.add(new Emoticon(resId, type, keyword));
    return value;
  }
}
