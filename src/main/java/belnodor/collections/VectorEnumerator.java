/*
 * Walks an ObjectVector from index 0 to its current lastIndex, locking the vector for each check
 * and each read. Because lastIndex is reread on every call, elements added or removed during the
 * walk change what later calls return.
 */
package belnodor.collections;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class VectorEnumerator implements Enumeration {
    private ObjectVector vector;
    private int cursor;

    VectorEnumerator(ObjectVector objectVector) {
        this.vector = objectVector;
        this.cursor = 0;
    }

    @Override
    public final boolean hasMoreElements() {
        boolean hasMore;
        synchronized (this.vector) {
            // Holding the vector's lock keeps this read in step with its synchronized add and
            // remove.
            hasMore = this.cursor <= this.vector.lastIndex;
        }
        return hasMore;
    }

    @Override
    public final Object nextElement() {
        Object obj;
        synchronized (this.vector) {
            if (this.cursor <= this.vector.lastIndex) {
                Object[] storage = this.vector.elements;
                int position = this.cursor;
                this.cursor = position + 1;
                obj = storage[position];
            } else {
                // Reading past the end throws rather than returning null.
                throw new NoSuchElementException("VectorEnumerator");
            }
        }
        return obj;
    }
}
