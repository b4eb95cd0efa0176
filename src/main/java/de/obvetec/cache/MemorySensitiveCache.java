/*
 * Keeps map values behind soft references so the garbage collector can drop them under memory
 * pressure, and removes cleared entries when they are read or checked. With
 * keepFrequentlyUsedElements set, each value sits in a CacheEntry registered with one static
 * ReferenceQueue that every such cache shares. A single daemon ReferenceCleaner thread removes
 * cleared entries from whichever cache owns them. In that mode every eighth get of an entry
 * recomputes its accesses per minute and compares it with the mean over counted entries; entries
 * above the mean gain a strong reference that keeps the value from being collected. The cache's
 * methods that read or change the map are synchronized on the instance, the same monitor the
 * cleaner thread takes.
 */
package de.obvetec.cache;

import de.obvetec.util.ErrorLogger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An special cache implementation that uses {@link java.lang.ref.SoftReference SoftReferences}
 * to store all elements and monitors memory usage of the specialized elements.<br>
 * This Map implementation cannot store null values.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class MemorySensitiveCache<K, V> implements Map<K, V> {

    private static final ErrorLogger logger = ErrorLogger.getLogger(MemorySensitiveCache.class);
    /**
     * Created lazily by getReferenceQueue and shared by every cache built with
     * keepFrequentlyUsedElements; it is raw-typed because one queue serves caches of any value
     * type.
     */
    private static ReferenceQueue singleQueueInstance = null;
    /**
     * The one thread draining singleQueueInstance; it is started once and never replaced.
     */
    private static ReferenceCleaner singleCleanerThread = null;

    /*
     * the accessModulo must be a power of two
     */
    private static int ACCESS_MODULO = 8;
    /**
     * Equals ACCESS_MODULO - 1, so accessCount & mask is zero exactly on multiples of eight:
     * accesses 8, 16 and 24 trigger a recalculation, while 9 to 15 do not.
     */
    private static int ACCESS_MODULO_MASK = 7;

    /**
     * Number of entries that have reached ACCESS_MODULO accesses and so contribute a frequency to
     * averageAccessSum; only those enter the mean.
     */
    private int averageCount;

    /**
     * Holds plain SoftReferences, or CacheEntry objects when keepFrequentlyUsedElements is set;
     * the casts elsewhere rely on that.
     */
    protected Map<K, SoftReference<V>> map = null;
    private boolean keepFrequentlyUsedElements = false;
    /**
     * Sum of accessFrequency, in accesses per minute, over the entries counted in averageCount.
     */
    private double averageAccessSum = 0;
    /**
     * Any value of -1 or less means no limit; 0 means put never stores a new key.
     */
    private int maxElements = -1;
    private String cacheName = null;

    /**
     * Null unless keepFrequentlyUsedElements is set, since plain SoftReferences are created
     * without a queue.
     */
    private ReferenceQueue<V> queue;

    /**
     * Default constructor.
     */
    public MemorySensitiveCache() {
        this.map = new HashMap<K, SoftReference<V>>();
    }

    /**
     * Constructor with custom Map that uses {@link java.lang.ref.SoftReference SoftReferences}
     * as values.
     *
     * @param map the map
     */
    public MemorySensitiveCache(Map<K, SoftReference<V>> map) {
        // The supplied map is used directly as the backing store, and tracking stays off with this
        // constructor.
        this.map = map;
    }

    /**
     * Constructor with the ability to keep frequently accessed elements in memory.<br>
     *
     * @param keepFrequentlyUsedElements <code>true</code> if frequently accessed elements should
     *            be kept in memory, <code>false</code> otherwise
     */
    public MemorySensitiveCache(boolean keepFrequentlyUsedElements) {
        this();
        this.keepFrequentlyUsedElements = keepFrequentlyUsedElements;
        if (keepFrequentlyUsedElements) {
            // Only tracking caches start the shared queue and the cleaner thread.
            this.queue = getReferenceQueue();
        }
    }

    /**
     * Constructor with the ability to keep frequently accessed elements in memory and a name for
     * logging.<br>
     *
     * @param keepFrequentlyUsedElements <code>true</code> if frequently accessed elements should
     *            be kept in memory, <code>false</code> otherwise
     * @param cacheName the name for the cache
     */
    public MemorySensitiveCache(boolean keepFrequentlyUsedElements, String cacheName) {
        this(keepFrequentlyUsedElements);
        this.cacheName = cacheName;
    }

    /**
     * Constructor that sets the maxElemets for the cache. Elements will not be put into the cache
     * if maxElements is reached.
     *
     * @param maxElements the maximum number of elements
     * @param keepFrequentlyUsedElements <code>true</code> if frequently accessed elements should
     *            be kept in memory, <code>false</code> otherwise
     */
    public MemorySensitiveCache(int maxElements, boolean keepFrequentlyUsedElements) {
        this(keepFrequentlyUsedElements);
        this.maxElements = maxElements;
    }

    /**
     * Synchronized on the class, so concurrent first constructions create exactly one queue and
     * one thread; later calls return the same queue.
     */
    private static synchronized <T> ReferenceQueue<T> getReferenceQueue() {
        if (singleQueueInstance == null) {
            singleQueueInstance = new ReferenceQueue<T>();
            singleCleanerThread = new ReferenceCleaner(singleQueueInstance);
            singleCleanerThread.start();
        }
        return singleQueueInstance;
    }

    @Override
    public String toString() {
        // Reads map.size() directly, so unlike size() this never sweeps cleared entries; the
        // cleaner thread prints caches through this.
        return this.cacheName != null ? this.cacheName + " (" + this.map.size() + " elements)" : super.toString() + " (" + this.map.size() + " elements)";
    }

    /*------------------------------------------------------------------------*
     * implementation of Map methods
     *------------------------------------------------------------------------*/

    public synchronized V get(Object key) {
        SoftReference<V> soft = this.map.get(key);
        // Access counting is enabled only in tracking mode, where every stored reference is a
        // CacheEntry and the cast in checkAndGetValue holds.
        return checkAndGetValue(key, soft, this.keepFrequentlyUsedElements);
    }

    private V checkAndGetValue(Object key, SoftReference<V> soft, boolean incAccessCount) {
        V value;
        if (soft != null) {
            value = soft.get();
            if (value == null) {
                // A cleared referent is removed at once, which also takes its frequency out of the
                // average.
                doRemove(key);
            } else if(incAccessCount) {
                incrementAccessCount((CacheEntry) soft, key);
            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * Recomputes the entry's frequency only on every eighth access. Example: the 8th get two
     * minutes after creation gives 8 / 2.0 = 4 accesses per minute. As the cache's only counted
     * entry it adds 4 to averageAccessSum and the mean becomes 4, so the entry is not pinned
     * because 4 is not above 4.
     */
    private void incrementAccessCount(CacheEntry cacheEntry, Object key) {
        cacheEntry.accessCount++;
        if ((cacheEntry.accessCount & ACCESS_MODULO_MASK) == 0) {
            double oldAverage = cacheEntry.accessFrequency;
            // Equality holds only at the first recalculation, so each entry joins averageCount
            // once.
            if (cacheEntry.accessCount == ACCESS_MODULO) {
                this.averageCount++;
            }
            // At least one millisecond is counted, so an access in the millisecond of creation
            // keeps the frequency finite.
            double cachedMinutes = (double) Math.max(1, System.currentTimeMillis() - cacheEntry.createTime) / 60000;
            cacheEntry.accessFrequency = cacheEntry.accessCount / cachedMinutes;
            if (logger.isDebugEnabled()) {
                logger.debug("accessAverage for " + key.toString() + " = " + cacheEntry.accessFrequency);
            }
            // Swaps the entry's previous contribution for the new one, keeping the sum equal to
            // the current frequencies of the counted entries.
            this.averageAccessSum += (cacheEntry.accessFrequency - oldAverage);
            double averageAccessFrequency = this.averageAccessSum / this.averageCount;
            if (logger.isDebugEnabled()) {
                logger.debug("accessAverage for total cache: " + (int) averageAccessSum + " / minute (" + this.averageCount + " elements; average per element: " + (int) averageAccessFrequency + ")");
            }
            adjustFixedReference(cacheEntry, averageAccessFrequency);
        }
    }

    /**
     * A frequency strictly above the mean pins the value with a strong reference, so the collector
     * cannot clear the soft reference; at or below the mean the pin is dropped.
     */
    private void adjustFixedReference(CacheEntry cacheEntry, double averageAccessFrequency) {
        if (cacheEntry.accessFrequency > averageAccessFrequency) {
            // Callers reach this only while the referent is strongly held, either just read in
            // checkAndGetValue or already pinned, so get() yields the value here.
            cacheEntry.fixedReference = (V) cacheEntry.get();
            if (logger.isDebugEnabled()) {
                logger.debug("created fixedReference for key " + cacheEntry.entryKey);
            }
        } else {
            cacheEntry.fixedReference = null;
            if (logger.isDebugEnabled()) {
                logger.debug("removed fixedReference for key " + cacheEntry.entryKey);
            }
        }
    }

    /**
     * Run by the cleaner after collections shift the average. Only pinned entries are
     * re-evaluated; unpinned ones wait for their next eighth access.
     */
    private synchronized void adjustAllFixedReferences() {
        if (this.keepFrequentlyUsedElements) {
            double averageAccessFrequency = this.averageAccessSum / this.averageCount;
            for (Entry<K, SoftReference<V>> entry : this.map.entrySet()) {
                CacheEntry cacheEntry = (CacheEntry) entry.getValue();
                if (cacheEntry.fixedReference != null) {
                    adjustFixedReference(cacheEntry, averageAccessFrequency);
                }
            }
        }
    }

    public synchronized V put(K key, V value) {
        V oldValue = null;
        logAdd(key, value);
        SoftReference<V> old = this.map.get(key);
        // A replaced key is always stored. A new key is stored only without a limit or while
        // size() is below maxElements, and size() sweeps cleared entries outside tracking mode.
        // Otherwise the value is dropped and null returned.
        if (old != null || this.maxElements <= -1 || this.size() < this.maxElements) {
            SoftReference<V> soft;
            if (this.keepFrequentlyUsedElements) {
                // A new CacheEntry starts at zero accesses and is registered with the shared
                // queue.
                soft = new CacheEntry<K, V>(value, queue, this, key);
            } else {
                soft = new SoftReference<V>(value);
            }
            this.map.put(key, soft);
            if (old != null) {
                // The old entry's counted frequency leaves the average, since its statistics are
                // not carried over.
                reduceAverage(old);
                // Null when the old value had already been collected.
                oldValue = old.get();
            }
        }
        return oldValue;
    }

    public synchronized void clear() {
        this.map.clear();
        // Stale entries still queued afterwards no longer match the map, so the cleaner leaves the
        // reset counters alone.
        if (this.keepFrequentlyUsedElements) {
            this.averageAccessSum = 0;
            this.averageCount = 0;
        }
    }

    public synchronized boolean containsKey(Object key) {
        if (this.map.containsKey(key)) {
            SoftReference<V> sf = this.map.get(key);
            if (sf.get() != null) {
                return true;
            } else {
                // Drops the stale key so later checks and size() no longer see it.
                doRemove(key);
            }
        }
        return false;
    }

    /**
     * Skips cleared values but, unlike containsKey, leaves their keys in the map.
     */
    public synchronized boolean containsValue(Object value) {
        for (Entry<K, SoftReference<V>> entry : this.map.entrySet()) {
            V realVal = entry.getValue().get();
            if (realVal != null && realVal.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isEmpty() {
        // Goes through size(), so outside tracking mode this also sweeps cleared entries.
        return size() == 0;
    }

    public synchronized V remove(Object key) {
        SoftReference<V> remo = doRemove(key);
        // May return null for a key that existed if its value was already collected.
        return remo != null ? remo.get() : null;
    }

    /**
     * Logs and adjusts the average even when the key was absent; reduceAverage ignores a null
     * result.
     */
    private synchronized SoftReference<V> doRemove(Object key) {
        SoftReference<V> removed = this.map.remove(key);
        logRemove(key);
        reduceAverage(removed);
        return removed;
    }

    private void reduceAverage(Object removed) {
        // Only entries that reached ACCESS_MODULO accesses were ever added to averageAccessSum, so
        // only those are subtracted.
        if (this.keepFrequentlyUsedElements && removed != null && ((CacheEntry) removed).accessCount >= ACCESS_MODULO) {
            this.averageAccessSum -= ((CacheEntry) removed).accessFrequency;
            this.averageCount--;
            if (this.averageCount < 0) {
                logger.fatal("wrong calculation of averageCount");
            }
        }
    }

    public synchronized int size() {
        // In tracking mode the cleaner thread removes cleared entries, so the linear sweep is
        // skipped and the count can include entries cleared but not yet dequeued.
        if (!this.keepFrequentlyUsedElements) {
            checkContent();
        }
        return this.map.size();
    }

    protected synchronized void checkContent() {
        // Keys are collected first and removed afterwards, because doRemove changes the map that
        // the loop iterates.
        List<K> keysToRemove = new ArrayList<K>();
        for (Entry<K, SoftReference<V>> entry : map.entrySet()) {
            V value = entry.getValue().get();
            if (value == null) {
                keysToRemove.add(entry.getKey());
            }
        }
        for (K key : keysToRemove) {
            doRemove(key);
        }
    }

    protected synchronized void logRemove(Object key) {
        if (logger.isDebugEnabled()) {
            logger.debug("Value of key [" + key + "] removed from " + this.cacheName);
        }
    }

    /**
     * Empty hook that subclasses may override; put calls it before the limit check, so it also
     * runs for values that are then dropped.
     */
    protected synchronized void logAdd(Object key, Object value) {
        //nothing to do here
    }

    /*------------------------------------------------------------------------*
     * key access
     *------------------------------------------------------------------------*/

    public synchronized Set<K> keySet() {
        // The backing map's key view, which may list keys whose values were collected; removals
        // through it bypass doRemove's logging and average bookkeeping.
        return this.map.keySet();
    }

    public synchronized Iterator<K> keyIterator() {
        return this.map.keySet().iterator();
    }

    /*------------------------------------------------------------------------*
     * remaining Map methods
     *------------------------------------------------------------------------*/

    public void putAll(Map<? extends K, ? extends V> m) {
        // Not synchronized itself: each put locks separately, so other threads may interleave
        // between entries and maxElements is checked per entry.
        for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized Collection<V> values() {
        ArrayList<V> values = new ArrayList<V>(this.map.size());
        // iterate over a copy, cleared entries are removed from the map meanwhile
        for (Entry<K, SoftReference<V>> referenceEntry : new ArrayList<Entry<K, SoftReference<V>>>(this.map.entrySet())) {
            // Passing false keeps the listing of values from counting as accesses; cleared entries
            // are removed through doRemove.
            V value = checkAndGetValue(referenceEntry.getKey(), referenceEntry.getValue(), false);
            if(value != null) {
                values.add(value);
            }
        }
        values.trimToSize();
        return values;
    }

    public Set<Entry<K, V>> entrySet() {
        // Entries are not exposed; callers use keySet, get or values instead.
        throw new UnsupportedOperationException();
    }

    /*------------------------------------------------------------------------*
     * helper classes
     *------------------------------------------------------------------------*/

    private static class ReferenceCleaner extends Thread {

        private final ReferenceQueue queue;

        public ReferenceCleaner(ReferenceQueue queue) {
            super();
            // A daemon thread, so its endless loop does not keep the JVM alive.
            this.setDaemon(true);
            this.queue = queue;
            // Keeps the counter suffix of the default name, so "Thread-3" becomes "MSC-RC-3"; a
            // name without a dash gives "MSC-RC".
            String oldName = this.getName();
            int pos = oldName.lastIndexOf("-");
            String number = "";
            if (pos > -1) {
                number = "-" + oldName.substring(pos + 1);
            }
            this.setName("MSC-RC" + number);
        }

        public void run() {
            logger.info("start ReferenceCleaner thread");
            while (true) {
                try {
                    // Blocks until the collector enqueues a cleared entry; the inner loop then
                    // drains the rest with non-blocking poll until it returns null.
                    Reference ref = queue.remove();
                    logger.info("new entries in ReferenceQueue");
                    // Collects each affected cache once, so its pinned entries are re-evaluated
                    // once per batch.
                    Set<MemorySensitiveCache> queuedCaches = new HashSet<MemorySensitiveCache>();
                    while (ref != null) {
                        if (ref instanceof CacheEntry) {
                            CacheEntry cacheEntry = (CacheEntry) ref;
                            Object key = cacheEntry.entryKey;
                            // A newer entry put under the key meanwhile stays.
                            synchronized (cacheEntry.containingMsc) {
                                // The identity check also skips entries already removed by get or
                                // containsKey, so their frequency is not subtracted twice.
                                if (cacheEntry.containingMsc.map.get(key) == cacheEntry) {
                                    cacheEntry.containingMsc.doRemove(key);
                                }
                            }
                            if (queuedCaches.add(cacheEntry.containingMsc)) {
                                logger.info("GC removed entries from " + cacheEntry.containingMsc);
                            }
                        }
                        ref = queue.poll();
                    }
                    for (MemorySensitiveCache msc : queuedCaches) {
                        // Runs after each per-entry lock has been released; the method takes the
                        // cache's monitor itself.
                        msc.adjustAllFixedReferences();
                        logger.info("adjusted fixed references for MSC: " + msc.toString());
                    }
                } catch (InterruptedException e) {
                    logger.info("MSC-Thread interrupted");
                    // Interruption is the only way out of the loop.
                    break;
                } catch (Throwable t) {
                    // Any other failure is logged and the thread keeps serving the queue.
                    logger.error(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * A soft reference carrying per-entry access statistics plus its owning cache and key, so the
     * cleaner thread can find and remove it without searching every cache.
     */
    private static class CacheEntry<K, V> extends SoftReference<V> {

        private int accessCount;
        private double accessFrequency = 0;
        /**
         * Strong reference to the referent while the entry is pinned; null otherwise.
         */
        private V fixedReference = null;
        /**
         * Start of the interval over which accessFrequency is measured.
         */
        private long createTime = System.currentTimeMillis();
        private final K entryKey;
        private final MemorySensitiveCache containingMsc;

        public CacheEntry(V referent, ReferenceQueue<V> queue, MemorySensitiveCache msc, K key) {
            // Registering with the queue makes the collector enqueue this entry once it clears the
            // referent.
            super(referent, queue);
            this.entryKey = key;
            this.containingMsc = msc;
        }

    }
}
