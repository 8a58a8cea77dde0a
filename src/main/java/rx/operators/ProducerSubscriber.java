package rx.operators;

import r1.e_2;

// we need to wrap child so that we can intercept the producer call, and route request events down 
class ProducerSubscriber<T> extends e_2<T> {
	
	/**
	 * The thread that subscribed to the inner Observable; requests from it are passed through
	 * directly.
	 */
	final Thread thread;
	final SubscribeAction<T> action;

	ProducerSubscriber(SubscribeAction<T> action, e_2<? super T> subscriber, Thread thread) {
		super(subscriber);
		this.action = action;
		this.thread = thread;
	}

	@Override
	public void c(T t) {
		action.metaSubscriber.child.c(t);
	}
	
	@Override
	public void onCompleted() {
		action.metaSubscriber.child.onCompleted();
	}

	@Override
	public void onError(Throwable e) {
		action.metaSubscriber.child.onError(e);
	}

	/**
	 * Every producer set on the child is wrapped, so its requests can be routed by thread.
	 */
	@Override
	public void h(r1.c_2 p) {
		RequestWrapper r = new RequestWrapper(this, p);
		action.metaSubscriber.child.h(r);
	}

}
