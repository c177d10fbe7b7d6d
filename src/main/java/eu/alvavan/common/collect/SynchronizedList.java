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

  /**
   * The array is sized before the lock is taken, so an add between sizing and copying makes the
   * loop index past the array end.
   */
  public T[] toArray(Class<T> elementClass) {
    final T[] array = (T[]) Array.newInstance(elementClass, items.size());
    // Holding the list's own monitor keeps other synchronized calls out while size and get are
    // read together.
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        array[i] = items.get(i);
      }
      return array;
    }
  }

}
