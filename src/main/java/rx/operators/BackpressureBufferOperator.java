/*
 * Buffers upstream values in a bounded queue and passes them to the child only as far as the child
 * has requested, running the emission through a worker from the given scheduler. The upstream
 * calls c, onCompleted and onError only enqueue or record state, then call scheduleDrain, and
 * drain does all emitting. The wip counter keeps a single drain pending or running at once. Child
 * requests arrive through the callback registered in setup, which adds to requested and schedules
 * a drain.
 */
package rx.operators;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import r1.e_2;
import r1.f_2;

import rx.internal.util.unsafe.s_2;
import rx.internal.util.unsafe.z_2;

import u1.c_2;

import converter.a_2;

import y1.h_2;

public final class BackpressureBufferOperator<T> implements r1.a_2.d_2<T, T> {
    private final r1.d_2 scheduler;

    public BackpressureBufferOperator(r1.d_2 scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public e_2<? super T> a(e_2<? super T> child) {
        // setup runs before the subscriber is returned, so the child is wired up before any value
        // arrives.
        BufferSubscriber<T> inner = new BufferSubscriber<>(this.scheduler, child);
        inner.setup();
        return inner;
    }

    private static final class BufferSubscriber<T> extends e_2<T> {
        final a_2 drainAction;
        volatile Throwable error;
        final BufferProducer producer;
        final r1.d_2.a_2 worker;
        final e_2<? super T> child;
        final NotificationLite<T> notifications = NotificationLite.getInstance();
        volatile boolean done = false;
        final AtomicLong requested = new AtomicLong();
        final AtomicLong wip = new AtomicLong();
        final Queue<Object> queue = z_2.b() ? new s_2<>(y1.d_2.c) : new h_2<>(y1.d_2.c);

        public BufferSubscriber(r1.d_2 scheduler, e_2<? super T> child) {
            this.drainAction = new a_2() {
                @Override
                public void call() {
                    BufferSubscriber.this.drain();
                }
            };
            this.child = child;
            this.worker = scheduler.a();
            this.producer = new BufferProducer(this.worker);
        }

        @Override
        public void f() {
            g(y1.d_2.c);
        }

        void setup() {
            this.child.d(this.producer);
            this.child.h(new r1.c_2() {
                @Override
                public void b(long n) {
                    // The saturating add leaves requested at Long.MAX_VALUE on an unbounded or
                    // overflowing request, and drain then never decrements it.
                    SaturatingMath.getAndAddSaturated(BufferSubscriber.this.requested, n);
                    BufferSubscriber.this.scheduleDrain();
                }
            });
            this.child.d(this.worker);
            this.child.d(this);
        }

        @Override
        public void onCompleted() {
            if (!a() && !this.done) {
                this.done = true;
                scheduleDrain();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            if (!a() && !this.done) {
                // error is written before done, and both are volatile, so a drain that reads done
                // as true also sees the error.
                this.error = throwable;
                b();
                this.done = true;
                scheduleDrain();
            }
        }

        @Override
        public void c(T t) {
            if (!a()) {
                // Nulls are swapped for a marker because drain treats a null from poll as an empty
                // queue; a false offer becomes an error.
                if (this.queue.offer(this.notifications.toNotification(t))) {
                    scheduleDrain();
                } else {
                    onError(new c_2());
                }
            }
        }

        void drain() {
            long r;
            long emitted;
            long limit;
            Throwable ex;
            boolean empty;
            AtomicLong localRequested = this.requested;
            AtomicLong localWip = this.wip;
            int emitted2 = 0;
            do {
                localWip.set(1L);
                r = localRequested.get();
                emitted = 0;
                while (true) {
                    limit = r;
                    if (this.child.a()) {
                        return;
                    }
                    boolean done = this.done;
                    // An error ends the stream at once: buffered values are dropped by clear and
                    // never emitted.
                    if (!done || (ex = this.error) == null) {
                        // Completion is sent only once the queue is empty, so values buffered
                        // before onCompleted still reach the child.
                        if (!done || !this.queue.isEmpty()) {
                            if (limit <= 0) {
                                break;
                            }
                            Object o = this.queue.poll();
                            empty = o == null;
                            if (empty) {
                                break;
                            }
                            this.child.c(this.notifications.getValue(o));
                            emitted2++;
                            limit--;
                            emitted++;
                            r = limit;
                        } else {
                            this.child.onCompleted();
                            return;
                        }
                    } else {
                        this.queue.clear();
                        this.child.onError(ex);
                        return;
                    }
                }
                if (emitted > 0) {
                    r = limit;
                    if (localRequested.get() != Long.MAX_VALUE) {
                        // Requested drops by the values emitted in this pass unless it is
                        // Long.MAX_VALUE. With requested 5 and three queued values, three are
                        // emitted and requested becomes 2.
                        localRequested.addAndGet(-emitted);
                    }
                }
            } while (localWip.decrementAndGet() > 0);
            if (emitted2 > 0) {
                // g receives the total emitted across all passes of this drain.
                g(emitted2);
            }
        }

        protected void scheduleDrain() {
            // Only the call that moves wip from 0 schedules drainAction. Later calls just raise
            // the count for the running drain to see.
            if (this.wip.getAndIncrement() == 0) {
                this.worker.d(this.drainAction);
            }
        }
    }

    static final class BufferProducer extends AtomicInteger implements f_2 {
        final r1.d_2.a_2 worker;

        public BufferProducer(r1.d_2.a_2 worker) {
            this.worker = worker;
        }

        volatile boolean done = false;

        @Override
        public boolean a() {
            return this.done;
        }

        @Override
        public void b() {
            // getAndSet(1) lets only the first call schedule the action; later calls do nothing.
            if (getAndSet(1) == 0) {
                this.worker.d(new a_2() {
                    @Override
                    public void call() {
                        BufferProducer.this.worker.b();
                        // done becomes true only after the worker runs this action, so a() can
                        // still return false right after b() is called.
                        BufferProducer.this.done = true;
                    }
                });
            }
        }
    }
}
