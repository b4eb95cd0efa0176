package de.obvetec.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link Collection} implementation that counts an object when it's added to
 * it.<br />
 * Thus, adding an object twice would count 2. Removing it would count 1; To
 * count 0 it needs to be removed for as many times as the positive count.
 * 
 * @param <E>
 *                The type of objects to store in the collection.
 */
public class CountingCollection<E> implements Collection<E>
{
    /**
     * Maps each element to its count. A key exists only while its count is nonzero, and is
     * negative only when that is allowed. size() counts keys, not the sum of counts.
     */
    private final Map<E, AtomicInteger> values = new HashMap<E, AtomicInteger>(8);

    /**
     * Specifies whether it's allowed to remove instances more often than they
     * exist.<br />
     * When <tt>true</tt> and removed more often, the number of instances will
     * be negative.
     */
    private final boolean negativeCountAllowed;

    /**
     * No-Argument Constructor.<br />
     * The instance allows removing objects more often than they are added.
     */
    public CountingCollection()
    {
        this.negativeCountAllowed = true;
    }

    /**
     * Constructor.<br />
     * 
     * @param negativeCountAllowed
     *                The instance allows removing objects more often than they
     *                are added?
     */
    public CountingCollection(boolean negativeCountAllowed)
    {
        this.negativeCountAllowed = negativeCountAllowed;
    }

    /**
     * Returns the number of elements <b>types</b> in this collection.<br />
     * A call to size does not return the total number of counts.<br />
     * 
     * @see java.util.Collection#size()
     */
    @Override
    public int size()
    {
        return values.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        return values.isEmpty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#contains(java.lang.Object)
     */
    @Override
    public boolean contains(Object o)
    {
        // True for any stored count, including a negative one.
        return values.containsKey(o);
    }

    /**
     * Returns the number of counts of the given object in this collection.
     * 
     * @param e
     *                The object to query.
     * @return the count of the object if it is contained, 0 otherwise.
     */
    public int getCount(E e)
    {
        AtomicInteger count = values.get(e);
        return (count == null) ? 0 : count.get();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#iterator()
     */
    @Override
    public Iterator<E> iterator()
    {
        // Yields each distinct element once, whatever its count. Removing through this iterator
        // drops the element's whole count.
        return values.keySet().iterator();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray()
     */
    @Override
    public Object[] toArray()
    {
        return values.keySet().toArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#toArray(T[])
     */
    @Override
    public <T> T[] toArray(T[] a)
    {
        return values.keySet().toArray(a);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#add(java.lang.Object)
     */
    @Override
    public boolean add(E o)
    {
        return add(o, 1);
    }

    /**
     * Add an object to this collection for the given number of times.<br />
     * In case of a negative value, instances of the object will be removed.
     * 
     * @param e
     *                The object to add.
     * @param amount
     *                The number of instances to add.
     * @return <tt>true</tt> for success, <tt>false</tt> if the amount can not
     *         be applied.
     * 
     * @see CountingCollection#CountingCollection(boolean)
     */
    public boolean add(E e, int amount)
    {
        boolean result = false;
        // An amount of 0 changes nothing and returns false.
        if (amount != 0)
        {
            AtomicInteger currentCount = values.get(e);
            if (currentCount == null)
            {
                // A new element with a negative amount is rejected when negative counts are not
                // allowed.
                if ((amount <= 0) && !negativeCountAllowed)
                {
                    return result;
                }

                currentCount = new AtomicInteger(amount);
                values.put(e, currentCount);
            }
            else
            {
                // An element with count 2 given amount -2 reaches 0 and is removed. With negatives
                // allowed, count 1 given amount -3 is kept at -2.
                int newCount = currentCount.addAndGet(amount);
                if ((newCount == 0) || ((newCount < 0) && !negativeCountAllowed))
                {
                    values.remove(e);
                }
            }
            result = true;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#remove(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object o)
    {
        // With negative counts allowed, removing an element never added stores it at -1, so
        // contains() then returns true.
        return add((E) o, -1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    @Override
    public boolean containsAll(Collection<?> c)
    {
        for (Object o : c)
        {
            if (!contains(o))
            {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(Collection<? extends E> c)
    {
        boolean changed = false;
        if (c instanceof CountingCollection)
        {
            // Counts are carried over, so adding a collection that holds "a" three times raises
            // "a" by 3, not by 1.
            for (Map.Entry<E, AtomicInteger> entry : ((CountingCollection<E>) c).values.entrySet())
            {
                changed |= add(entry.getKey(), entry.getValue().get());
            }
        }
        else
        {
            for (E e : c)
            {
                changed |= add(e);
            }
        }

        return changed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean removeAll(Collection<?> c)
    {
        boolean changed = false;
        if (c instanceof CountingCollection)
        {
            // A copy, since removing the collection itself empties the map that is walked.
            for (Map.Entry<E, AtomicInteger> entry : new HashMap<E, AtomicInteger>(((CountingCollection<E>) c).values).entrySet())
            {
                // The other collection's counts are subtracted in full, each as a single add with
                // the negated amount.
                changed |= add(entry.getKey(), -entry.getValue().get());
            }
        }
        else
        {
            for (Object o : c)
            {
                changed |= remove(o);
            }
        }

        return changed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    @Override
    public boolean retainAll(Collection<?> c)
    {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Collection#clear()
     */
    @Override
    public void clear()
    {
        values.clear();
    }

}
