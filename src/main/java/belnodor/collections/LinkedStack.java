/*
 * Stack of objects built from singly linked ListNode cells. push puts a new node in front of top,
 * pop and peek read top, and both throw NoSuchElementException on an empty stack.
 */
package belnodor.collections;

import java.util.NoSuchElementException;
import belnodor.containers.ObjectStack;

public final class LinkedStack implements ObjectStack {
    private ListNode top = null;
    private ListNode bottom = null;
    private int count = 0;

    @Override
    public final int size() {
        return this.count;
    }

    @Override
    public final Object peek() {
        if (this.top != null) {
            return this.top.value;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final Object pop() {
        if (this.top != null) {
            Object value = this.top.value;
            this.top = this.top.next;
            // count is kept in step with every push and pop so size needs no walk.
            this.count--;
            return value;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void push(Object value) {
        ListNode listNode = this.top;
        this.top = new ListNode(value);
        this.top.next = listNode;
        this.count++;
        // bottom is set only by the first push onto an empty stack; pop never changes it.
        if (this.bottom == null) {
            this.bottom = this.top;
        }
    }
}
