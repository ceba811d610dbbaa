package kd.bos.mservice.monitor;

import java.util.LinkedList;

/**
 * Bounded FIFO queue: when full, offering drops the oldest element. Index 0 is the oldest, size()-1
 * the newest. Every method holds the queue's lock, so it can be shared between threads.
 */
public class LimitQueue<E> {

    private final int limit;

    private final LinkedList<E> queue = new LinkedList<>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public synchronized boolean offer(E e) {
        if (queue.size() >= limit) {
            queue.poll();
        }
        return queue.offer(e);
    }

    /**
     * Removes and returns the oldest element, or null when empty.
     */
    public synchronized E poll() {
        return queue.poll();
    }

    public synchronized E get(int index) {
        return queue.get(index);
    }

    public synchronized E getFirst() {
        return queue.peekFirst();
    }

    public synchronized E getLast() {
        return queue.peekLast();
    }

    public synchronized int size() {
        return queue.size();
    }
}
