/*
 * Checks the set operations, equality and containment of IntSet through IntArraySet, and that a
 * clone is independent of its source. Sets print their values sorted in parentheses, whatever
 * order they were added in.
 */
package de.obvetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbstractIntSetTest
{
    private static IntArraySet set(int... values)
    {
        IntArraySet set = new IntArraySet(1);
        for (int value : values)
        {
            set.add(value);
        }
        return set;
    }

    @Test
    public void setOperationsMergeBothSets()
    {
        // Each operation changes the set it is called on. or keeps values in either set, and keeps
        // values in both, andNot keeps values only in the first, and xor keeps values in exactly
        // one.
        IntArraySet or = set(3, 1, 2);
        or.or(set(2, 3, 5));
        assertEquals("(1, 2, 3, 5)", or.toString());

        IntArraySet and = set(1, 2, 3);
        and.and(set(2, 3, 5));
        assertEquals("(2, 3)", and.toString());

        IntArraySet andNot = set(1, 2, 3);
        andNot.andNot(set(2, 3, 5));
        assertEquals("(1)", andNot.toString());

        IntArraySet xor = set(1, 2, 3);
        xor.xor(set(2, 3, 5));
        assertEquals("(1, 5)", xor.toString());
    }

    @Test
    public void equalsAndContainsAllCompareValues()
    {
        // A duplicate is stored once, and insertion order does not affect equality.
        assertEquals(set(5, 3, 2, 1, 2), set(1, 2, 3, 5));
        assertNotEquals(set(1, 2, 3), set(2, 3, 5));
        assertTrue(set(1, 2, 3).containsAll(set(3, 1)));
        assertFalse(set(1, 2, 3).containsAll(set(2, 3, 5)));
        // The empty set is contained in any set but shares no value with it, so containsAll is
        // true and containsAny is false.
        assertTrue(set(1, 2, 3).containsAll(set()));
        assertFalse(set(1, 2, 3).containsAny(set()));
    }

    @Test
    public void cloneIsIndependentOfItsSource()
    {
        IntArraySet source = set(1, 2, 3);
        IntSet clone = (IntSet) source.clone();
        // Changing the clone leaves the source at (1, 2, 3).
        clone.and(set(2, 3, 5));
        clone.add(7);
        assertEquals("(1, 2, 3)", source.toString());
        assertEquals("(2, 3, 7)", clone.toString());
    }

}
