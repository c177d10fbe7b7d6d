package eu.alvavan.common.collect;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SynchronizedList<T> {

  private final List<T> items = Collections.synchronizedList(new ArrayList<T>());

  public void add(T element) {
    items.add(element);
  }

  public T[] toArray(Class<T> elementClass) {
    // Holding the list's own monitor keeps other synchronized calls out while the array is sized
    // and filled.
    synchronized (items) {
      final T[] array = (T[]) Array.newInstance(elementClass, items.size());
      for (int i = 0; i < items.size(); i++) {
        array[i] = items.get(i);
      }
      return array;
    }
  }

}
