package de.obvetec.util;

import java.util.ArrayList;

/**
 * A list that holds each element once: adding an element it already contains changes nothing.
 */
public class UniqueArrayList<E> extends ArrayList<E>
{

    /**
     * @return false, and nothing added, when the list already contains the element
     */
    @Override
    public boolean add(E element)
    {
        return !contains(element) && super.add(element);
    }
}
