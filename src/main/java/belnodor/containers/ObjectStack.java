package belnodor.containers;

/**
 * A last-in first-out stack of objects.
 */
public interface ObjectStack {
    int size();

    Object peek();

    Object pop();

    void push(Object value);
}
