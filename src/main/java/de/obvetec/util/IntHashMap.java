package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map with int keys. It may be shared between threads.
 */
public class IntHashMap<V>
{

    private final Map<Integer, V> map = new HashMap<Integer, V>();

    public synchronized V put(int key, V value)
    {
        return map.put(key, value);
    }

    public synchronized V get(int key)
    {
        return map.get(key);
    }

    public synchronized boolean isEmpty()
    {
        return map.isEmpty();
    }
}
