/*
 * Keeps the values sorted and without duplicates in the first size slots of an array. Lookups and
 * inserts use binary search. Inserts shift the tail and double the array when it is full. The
 * optimized set operations build one merged array in a single pass over both sorted arrays and
 * then swap it in.
 */
package de.obvetec.util;

import java.util.Arrays;

/**
 * IntSet holding its values sorted in an int array. The set operations merge the sorted arrays.
 */
public class IntArraySet extends AbstractIntSet
{
    private int[] values;

    private int size = 0;

    public IntArraySet()
    {
        this(16);
    }

    public IntArraySet(int capacity)
    {
        // The capacity is at least 1, so the doubling in add never leaves the array at length 0.
        values = new int[Math.max(capacity, 1)];
    }

    public void add(int value)
    {
        int index = Arrays.binarySearch(values, 0, size, value);
        if (index < 0)
        {
            assertModifiable();
            // binarySearch answers -(insertion point) - 1 for a missing value. For {2, 5}, adding
            // 3 gives -2, so index 1.
            index = -index - 1;
            if (size == values.length)
            {
                values = Arrays.copyOf(values, size * 2);
            }
            // Shifts the tail one slot right to keep the order. For {2, 5} and index 1, the 5
            // moves to slot 2.
            System.arraycopy(values, index, values, index + 1, size - index);
            values[index] = value;
            size++;
        }
    }

    public boolean contains(int value)
    {
        return Arrays.binarySearch(values, 0, size, value) >= 0;
    }

    public int cardinality()
    {
        return size;
    }

    public int[] toArray()
    {
        return Arrays.copyOf(values, size);
    }

    @Override
    protected void optimizedOr(IntSet setB)
    {
        // Each operation picks which merge cases to keep. Or keeps all three cases. And keeps only
        // values in both sets. AndNot keeps only values in this set alone. Xor keeps values in one
        // set but not both. Each casts setB to IntArraySet.
        merge((IntArraySet) setB, true, true, true);
    }

    @Override
    protected void optimizedAnd(IntSet setB)
    {
        merge((IntArraySet) setB, false, true, false);
    }

    @Override
    protected void optimizedAndNot(IntSet setB)
    {
        merge((IntArraySet) setB, true, false, false);
    }

    @Override
    protected void optimizedXor(IntSet setB)
    {
        merge((IntArraySet) setB, true, false, true);
    }

    /**
     * Merges both sorted arrays into this set, keeping values found only here, in both, or only in
     * setB as the flags say.
     */
    private void merge(IntArraySet setB, boolean onlyA, boolean both, boolean onlyB)
    {
        assertModifiable();
        int[] b = setB.values;
        int sizeB = setB.size;
        // size + sizeB slots hold every possible result, and the minimum of 1 keeps later doubling
        // working.
        int[] result = new int[Math.max(size + sizeB, 1)];
        int count = 0;
        int i = 0;
        int j = 0;
        // Xor trace: {1, 3} with {3, 4} keeps 1, drops the shared 3 and keeps 4, giving {1, 4}.
        while ((i < size) || (j < sizeB))
        {
            if ((j == sizeB) || ((i < size) && (values[i] < b[j])))
            {
                if (onlyA)
                {
                    result[count++] = values[i];
                }
                i++;
            }
            else if ((i == size) || (b[j] < values[i]))
            {
                if (onlyB)
                {
                    result[count++] = b[j];
                }
                j++;
            }
            else
            {
                if (both)
                {
                    result[count++] = values[i];
                }
                i++;
                j++;
            }
        }
        values = result;
        size = count;
    }

    @Override
    boolean optimizedEquals(IntSet obj)
    {
        IntArraySet set = (IntArraySet) obj;
        for (int i = 0; i < size; i++)
        {
            // Compares slot by slot over this set's size.
            if (values[i] != set.values[i])
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object clone()
    {
        // The clone keeps this set's capacity, not only its size.
        IntArraySet clone = new IntArraySet(values.length);
        System.arraycopy(values, 0, clone.values, 0, size);
        clone.size = size;
        return clone;
    }

}
