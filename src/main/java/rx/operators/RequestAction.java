/*
 * Deferred request: when run, calls b with the stored n on pw.p.
 */
package rx.operators;

import converter.a_2;

class RequestAction implements a_2 {
	
	final RequestWrapper pw;
	final long n;
	
	RequestAction(RequestWrapper pw, long n) {
		this.pw = pw;
		this.n = n;
	}

	@Override
	public void call() {
		pw.p.b(n);
	}
	
}
