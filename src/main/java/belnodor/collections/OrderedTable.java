/*
 * Pairs an ObjectVector of values in insertion order with a Hashtable from key to value, so
 * entries can be read by position, enumerated in order, or looked up by key. Putting an existing
 * key again appends a second value to the vector while the table keeps only the newest, so size
 * counts puts, not distinct keys.
 */
package belnodor.collections;

import java.util.Enumeration;
import java.util.Hashtable;

public final class OrderedTable {
    private ObjectVector values;
    private Hashtable index;

    public OrderedTable() {
        this.values = new ObjectVector(10);
        this.index = new Hashtable(10);
    }

    // The argument is not used; a capacity of 100 is always taken.
    public OrderedTable(int ignored) {
        this.values = new ObjectVector(100);
        this.index = new Hashtable(100);
    }

    public final synchronized void put(Object key, Object value) {
        this.values.add(value);
        this.index.put(key, value);
    }

    public final Object elementAt(int position) {
        return this.values.get(position);
    }

    public final Enumeration elements() {
        return this.values.elements();
    }

    public final Object get(Object key) {
        return this.index.get(key);
    }

    public final int size() {
        return this.values.size();
    }
}
