package de.obvetec.util;

/**
 * An Iterable that knows its number of elements without iterating.
 */
public interface SeekableIterable<E> extends Iterable<E>
{
    int size();
}
