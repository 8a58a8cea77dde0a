/*
 * For each Observable received, hands the worker a SubscribeAction that subscribes the child to
 * it; errors go straight to the child.
 */
package rx.operators;

import r1.e_2;

class ProduceSubscriber<T> extends e_2<r1.a_2<T>> {

	final e_2<? super T> child;
	final ProduceOnSubscribeOperator<T> operator;
	final r1.d_2.a_2 worker;
	
	ProduceSubscriber(ProduceOnSubscribeOperator<T> operator, e_2<?> s, e_2<? super T> child, r1.d_2.a_2 worker) {
		super(s);
		this.operator = operator;
		this.child = child;
		this.worker = worker;
	}

	@Override
	public void c(r1.a_2<T> o) {
		worker.d(new SubscribeAction<T>(this, o));
	}

	@Override
	public void onError(Throwable e) {
		child.onError(e);
	}

	@Override
	public void onCompleted() {
		// completion of the child is left to the inner subscriptions
	}

}
