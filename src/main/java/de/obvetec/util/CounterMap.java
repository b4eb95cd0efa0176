/*
 * Keeps named long counters that start at 0 and are created on first use by any method, including
 * get. The map lock covers only lookup and creation; each increment or decrement then runs
 * atomically on the returned AtomicLong.
 */
package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CounterMap
{
    private final Map<String, AtomicLong> name2counter = new HashMap<String, AtomicLong>();

    private AtomicLong getOrCreateCounter(String name)
    {
        synchronized (name2counter)
        {
            AtomicLong counter = name2counter.get(name);
            if (counter == null)
            {
                counter = new AtomicLong(0);
                name2counter.put(name, counter);
            }

            return counter;
        }
    }

    public long getAndIncrement(String name)
    {
        // On a new name this returns 0 and leaves the counter at 1.
        return getOrCreateCounter(name).getAndIncrement();
    }

    public long getAndDecrement(String name)
    {
        return getOrCreateCounter(name).getAndDecrement();
    }

    public long incrementAndGet(String name)
    {
        return getOrCreateCounter(name).incrementAndGet();
    }

    public long decrementAndGet(String name)
    {
        return getOrCreateCounter(name).decrementAndGet();
    }

    public long get(String name)
    {
        // Also registers an unknown name, returning 0 for it.
        return getOrCreateCounter(name).get();
    }
}
