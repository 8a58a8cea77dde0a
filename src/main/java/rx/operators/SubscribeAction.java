package rx.operators;

import converter.a_2;

// subscribes to the received Observable once the worker runs this action
class SubscribeAction<T> implements a_2 {
	
	final r1.a_2<T> o;
	final ProduceSubscriber<T> metaSubscriber;

	public SubscribeAction(ProduceSubscriber<T> metaSubscriber, r1.a_2<T> o) {
		this.metaSubscriber = metaSubscriber;
		this.o = o;
	}
	
    @Override
    public void call() {
    	// This runs on the worker, so the captured thread is the one RequestWrapper compares
    	// against.
    	Thread currentThread = Thread.currentThread();
    	// the child is wrapped so that calls to h can be intercepted
		o.k(new ProducerSubscriber<T>(this, metaSubscriber.child, currentThread));
    }
    
};
