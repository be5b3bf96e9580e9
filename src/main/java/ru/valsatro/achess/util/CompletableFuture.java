/*
 * Holds a single Boolean result and lets threads block until another thread calls completed or
 * cancel. All state is guarded by the instance monitor. Both completing methods set done and call
 * notifyAll, which wakes the threads waiting in either get.
 */
package ru.valsatro.achess.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompletableFuture implements Future<Boolean> {

	private Boolean	result;
	private boolean	done;
	private boolean	cancelled;

	public CompletableFuture() {
	}

	/**
	 * Marks the future cancelled and done and wakes waiters, but always returns false; result is
	 * left unchanged.
	 */
	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		done = true;
		notifyAll();
		return false;
	}

	@Override
	public synchronized boolean isCancelled() {
		return cancelled;
	}

	@Override
	public synchronized boolean isDone() {
		return done;
	}

	public synchronized void completed(Boolean result) {
		this.result = result;
		this.done = true;
		notifyAll();
	}

	@Override
	public synchronized Boolean get() throws InterruptedException, ExecutionException {
		// The loop re-checks done after every wakeup, and an interrupt is caught and ignored, so
		// get returns only once done is true.
		while (!done) {
			try {
				this.wait();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * True only when the result is Boolean.TRUE; a null result from an uncompleted or cancelled
	 * future gives false.
	 */
	public synchronized boolean isSuccess() {
		return result != null && result;
	}

	// waits at most one second regardless of the given timeout
	@Override
	public synchronized Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		long endTime = System.currentTimeMillis() + 1000;
		long delay;
		while (!done) {
			delay = endTime - System.currentTimeMillis();
			if (delay <= 0) {
				break;
			}
			try {
				this.wait(delay);
			} catch (Exception e) {
			}
		}
		// When the second runs out, this returns the current result, which is null if nothing
		// completed, and does not throw TimeoutException.
		return result;
	}

}
