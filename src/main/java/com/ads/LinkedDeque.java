/*
 * Doubly linked deque with no synchronization, where elements enter and leave at either end
 * through the head and tail node references. The poll methods pick their relinking branch from the
 * size count, so size must always match the number of linked nodes. An empty deque has null head
 * and tail and size 0. Polling an empty deque returns null rather than throwing, so a stored null
 * cannot be told apart from emptiness.
 */
package com.ads;

public final class LinkedDeque<T> {
    public Node<T> head;
    public int size;
    public Node<T> tail;

    public final int getSize() {
        return this.size;
    }

    public final boolean isEmpty() {
        return this.size == 0;
    }

    public final boolean isNotEmpty() {
        return this.size > 0;
    }

    /**
     * Removes and returns the head value, or null when empty; the node is unlinked according to
     * the current size.
     */
    public final T pollFirst() {
        Node<T> first = this.head;
        if (first == null) {
            return null;
        }
        T value = first.getValue();
        int i = this.size;
        // Single element: head and tail both point at it, so both are cleared.
        if (i == 1) {
            this.head = null;
            this.tail = null;
        } else if (i != 2) {
            Node<T> node = first.getNext();
            this.head = node;
            if (node != null) {
                node.setPrev(null);
            }
        } else {
            // Exactly two: the tail is the only survivor, so it also becomes head and loses its
            // back link.
            Node<T> node2 = this.tail;
            node2.setPrev(null);
            this.head = this.tail;
        }
        this.size--;
        return value;
    }

    /**
     * Mirror of pollFirst at the tail end; returns null when empty.
     */
    public final T pollLast() {
        Node<T> last = this.tail;
        if (last == null) {
            return null;
        }
        T value = last.getValue();
        int i = this.size;
        if (i == 1) {
            this.head = null;
            this.tail = null;
        } else if (i != 2) {
            Node<T> newTail = last.getPrev();
            this.tail = newTail;
            if (newTail != null) {
                newTail.setNext(null);
            }
        } else {
            // Exactly two: the head survives alone and becomes the tail as well, with its forward
            // link cleared.
            Node<T> node = this.head;
            node.setNext(null);
            this.tail = this.head;
        }
        this.size--;
        return value;
    }

    /**
     * Pushes a value at the front; in an empty deque the new node becomes both head and tail.
     */
    public final void addFirst(T value) {
        Node<T> newNode = new Node<>(value);
        Node<T> head = this.head;
        if (head != null) {
            head.setPrev(newNode);
            newNode.setNext(this.head);
        } else if (this.tail == null) {
            this.tail = newNode;
        }
        this.size++;
        this.head = newNode;
    }

    /**
     * Appends a value at the back; in an empty deque the new node becomes both head and tail.
     */
    public final void addLast(T value) {
        Node<T> newNode = new Node<>(value);
        Node<T> tail = this.tail;
        if (tail != null) {
            tail.setNext(newNode);
            newNode.setPrev(this.tail);
        } else if (this.head == null) {
            this.head = newNode;
        }
        this.size++;
        this.tail = newNode;
    }

    /**
     * List cell holding a fixed value and mutable neighbour links; a null link marks an end of the
     * deque.
     */
    public static final class Node<T> {
        public Node<T> next;
        public Node<T> prev;
        public final T value;

        public Node(T value) {
            this.value = value;
        }

        public final Node<T> getNext() {
            return this.next;
        }

        public final T getValue() {
            return this.value;
        }

        public final Node<T> getPrev() {
            return this.prev;
        }

        public final void setNext(Node<T> node) {
            this.next = node;
        }

        public final void setPrev(Node<T> node) {
            this.prev = node;
        }
    }
}
