// Stand-in for the maker's com.minkutil event, which can't be had: a signal given before anyone
// waits is remembered, and await returns once signalled or after the given milliseconds.
package com.minkutil;

public class CThreadEvent {
	private boolean mSignalled = false;

	public synchronized void signal() {
		mSignalled = true;
		notify();
	}

	public synchronized void signalAll() {
		mSignalled = true;
		notifyAll();
	}

	public synchronized void await(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; !mSignalled && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
	}
}
