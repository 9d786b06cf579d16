package unique.packagename.messages;

import android.util.SparseArray;

import java.util.Vector;

/**
 *
 * VectorMerger class is a class that merges public API of Vector class via composition
 * as it would be merge of more then one classes
 * @param <T> Type of Vector objects
 */
public class VectorMerger<T> {


    /**
     * One shared instance serves every null or cleared slot.
     */
    private final Vector<T>           EMPTY_VECTOR = new Vector<T>(0);
    /**
     * SparseArray keeps its keys sorted, so buckets are concatenated in ascending index order, not
     * in insertion order.
     */
    private final SparseArray<Vector<T>> mVectors     = new SparseArray<Vector<T>>(20);


    /**
     * This method adds Vector to specific index or replace
     * @param index - where to put given vector
     * @param container - inserted vector bucket
     */
    public void set(int index, Vector<T> container) {
        // Null is stored as an empty bucket, so size and get never meet a null.
        final Vector<T> emptyOrContainer = container == null ? EMPTY_VECTOR : container;
        mVectors.put(index, emptyOrContainer);
    }


    /**
     * Computes size as sum of sizes of all containers in vector
     * @return vector size
     */
    public int size() {
        int size = 0;
        for(int i=0; i<mVectors.size(); i++) {
            int currKey = mVectors.keyAt(i);
            Vector<T> currBucket = mVectors.get(currKey);
            size += currBucket.size();
        }
        return size;
    }


    /**
     * Returns object on correct position regarding to sizes of earlier buckets
     * @param position should be in range <0,size()>
     * @return object on correct position in vector
     */
    public T get(int position) {
        //skips the buckets that lie before the position and searches only the rest.
        int totalSize = 0;
        // Walks buckets in key order. With bucket sizes 2 and 3, position 3 maps to index 1 of the
        // second bucket. A position at or past size() throws below, and a negative one throws from
        // Vector.get.
        for(int i=0; i<mVectors.size(); i++) {
            int currKey = mVectors.keyAt(i);
            Vector<T> currBucket = mVectors.get(currKey);
            int currentBucketSize = currBucket.size();
            if( position < totalSize + currentBucketSize ) {
                T result = currBucket.get(position - totalSize);
                return result;
            }
            totalSize += currentBucketSize;
        }
        //Exception type is added in order to functional similarity to Vector.get(index)
        throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * Sets every bucket to EMPTY_VECTOR instance
     * rather than removing the buckets
     */
    public void clear() {
        // Keys are kept, so size() becomes 0 and a later set on the same index replaces the bucket
        // in place.
        for(int i=0; i<mVectors.size(); i++) {
            int currKey = mVectors.keyAt(i);
            mVectors.put(currKey, EMPTY_VECTOR);
        }
    }

}
