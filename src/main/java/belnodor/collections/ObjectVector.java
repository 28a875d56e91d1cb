/*
 * Growable, synchronized array list of objects where lastIndex marks the last used slot and size
 * is lastIndex + 1. add appends after lastIndex, setAt writes any slot within capacity and can
 * move lastIndex forward, and remove shifts later elements left. get checks only array capacity,
 * so slots past size but within capacity read as null. elements returns a VectorEnumerator that
 * reads this array and lastIndex under the vector's lock.
 */
package belnodor.collections;

import java.util.Enumeration;

public final class ObjectVector implements Cloneable {
    // Index of the last stored element, -1 when empty.
    protected int lastIndex;
    /**
     * Backing array; its length is the capacity, not the size.
     */
    protected Object[] elements;

    public ObjectVector(int capacity) {
        this.lastIndex = -1;
        this.elements = new Object[capacity];
    }

    public ObjectVector() {
        this(10);
    }

    public final synchronized void add(Object obj) {
        // ensureCapacity adds one to its argument, so ten slots with lastIndex 8 need length 11
        // and double to 20.
        ensureCapacity(this.lastIndex + 2);
        int next = this.lastIndex + 1;
        this.lastIndex = next;
        this.elements[next] = obj;
    }

    @Override
    public final Object clone() {
        ObjectVector objectVector;
        try {
            objectVector = (ObjectVector) super.clone();
        } catch (CloneNotSupportedException ex) {
            System.err.println("cannot clone Vector.super");
            // A failed clone is reported on standard error and returns null.
            return null;
        }
        // The clone's array is trimmed to size, and the stored references are shared, not copied.
        objectVector.elements = new Object[this.lastIndex + 1];
        System.arraycopy(this.elements, 0, objectVector.elements, 0, this.lastIndex + 1);
        return objectVector;
    }

    public final synchronized Object get(int position) {
        // Bounds come from capacity, not size, so an index past size but within capacity returns
        // null.
        if (position >= this.elements.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(position).append(" >= ").append(this.elements.length).toString());
        } else if (position >= 0) {
            return this.elements[position];
        } else {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(position).append(" < 0 ").toString());
        }
    }

    public final synchronized Enumeration elements() {
        return new VectorEnumerator(this);
    }

    public final synchronized void ensureCapacity(int minIndex) {
        int required = minIndex + 1;
        if (required > this.elements.length) {
            // Doubles, or takes exactly what is required when doubling is short: length 10 and
            // required 25 give 25.
            int doubled = this.elements.length << 1;
            Object[] grown = new Object[required <= doubled ? doubled : required];
            System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
            this.elements = grown;
        }
    }

    public final synchronized boolean remove(Object obj) {
        int position = 0;
        // Matches by identity rather than equals, and only the first occurrence is removed.
        while (position <= this.lastIndex && this.elements[position] != obj) {
            position++;
        }
        if (position > this.lastIndex) {
            return false;
        }
        // Clearing matters when the last element is removed, since no shift then overwrites the
        // slot.
        this.elements[position] = null;
        int tail = this.lastIndex - position;
        if (tail > 0) {
            System.arraycopy(this.elements, position + 1, this.elements, position, tail);
        }
        this.lastIndex--;
        return true;
    }

    public final synchronized void setAt(Object obj, int position) {
        // A negative position gets past this check and throws from the array access instead.
        if (position >= this.elements.length) {
            throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(position).append(" >= ").append(this.elements.length).toString());
        }
        this.elements[position] = obj;
        // Writing past lastIndex extends size and leaves skipped slots null: setAt(x, 5) on an
        // empty vector gives size 6.
        if (position > this.lastIndex) {
            this.lastIndex = position;
        }
    }

    public final int size() {
        return this.lastIndex + 1;
    }
}
