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
		// The loop re-checks done after every wakeup; an interrupt ends the wait with
		// InterruptedException.
		while (!done) {
			this.wait();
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

	// Throws TimeoutException when the given timeout runs out before completion.
	@Override
	public synchronized Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		long endTime = System.currentTimeMillis() + unit.toMillis(timeout);
		long delay;
		while (!done) {
			delay = endTime - System.currentTimeMillis();
			if (delay <= 0) {
				throw new TimeoutException();
			}
			this.wait(delay);
		}
		return result;
	}

}
