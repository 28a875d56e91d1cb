/*
 * One link cell holding a value and the next node down the chain.
 */
package belnodor.collections;

final class ListNode {
    ListNode next;
    Object value;

    public ListNode(Object value) {
        this.value = value;
    }
}
