package de.obvetec.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectionHelper
{
    /**
     * Returns the given list, or an immutable empty list if it is null.
     */
    public static <T> List<T> emptyImmutableListIfNull(List<T> list)
    {
        return (list == null) ? Collections.<T> emptyList() : list;
    }

    /**
     * Append all distinct values of the add Collection to the destination
     * 
     * @param to
     *                The destination Collection
     * @param add
     *                The Collection containing the new values
     */
    @SuppressWarnings("unchecked")
    public static void addAllNew(Collection to, Collection add)
    {
        // Calls contains once per element, which is linear per call for lists. Duplicates within
        // add are also added only once, because the first copy makes contains true.
        for (Object obj : add)
        {
            if (!to.contains(obj))
            {
                to.add(obj);
            }
        }
    }

    /**
     * Compares the size of the given Collections.<br />
     * Two null objects are equal.
     * 
     * @param col1
     *                first Collection
     * @param col2
     *                second Collection
     * @return true if both collection sizes are equal
     */
    public static boolean sizeEquals(Collection col1, Collection col2)
    {
        // A null collection never equals a non-null one, even an empty one.
        boolean result = true;
        if (col1 == null)
        {
            if (col2 != null)
            {
                result = false; // nullcol1 != notnullcol2
            } // else col1 == null && col2 == null
        }
        else
        {
            if (col2 == null)
            {
                result = false; // notnullcol1 != nullcol2
            }
            else
            {
                if (col1.size() != col2.size())
                {
                    result = false;
                } // else size equals, result = true;
            }
        }
        return result;
    }

    /**
     * Casts the given object( typed as Object) to elements of type E and adds
     * them to the given result Collection. <br/>
     * If object is not a (typed) Collection, it will be added as single element.
     * 
     * @param o
     *                the object to be casted.
     * @param result
     *                the Collection receiving the casted element(s).
     * @param classN
     *                the concerned Class to cast the elements in it.
     */
    public static <E> void cast(Object o, Collection<E> result, Class<E> classN)
    {
        if (o instanceof Collection)
        {
            Collection source = (Collection) o;

            // Every element is checked before anything is added, so a bad element leaves result
            // unchanged.
            for (Object object : source)
            {
                check(classN, object);
            }

            result.addAll((Collection<E>) o);
        }
        else
        {
            check(classN, o);
            result.add((E) o);
        }
    }

    public static <E> Collection<E> cast(Object o, Class<E> classN)
    {
        Collection<E> collection;

        if (o instanceof Collection)
        {
            Collection source = (Collection) o;

            for (Object object : source)
            {
                check(classN, object);
            }

            // Returns the argument itself, not a copy, so later changes are shared.
            collection = (Collection<E>) o;
        }
        else
        {
            check(classN, o);
            // A single object is wrapped in a fixed-size list whose add and remove throw. A null
            // object fails check(), because isInstance(null) is false.
            collection = Arrays.asList((E) o);
        }

        return collection;
    }

    private static <E> void check(Class<E> classN, Object object)
    {
        if (!classN.isInstance(object))
        {
            throw new ClassCastException("Illegal object class for Collection for type " + classN.getName());
        }
    }

    /**
     * Adds a value to the given collection only if the value is not null.
     * 
     * @param collection
     *                a collection
     * @param value
     *                a value that shall be added to the collection
     * @return true if the value has been added
     */
    public static <E> boolean addNotNull(Collection<E> collection, E value)
    {
        // A null value is never added. Otherwise this returns collection.add, which is false for a
        // duplicate in a Set.
        return (value != null) ? collection.add(value) : false;
    }

    /**
     * @param iterable
     *                An Iterable to query
     * @return the number of elements of an Iterable. For a Collection or
     *         SeekableIterable its size method is used, any other iterable is
     *         counted by iteration; null gives 0.
     */
    public static int getSize(Iterable iterable)
    {
        int size;

        if (iterable instanceof Collection)
        {
            size = ((Collection) iterable).size();
        }
        else if (iterable instanceof SeekableIterable)
        {
            size = ((SeekableIterable) iterable).size();
        }
        else
        {
            // Other iterables are counted by walking every element once.
            size = 0;
            if (iterable != null)
            {
                Iterator iterator = iterable.iterator();
                while (iterator.hasNext())
                {
                    size++;
                    iterator.next();
                }
            }
        }

        return size;
    }

}
