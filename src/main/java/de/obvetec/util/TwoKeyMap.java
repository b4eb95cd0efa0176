package de.obvetec.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A map whose values are found by a pair of keys. Null keys and null values are allowed; a pair
 * stored with a null value differs from an absent pair (see containsKeyPair).
 */
public class TwoKeyMap<K1, K2, V>
{

    private final Map<Map.Entry<K1, K2>, V> map = new HashMap<Map.Entry<K1, K2>, V>();

    public V get(K1 key1, K2 key2)
    {
        return map.get(new AbstractMap.SimpleImmutableEntry<K1, K2>(key1, key2));
    }

    public V put(K1 key1, K2 key2, V value)
    {
        return map.put(new AbstractMap.SimpleImmutableEntry<K1, K2>(key1, key2), value);
    }

    public boolean containsKeyPair(K1 key1, K2 key2)
    {
        return map.containsKey(new AbstractMap.SimpleImmutableEntry<K1, K2>(key1, key2));
    }
}
