/*
 * Exercises CollectionHelper, CounterMap and CountingCollection with small literal inputs. Each
 * assertion traces one rule: null handling, skipping duplicates, all-or-nothing casting, counting
 * up and down, and whether counts may go below zero.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CollectionsTest
{

    @Test
    public void collectionHelper()
    {
        assertEquals(Collections.emptyList(), CollectionHelper.emptyImmutableListIfNull(null));
        List<Object> to = new ArrayList<Object>(Arrays.asList("a"));
        // "a" is already there and the second "b" is skipped too, so only one "b" is appended.
        CollectionHelper.addAllNew(to, Arrays.asList("a", "b", "b"));
        assertEquals(Arrays.asList("a", "b"), to);
        assertTrue(CollectionHelper.sizeEquals(null, null));
        assertFalse(CollectionHelper.sizeEquals(null, to));
        assertFalse(CollectionHelper.addNotNull(to, null));
        List<String> result = new ArrayList<String>();
        try
        {
            // The Integer 1 fails the cast and the result list stays empty, so no element is added
            // when any element fails.
            CollectionHelper.cast(Arrays.asList("x", 1), result, String.class);
            fail();
        }
        catch (ClassCastException expected)
        {
            assertTrue(result.isEmpty());
        }
        assertEquals(Arrays.asList("x"), CollectionHelper.cast("x", String.class));
        // The size comes from size(). The iterator throws, so it must not be called.
        assertEquals(7, CollectionHelper.getSize(new SeekableIterable<Object>()
        {
            public int size()
            {
                return 7;
            }

            public Iterator<Object> iterator()
            {
                throw new UnsupportedOperationException();
            }
        }));
        // A plain Iterable has no size, so its two elements are counted.
        assertEquals(2, CollectionHelper.getSize((Iterable<Object>) () -> to.iterator()));
    }

    @Test
    public void counterMapCountsUpAndDown()
    {
        CounterMap counters = new CounterMap();
        assertEquals(0, counters.getAndIncrement("a"));
        // getAndIncrement returned 0 and left 1, so incrementAndGet goes to 2. The two decrements
        // below go from 2 to 1 and then from 1 to 0.
        assertEquals(2, counters.incrementAndGet("a"));
        assertEquals(2, counters.getAndDecrement("a"));
        assertEquals(0, counters.decrementAndGet("a"));
        assertEquals(0, counters.get("b"));
    }

    @Test
    public void countingCollectionWithAndWithoutNegativeCounts()
    {
        CountingCollection<String> counts = new CountingCollection<String>();
        counts.addAll(Arrays.asList("a", "a", "b"));
        assertEquals(2, counts.getCount("a"));
        // size counts distinct elements, two here, not the three that were added.
        assertEquals(2, counts.size());
        assertTrue(counts.remove("b"));
        assertFalse(counts.contains("b"));
        // By default, removing an absent element succeeds and leaves a count of -1.
        assertTrue(counts.remove("c"));
        assertEquals(-1, counts.getCount("c"));
        // With false, counts may not go below zero. After the copy "c" is not contained, removing
        // "c" fails, and adding -3 to the 2 of "a" drops "a" altogether.
        CountingCollection<String> copy = new CountingCollection<String>(false);
        copy.addAll(counts);
        assertEquals(2, copy.getCount("a"));
        assertFalse(copy.contains("c"));
        assertFalse(copy.remove("c"));
        assertTrue(copy.add("a", -3));
        assertFalse(copy.contains("a"));
    }
}
