/*
 * Calls p.b directly on the thread that ProducerSubscriber recorded; otherwise it wraps n in a
 * RequestAction and passes it to the worker's d.
 */
package rx.operators;

class RequestWrapper implements r1.c_2 {
	
	final r1.c_2 p;
	final ProducerSubscriber<?> producerSubscriber;
	
	RequestWrapper(ProducerSubscriber pr, r1.c_2 p) {
		this.producerSubscriber = pr;
		this.p = p;
	}

	@Override
	public void b(long n) {
		Thread currentThread = Thread.currentThread();
		if (currentThread == producerSubscriber.thread) {
			p.b(n);
		} else {
			RequestAction ra = new RequestAction(this, n);
			producerSubscriber.action.metaSubscriber.worker.d(ra);
		}
	}
}
