/*
 * Keeps many values per key. put creates a LinkedList the first time a key is seen, get returns
 * that stored list or null for an unknown key, and remove drops a key with all its values.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class MultiValueMap<K,V extends Comparable> {
  private final HashMap<K,List<V>> map = new HashMap<>();

  public List<V> get(final K key) {
    return map.get(key);
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  public void put(final K key, final V value) {

    List<V> list;

    if((list = map.get(key)) == null)
      map.put(key, list = new LinkedList<V>());

    list.add(value);
  }

  public void remove(final K key) {
    map.remove(key);
  }
}
