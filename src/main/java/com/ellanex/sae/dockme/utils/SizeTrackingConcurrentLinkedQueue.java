package com.ellanex.sae.dockme.utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ConcurrentLinkedQueue whose size() is a counter kept on offer, poll and remove, not a walk of
 * the queue.
 */
public class SizeTrackingConcurrentLinkedQueue<E> extends ConcurrentLinkedQueue<E> {
    private final AtomicInteger mSize = new AtomicInteger();

    @Override
    public boolean offer(E e) {
        boolean added = super.offer(e);
        if (added) {
            mSize.incrementAndGet();
        }
        return added;
    }

    @Override
    public E poll() {
        E e = super.poll();
        if (e != null) {
            mSize.decrementAndGet();
        }
        return e;
    }

    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed) {
            mSize.decrementAndGet();
        }
        return removed;
    }

    @Override
    public int size() {
        return mSize.get();
    }
}
