/*
 * Checks MemorySensitiveCache for a bounded size, its name in toString, a finite running access
 * average, and a new value put under a key whose reference was enqueued. Also checks paging and
 * ordering of ResultVector.IdVector. Two tests reach into the cache: one reads the private
 * averageAccessSum field by reflection, and one enqueues the reference held in the package-visible
 * map.
 */
package de.obvetec.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CacheTest {

	@Test
	public void aBoundedCacheKeepsItsFirstElements() {
		MemorySensitiveCache<String, String> cache = new MemorySensitiveCache<String, String>(2, false);
		cache.put("a", "A");
		cache.put("b", "B");
		// With two entries the cache is full, so a put of a new key returns null and stores
		// nothing; the size stays 2 and c is not found.
		assertNull(cache.put("c", "C"));
		assertEquals(2, cache.size());
		assertNull(cache.get("c"));
		// Replacing an existing key is allowed while full and returns the old value.
		assertEquals("A", cache.put("a", "A2"));
		assertEquals("A2", cache.remove("a"));
		// Removing a made room, so c is now stored.
		cache.put("c", "C");
		assertEquals("C", cache.get("c"));
		assertEquals(2, cache.size());
	}

	@Test
	public void keepsFrequentlyUsedElementsUnderItsName() throws InterruptedException {
		MemorySensitiveCache<Integer, String> cache = new MemorySensitiveCache<Integer, String>(true, "numbers");
		cache.put(1, "one");
		cache.put(2, "two");
		Thread.sleep(5);
		for( int i = 0; i < 16; i++ ) {
			assertEquals("one", cache.get(1));
		}
		assertEquals("two", cache.remove(2));
		// toString gives the name and the element count, 1 after key 2 was removed.
		assertEquals("numbers (1 elements)", cache.toString());
	}

	@Test
	public void accessesInThePutsMillisecondKeepTheAverageFinite() throws Exception {
		MemorySensitiveCache<Integer, String> cache = new MemorySensitiveCache<Integer, String>(true);
		// Each key is read eight times right after its put, which the test name places in the
		// put's millisecond; the reflected sum must stay neither infinite nor NaN.
		for( int key = 0; key < 20; key++ ) {
			cache.put(key, "v");
			for( int i = 0; i < 8; i++ ) {
				cache.get(key);
			}
		}
		Field sum = MemorySensitiveCache.class.getDeclaredField("averageAccessSum");
		sum.setAccessible(true);
		assertTrue(Double.isFinite(sum.getDouble(cache)));
	}

	@Test
	public void theCleanerLeavesANewValueUnderACollectedKey() throws InterruptedException {
		MemorySensitiveCache<String, String> cache = new MemorySensitiveCache<String, String>(true);
		cache.put("a", "old");
		// Holding the cache's monitor keeps the cleaner out while the old reference is enqueued
		// and a new value is put under the same key; once the lock is released, the cleaner must
		// not remove the new value.
		synchronized( cache ) {
			// as the collector does; the cleaner waits for the cache meanwhile
			cache.map.get("a").enqueue();
			assertNull(cache.get("a"));
			cache.put("a", "new");
		}
		// Gives the cleaner time to handle the queued reference before the check.
		Thread.sleep(200);
		assertEquals("new", cache.get("a"));
	}

	private static List<Integer> list(ResultVector.ResultIterator<Integer> iterator) {
		List<Integer> ids = new ArrayList<Integer>();
		while( iterator.hasNext() ) {
			ids.add(iterator.next());
		}
		return ids;
	}

	@Test
	public void anIdVectorPagesAndOrders() {
		ResultVector.IdVector vector = new ResultVector.IdVector(new int[] { 5, 3, 9, 1 });
		// iterator(start, count): from index 1 it gives two ids, 3 and 9; from 3 with five asked
		// only 1 remains; a start of 6, past the four ids, gives none.
		assertEquals("[3, 9]", list(vector.iterator(1, 2)).toString());
		assertEquals("[1]", list(vector.iterator(3, 5)).toString());
		assertEquals("[]", list(vector.iterator(6, 2)).toString());
		// orderBy passes the type set here to every compare, and id2 - id1 sorts descending.
		vector.setOneAndOnlyType(7);
		vector.orderBy(new ColumnComparator() {
			public int compare(int id1, int id2, int typeId) {
				assertEquals(7, typeId);
				return id2 - id1;
			}
		});
		assertEquals("[9, 5, 3, 1]", list(vector.iterator()).toString());
	}
}
