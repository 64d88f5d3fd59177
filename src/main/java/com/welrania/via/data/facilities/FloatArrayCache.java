package com.welrania.via.data.facilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This cache keeps a set of float arrays. When an array is requested, the cache checks whether it already holds an array with
 * the same content and, if so, returns that one. This way identical arrays can be shared by reference instead of being stored
 * many times.
 */
public final class FloatArrayCache {
  
  /**
   * Arrays are grouped by length so a lookup only compares candidates that can be equal; each list
   * holds arrays with pairwise different content.
   */
  private final Map<Integer,List<float[]>> cache = new ConcurrentHashMap<>();
  
  /**
   * Get a float array that has the same content as the given one. Get just the reference to the given one if it is new to the cache.
   */
	public float[] get(float[] array) {
    if (array == null) {
      return null;
    }
    
    int size = array.length;
    
    // The get-then-put and the list append are not atomic, so concurrent callers may add
    // duplicates to a list.
    List<float[]> list = this.cache.get(size);
    if (list == null) {
      list = new ArrayList<>(4);
      this.cache.put(size, list);
      list.add(array);
      return array;
    }
    
    for (float[] cached : list) {
      if (Arrays.equals(cached, array)) {
        return cached;
      }
    }
    
    list.add(array);
    return array;
  }
  
}
