package de.obvetec.cache;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders result ids by a column of the objects they stand for.
 */
public abstract class ColumnComparator {

    /**
     * Compares the objects of type typeId with the ids id1 and id2, like a Comparator.
     */
    public abstract int compare(int id1, int id2, int typeId);

    /**
     * Sorts ids in place; the sort is stable.
     */
    public static void sort(int[] ids, final ColumnComparator comparator, final int typeId) {
        Integer[] boxed = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) {
            boxed[i] = ids[i];
        }
        Arrays.sort(boxed, new Comparator<Integer>() {
            public int compare(Integer id1, Integer id2) {
                return comparator.compare(id1, id2, typeId);
            }
        });
        for (int i = 0; i < ids.length; i++) {
            ids[i] = boxed[i];
        }
    }
}
