package de.obvetec.util.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates at most one instance per key (null included) and keeps it until clear(). Thread-safe;
 * a RuntimeException from createInstance reaches the caller and nothing is kept for the key.
 */
public abstract class UniqueInstanceCreatorMap<K, V>
{

    private final Map<K, V> instances;

    public UniqueInstanceCreatorMap(int capacity)
    {
        instances = new HashMap<K, V>(capacity);
    }

    protected abstract V createInstance(K key);

    public synchronized V getOrCreate(K key)
    {
        V instance = instances.get(key);
        if (instance == null)
        {
            instance = createInstance(key);
            instances.put(key, instance);
        }
        return instance;
    }

    public synchronized void clear()
    {
        instances.clear();
    }
}
