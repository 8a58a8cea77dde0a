/*
 * An unbounded FIFO of QueueItem subclasses, with a blocking take, removal and search over the
 * whole queue, and a wait for the queue to empty. put holds only putLock and take holds only
 * takeLock, so one producer and one consumer can work at the same time. The atomic count connects
 * the two sides. clear, findItem, remove and removeIf hold both locks, always taking putLock
 * first, so the list cannot change while they walk it.
 */
package app.util2;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** Linked queue guarded by separate put and take locks. */
public class TwoLockQueue<I extends TwoLockQueue.QueueItem> {
    /**
     * Item count. It is atomic because put and take change it under different locks.
     */
    private AtomicInteger count = new AtomicInteger(0);
    /**
     * head is a sentinel whose item is null; the first real item is head.next. tail is the last
     * node and equals head when the queue is empty.
     */
    private QueueNode<I> head;
    /**
     * drainedCondition belongs to putLock and is awaited by awaitDrained. notEmptyCondition
     * belongs to takeLock and is awaited by take.
     */
    private Condition drainedCondition;
    private Condition notEmptyCondition;
    private QueueNode<I> tail;
    private ReentrantLock putLock;
    private ReentrantLock takeLock;

    private static class QueueNode<I extends QueueItem> {
        QueueNode<I> next;
        I item;

        public QueueNode(I x) {
            this.item = x;
        }
    }

    public static class QueueItem {
        /**
         * The base item matches no id, so findItem finds only subclasses that override this
         * method.
         */
        public boolean matches(String id) {
            return false;
        }
    }

    public interface ItemFilter<I> {
        boolean accept(I i);
    }

    public TwoLockQueue() {
        QueueNode<I> h = new QueueNode(null);
        this.putLock = new ReentrantLock();
        this.takeLock = new ReentrantLock();
        this.drainedCondition = this.putLock.newCondition();
        this.notEmptyCondition = this.takeLock.newCondition();
        this.head = h;
        this.tail = h;
    }

    /**
     * The caller holds takeLock and has seen count above 0. The old head is linked to itself so it
     * no longer references the list. The first node becomes the new sentinel, and its item is
     * cleared.
     */
    private I dequeue() {
        QueueNode<I> h = this.head;
        QueueNode<I> first = h.next;
        h.next = h;
        this.head = first;
        I x = first.item;
        first.item = null;
        return x;
    }

    /**
     * The caller holds putLock; only tail and the old tail's next link change.
     */
    private void enqueue(I node) {
        QueueNode<I> n = new QueueNode(node);
        this.tail.next = n;
        this.tail = n;
    }

    private void signalDrained() {
        ReentrantLock lock = this.putLock;
        lock.lock();
        try {
            this.drainedCondition.signal();
        } finally {
            lock.unlock();
        }
    }

    private void signalNotEmpty() {
        ReentrantLock lock = this.takeLock;
        lock.lock();
        try {
            this.notEmptyCondition.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller holds both locks. The value returned is the count before the decrement, so 1
     * means this removal emptied the queue.
     */
    private int unlink(QueueNode<I> p, QueueNode<I> trail) {
        trail.next = p.next;
        p.next = null;
        if (p == this.tail) {
            this.tail = trail;
        }
        return this.count.getAndDecrement();
    }

    public void clear() {
        ReentrantLock putLock = this.putLock;
        ReentrantLock takeLock = this.takeLock;
        putLock.lock();
        takeLock.lock();
        int c = -1;
        try {
            QueueNode<I> head = this.head;
            for (QueueNode p = head.next; p != null; p = head.next) {
                c = unlink(p, head);
            }
        } finally {
            takeLock.unlock();
            putLock.unlock();
        }
        // c stays -1 when nothing was removed. After removing items it is 1, from the last unlink,
        // so drained waiters are signalled.
        if (c == 1) {
            signalDrained();
        }
    }

    public I findItem(String id) {
        ReentrantLock putLock = this.putLock;
        ReentrantLock takeLock = this.takeLock;
        putLock.lock();
        takeLock.lock();
        try {
            for (QueueNode<I> p = this.head.next; p != null; p = p.next) {
                // Returns the first match in FIFO order, or null if no item matches.
                if (p.item.matches(id)) {
                    I i = p.item;
                    return i;
                }
            }
            return null;
        } finally {
            takeLock.unlock();
            putLock.unlock();
        }
    }

    public void put(I t) {
        AtomicInteger count = this.count;
        ReentrantLock putLock = this.putLock;
        putLock.lock();
        int c;
        try {
            enqueue(t);
            // c is the count before the increment. 0 means the queue was empty, so a waiting taker
            // is woken after putLock is released.
            c = count.getAndIncrement();
        } finally {
            putLock.unlock();
        }
        if (c == 0) {
            signalNotEmpty();
        }
    }

    public void removeIf(ItemFilter<I> filter) {
        ReentrantLock putLock = this.putLock;
        ReentrantLock takeLock = this.takeLock;
        putLock.lock();
        takeLock.lock();
        int c = -1;
        try {
            QueueNode<I> pred = this.head;
            QueueNode<I> p = pred.next;
            while (p != null) {
                // pred does not move after a removal, so the next node is tested against the same
                // predecessor.
                if (filter.accept(p.item)) {
                    c = unlink(p, pred);
                    p = pred.next;
                } else {
                    pred = p;
                    p = p.next;
                }
            }
        } finally {
            takeLock.unlock();
            putLock.unlock();
        }
        if (c == 1) {
            signalDrained();
        }
    }

    public void remove(I item) {
        ReentrantLock putLock = this.putLock;
        ReentrantLock takeLock = this.takeLock;
        putLock.lock();
        takeLock.lock();
        int c = -1;
        try {
            QueueNode<I> trail = this.head;
            QueueNode<I> p = trail.next;
            while (p != null) {
                // Items are compared by identity, and only the first occurrence is removed.
                if (p.item == item) {
                    c = unlink(p, trail);
                    break;
                } else {
                    trail = p;
                    p = p.next;
                }
            }
        } finally {
            takeLock.unlock();
            putLock.unlock();
        }
        if (c == 1) {
            signalDrained();
        }
    }

    public I take() throws InterruptedException {
        int c;
        I x;
        AtomicInteger count = this.count;
        ReentrantLock takeLock = this.takeLock;
        // Interruptible both while acquiring the lock and while waiting.
        takeLock.lockInterruptibly();
        try {
            while (count.get() == 0) {
                this.notEmptyCondition.await();
            }
            x = dequeue();
            c = count.getAndDecrement();
            // When items remain, the next waiting taker is woken here, because put signals only
            // when the queue goes from empty to non-empty.
            if (c > 1) {
                this.notEmptyCondition.signal();
            }
        } finally {
            takeLock.unlock();
        }
        if (c == 1) {
            signalDrained();
        }
        return x;
    }

    /**
     * Returns at once when the queue is empty. Otherwise it waits on drainedCondition and rechecks
     * the count after every wake-up.
     */
    public void awaitDrained() throws InterruptedException {
        AtomicInteger count = this.count;
        if (count.get() > 0) {
            ReentrantLock lock = this.putLock;
            lock.lock();
            try {
                while (count.get() > 0) {
                    this.drainedCondition.await();
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
