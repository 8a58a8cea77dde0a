package rx.operators;

import r1.e_2;

/**
 * Subscribes to each Observable it receives on a worker of the given scheduler and
 * routes requests made from other threads back through that worker.
 */
public class ProduceOnSubscribeOperator<T> implements r1.a_2.d_2<T, r1.a_2<T>> {

    private final r1.d_2 scheduler;

    public ProduceOnSubscribeOperator(r1.d_2 scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public e_2<? super r1.a_2<T>> a(e_2<? super T> child) {
        // the worker is released together with the child subscription
        final r1.d_2.a_2 worker = scheduler.a();
        child.d(worker);

        // The child is passed twice: as the subscriber to chain to and as the target of the
        // events.
        return new ProduceSubscriber<T>(this, child, child, worker);
    }
}
