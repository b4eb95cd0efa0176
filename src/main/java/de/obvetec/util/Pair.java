/*
 * Holds two public final values of any type, with subclasses for a pair of strings and an int
 * range.
 */
package de.obvetec.util;

/**
 * Two values of any type.
 */
public class Pair<A, B>
{
    public final A first;

    public final B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst()
    {
        return first;
    }

    public B getSecond()
    {
        return second;
    }

    public static class Str extends Pair<String, String>
    {
        public Str(String first, String second)
        {
            super(first, second);
        }
    }

    /**
     * An int range, first the start and second the end.
     */
    public static class Int extends Pair<Integer, Integer>
    {
        public Int(int value)
        {
            // A range of one value, so its start equals its end and its spread is 0.
            this(value, value);
        }

        public Int(int start, int end)
        {
            super(start, end);
        }

        /**
         * second - first
         */
        public int getSpread()
        {
            // Both fields are unboxed before subtracting. Int(3, 7) gives 4.
            return second - first;
        }
    }

}
