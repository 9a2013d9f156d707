/*
 * Blocking queue over a LinkedList that hands elements out last in, first out: producers append at
 * the tail and consumers take from the same tail. Producers serialize on putLock and wait on
 * notFull, while consumers use takeLock and notEmpty. listLock guards the list itself, because
 * both sides touch the same end. An AtomicInteger count tracks the size so each side can test it
 * without the other's lock, and each side wakes the other only when count leaves zero or leaves
 * capacity. Bulk operations take putLock and takeLock together through fullyLock, and those that
 * change the list reset count from its size.
 */
package com.alvilin.a.queue;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class BoundedBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueueExt<E>,
        Serializable {

    /**
     * Kept equal to items.size() under the locks. size() and the fast checks in offer, poll and
     * peek read it without locking.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    private final ReentrantLock takeLock = new ReentrantLock();
    /**
     * put holds only putLock and take holds only takeLock, so this third lock stops a producer and
     * a consumer from changing the LinkedList at the same time.
     */
    private final ReentrantLock listLock = new ReentrantLock();
    private final Condition notEmpty = takeLock.newCondition();
    private final ReentrantLock putLock = new ReentrantLock();
    private final Condition notFull = putLock.newCondition();

    private final int capacity;
    private LinkedList<E> items;

    /**
     * Takes takeLock because a Condition can only be signalled by the thread holding its lock.
     * Callers release putLock first, so neither side holds both.
     */
    private void signalNotEmpty() {
        final ReentrantLock takeLock = this.takeLock;
        takeLock.lock();
        try {
            notEmpty.signal();
        } finally {
            takeLock.unlock();
        }
    }

    /**
     * Same pattern for producers, called after takeLock has been released.
     */
    private void signalNotFull() {
        final ReentrantLock putLock = this.putLock;
        putLock.lock();
        try {
            notFull.signal();
        } finally {
            putLock.unlock();
        }
    }

    private void enqueue(E e) {
        items.addLast(e);
    }

    // Elements are taken from the tail, so the newest element comes out first.
    private E dequeue() {
        if (items.size() == 0)
            return null;
        E x = items.removeLast();
        return x;
    }

    /**
     * Always takes putLock before takeLock and releases them in reverse order, so two bulk callers
     * cannot deadlock on each other.
     */
    private void fullyLock() {
        putLock.lock();
        takeLock.lock();
    }

    private void fullyUnlock() {
        takeLock.unlock();
        putLock.unlock();
    }

    public BoundedBlockingQueue() {
        this((byte) 0);
    }

    // The argument is ignored; the capacity is always Integer.MAX_VALUE.
    public BoundedBlockingQueue(byte back) {
        this.capacity = Integer.MAX_VALUE;
        items = new LinkedList<E>();
    }

    @Override
    public final int size() {
        return count.get();
    }

    @Override
    public final int remainingCapacity() {
        return capacity - count.get();
    }

    @Override
    public final void put(E e) throws InterruptedException {
        // Nulls are rejected because poll and peek use null to mean empty.
        if (e == null)
            throw new NullPointerException();

        final ReentrantLock putLock = this.putLock;
        final AtomicInteger count = this.count;
        putLock.lockInterruptibly();
        int c;
        try {
            while (count.get() == capacity) {
                notFull.await();
            }
            listLock.lock();
            try {
                enqueue(e);
            } finally {
                listLock.unlock();
            }
            // getAndIncrement returns the old size. Putting into an empty queue gives c = 0, the
            // only case that must wake a waiting consumer.
            c = count.getAndIncrement();
            // Passes the wake-up on to another producer waiting for room.
            if (c + 1 < capacity)
                notFull.signal();
        } finally {
            putLock.unlock();
        }
        if (c == 0)
            signalNotEmpty();
    }

    @Override
    public final boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {

        if (e == null)
            throw new NullPointerException();
        // awaitNanos returns the time left, so repeated wake-ups still respect the total timeout.
        // Once it reaches zero, the offer fails.
        long nanos = unit.toNanos(timeout);

        final ReentrantLock putLock = this.putLock;
        final AtomicInteger count = this.count;
        putLock.lockInterruptibly();
        int c;
        try {
            while (count.get() == capacity) {
                if (nanos <= 0)
                    return false;
                nanos = notFull.awaitNanos(nanos);
            }
            listLock.lock();
            try {
                enqueue(e);
                c = count.getAndIncrement();
                if (c + 1 < capacity)
                    notFull.signal();
            } finally {
                listLock.unlock();
            }
        } finally {
            putLock.unlock();
        }
        if (c == 0)
            signalNotEmpty();
        return true;
    }

    @Override
    public final boolean offer(E e) {
        if (e == null)
            throw new NullPointerException();
        final AtomicInteger count = this.count;
        // Unlocked fast check. It is repeated under the locks because another producer may fill
        // the queue in between, and c stays -1 when that happens.
        if (count.get() == capacity)
            return false;
        final ReentrantLock putLock = this.putLock;
        putLock.lock();
        int c = -1;
        listLock.lock();
        try {
            if (count.get() < capacity) {
                enqueue(e);
                c = count.getAndIncrement();
                if (c + 1 < capacity)
                    notFull.signal();
            }
        } finally {
            putLock.unlock();
            listLock.unlock();
        }
        if (c == 0)
            signalNotEmpty();
        // c is -1 only when nothing was added.
        return c >= 0;
    }

    @Override
    public final E take() throws InterruptedException {
        E x;
        int c = -1;

        final AtomicInteger count = this.count;
        final ReentrantLock takeLock = this.takeLock;
        takeLock.lockInterruptibly();
        try {
            while (count.get() == 0) {
                notEmpty.await();
            }
            listLock.lock();
            try {
                x = dequeue();
                // getAndDecrement returns the old size. Taking from 3 gives c = 3, so two remain
                // and another waiting consumer is woken.
                c = count.getAndDecrement();
            } finally {
                listLock.unlock();
            }
            if (c > 1)
                notEmpty.signal();
        } finally {
            takeLock.unlock();
        }
        // c equal to capacity means the queue was full before this take, so a blocked producer is
        // woken.
        if (c == capacity)
            signalNotFull();
        return x;
    }

    @Override
    public final E poll(long timeout, TimeUnit unit) throws InterruptedException {
        E x = null;
        int c = -1;
        long nanos = unit.toNanos(timeout);

        final AtomicInteger count = this.count;
        final ReentrantLock takeLock = this.takeLock;
        takeLock.lockInterruptibly();
        try {

            while (count.get() == 0) {
                // The timeout is used up and the queue is still empty.
                if (nanos <= 0)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
            listLock.lock();
            try {
                x = dequeue();
                c = count.getAndDecrement();
                if (c > 1)
                    notEmpty.signal();
            } finally {
                listLock.unlock();
            }
        } finally {
            takeLock.unlock();
        }
        if (c == capacity)
            signalNotFull();
        return x;
    }

    @Override
    public final E poll() {
        final AtomicInteger count = this.count;
        // Fast unlocked check, repeated under the locks because another consumer may empty the
        // queue first.
        if (count.get() == 0)
            return null;
        E x = null;
        int c = -1;
        final ReentrantLock takeLock = this.takeLock;
        takeLock.lock();
        listLock.lock();
        try {
            if (count.get() > 0) {
                x = dequeue();
                c = count.getAndDecrement();
                if (c > 1)
                    notEmpty.signal();
            }
        } finally {
            takeLock.unlock();
            listLock.unlock();
        }
        if (c == capacity)
            signalNotFull();
        return x;
    }

    @Override
    public final E peek() {
        final AtomicInteger count = this.count;
        if (count.get() == 0)
            return null;
        final ReentrantLock takeLock = this.takeLock;
        takeLock.lock();
        try {
            E x = null;
            if (items.size() == 0)
                return null;
            x = items.getLast();
            return x;
        } finally {
            takeLock.unlock();
        }
    }

    @Override
    public final boolean remove(Object o) {
        // Nulls are never stored, so there is nothing to remove.
        if (o == null)
            return false;
        fullyLock();
        try {
            return items.remove(o);
        } finally {
            // The list changed without updating count, so count is reset from the list's size in
            // finally.
            count.set(items.size());
            fullyUnlock();
        }
    }

    @Override
    public final boolean contains(Object o) {
        if (o == null)
            return false;
        fullyLock();
        try {
            return items.contains(o);
        } finally {
            fullyUnlock();
        }
    }

    @Override
    public final Object[] toArray() {
        fullyLock();
        try {
            return items.toArray();
        } finally {
            fullyUnlock();
        }
    }

    @Override
    public final <T> T[] toArray(T[] a) {
        fullyLock();
        try {
            return items.toArray(a);
        } finally {
            fullyUnlock();
        }
    }

    @Override
    public final String toString() {
        fullyLock();
        try {
            return items.toString();
        } finally {
            fullyUnlock();
        }
    }

    @Override
    public final void clear() {
        fullyLock();
        try {
            items.clear();
        } finally {
            // count drops to 0 along with the list.
            count.set(items.size());
            fullyUnlock();
        }
    }

    /**
     * Walks a copy taken under both locks, so puts and takes may go on meanwhile. remove takes the
     * element last returned out of the queue itself.
     */
    @Override
    public final Iterator<E> iterator() {
        fullyLock();
        try {
            final Iterator<E> copy = new ArrayList<E>(items).iterator();
            return new Iterator<E>() {
                // Null until next is called; remove then passes null to the queue, which returns
                // false without changing anything.
                private E last;

                public boolean hasNext() {
                    return copy.hasNext();
                }

                public E next() {
                    return last = copy.next();
                }

                public void remove() {
                    BoundedBlockingQueue.this.remove(last);
                }
            };
        } finally {
            fullyUnlock();
        }
    }

    @Override
    public final int drainTo(Collection<? super E> c) {
        fullyLock();
        try {
            int n = 0;
            while (items.size() > 0) {
                // LinkedList.remove() takes the head, so draining moves elements oldest first, the
                // reverse of take's order.
                c.add(items.remove());
                n++;
            }
            return n;
        } finally {
            count.set(items.size());
            fullyUnlock();
        }
    }

    @Override
    public final int drainTo(Collection<? super E> c, int maxElements) {
        fullyLock();
        try {
            int n = 0;
            while (items.size() > 0) {
                // Stops at the limit. With five elements and maxElements 2, the two oldest move,
                // three stay and count becomes 3; a zero or negative limit moves nothing.
                if (n >= maxElements)
                    return n;
                c.add(items.remove());
                n++;
            }
            return n;
        } finally {
            count.set(items.size());
            fullyUnlock();
        }
    }
}
