package de.obvetec.util;

/**
 * A set of int values. The binary operations change this set and leave the argument as it is.
 */
public interface IntSet
{
    void add(int value);

    /**
     * Adds all values of the given set (union).
     */
    void add(IntSet intSet);

    /**
     * Keeps only the values that setB holds too (intersection).
     */
    void and(IntSet setB);

    /**
     * Adds all values of setB (union).
     */
    void or(IntSet setB);

    /**
     * Removes all values that setB holds (difference).
     */
    void andNot(IntSet setB);

    /**
     * Keeps the values that only one of both sets holds.
     */
    void xor(IntSet setB);

    int cardinality();

    /**
     * Same as cardinality().
     */
    int size();

    boolean contains(int value);

    /**
     * @return the values in ascending order
     */
    int[] toArray();

    /**
     * True when this set holds every value of set, also when set is empty.
     */
    boolean containsAll(IntSet set);

    /**
     * True when this set holds at least one value of set.
     */
    boolean containsAny(IntSet set);

    /**
     * @return an independent copy
     */
    Object clone();

}
