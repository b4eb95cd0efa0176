package de.obvetec.cache;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.IntSet;
import de.obvetec.util.Timer;

import java.util.Iterator;

/**
 *
 * Wrapper for result sets. The user can iterate over the result or access the ids
 * directly in the result ids. The user can iterate over the result several times with
 * different start and length values.
 *
 */
public abstract class ResultVector<T, I extends ResultVector.ResultIterator<T>> implements Iterable<T> {

    //main logger
    private static final ErrorLogger logger = ErrorLogger.getLogger(ResultVector.class);

    protected int typeId = 0;
    protected int[] idArray;

    /**
     * Constructor
     *
     * @param resultIds the result ids
     */
    protected ResultVector(int[] resultIds) {
        // The array is kept without copying, so the caller and later sorting share it.
        this.idArray = resultIds;
    }

    /**
     * Constructor
     *
     * @param resultIds the result ids as <code>IntSet</code>
     */
    protected ResultVector(IntSet resultIds) {
        this(resultIds.toArray());
    }

    /**
     * The size of the result.
     *
     * @return the size
     */
    public int size() {
        return this.idArray.length;
    }

    /**
     * Sorts idArray in place using typeId, which affects all later iterators and getResultIds.
     * Sorts over one second are logged as warnings.
     */
    public void orderBy(ColumnComparator comparator) {
        long start = Timer.currentMillis();
        logger.debug("starting orderBy");
        ColumnComparator.sort(this.idArray, comparator, typeId);
        long runTime = Timer.currentMillis() - start;
        if(runTime > 1000) {
            logger.warn("end orderBy " + runTime + " ms");
        } else if(logger.isDebugEnabled()) {
            logger.debug("end orderBy " + runTime + " ms");
        }
    }

    public I iterator() {
        return iterator(0, this.idArray.length);
    }

    /**
     * Clamps to the ids available. Example: 10 ids, start 8, length 5 gives 2 ids; a start past
     * the end gives an empty iterator. The iterator gets a copy, so later sorting does not affect
     * it.
     */
    public I iterator(int start, int length) {
        int iteratorSize = Math.min(this.idArray.length - start, length);
        if(iteratorSize < 0) {
            iteratorSize = 0;
        }
        int[] subArray = new int[iteratorSize];
        if(iteratorSize > 0) {
            System.arraycopy(this.idArray, start, subArray, 0, iteratorSize);
        }
        return createIterator(subArray, start);
    }

    protected abstract I createIterator(int[] subArray, int start);

    public void setOneAndOnlyType(int typeID) {
        this.typeId = typeID;
    }

    public int getOneAndOnlyType() {
        return typeId;
    }

    /**
     * Returns a copy; changes to it do not reach this vector.
     */
    public int[] getResultIds() {
        int[] result = new int[this.idArray.length];
        System.arraycopy(this.idArray, 0, result, 0, this.idArray.length);
        return result;
    }

    public static class IdVector extends ResultVector<Integer, ResultIdIterator> {

        public IdVector(int[] resultIds) {
            super(resultIds);
        }

        public IdVector(IntSet resultIds) {
            super(resultIds);
        }

        protected ResultIdIterator createIterator(int[] subArray, int start) {
            return new ResultIdIterator(subArray, start);
        }
    }

    /**
     * 
     * This inner class is the iterator implementation used to iterate over {@link ResultVector ResultVectors}.
     *
     */
    public static abstract class ResultIterator<T> implements Iterator<T> {

        /**
         * Index into the iterator's sub-array, not into the full vector.
         */
        private int index = 0;
        private int[] idArray;
        private final int startPosition;

        protected ResultIterator(int[] iteratorArray, int start) {
            this.idArray = iteratorArray;
            this.startPosition = start;
        }

        /**
         * Allows iterating again over the same sub-array.
         */
        public void reset() {
            index = 0;
        }

        public void remove() {
            //not supported
        }

        /**
         * See {@link ResultVector#size()}.
         *
         * @return the size
         */
        public int size() {
            return this.idArray.length;
        }

        public boolean hasNext() {
            return (index < this.idArray.length);
        }

        public int nextId() {
            // Throws ArrayIndexOutOfBoundsException past the end; check hasNext first.
            return idArray[index++];
        }

        /**
         * -1 before the first nextId. Add getStartPosition to get the position in the whole
         * vector.
         */
        public int getPosition() {
            return index - 1;
        }

        protected int getIndex() {
            return index;
        }

        public int getStartPosition() {
            return this.startPosition;
        }

        public abstract T next();
    }

    protected static class ResultIdIterator extends ResultIterator<Integer> {

        private ResultIdIterator(int[] iteratorArray, int start) {
            super(iteratorArray, start);
        }

        public Integer next() {
            return nextId();
        }
    }
}
