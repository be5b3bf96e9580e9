/*
 * Clock that counts milliseconds down from a stored value, or up in reverse mode, while started.
 * It stores the value as of the last change plus the start timestamp taken from the
 * ApplicationContext clock, and works out the live value on each read. When disabled, start and
 * stop do nothing.
 */
package ru.valsatro.achess.util;

import ru.valsatro.achess.control.ApplicationContext;

public class Timer{

	private ApplicationContext ctx = ApplicationContext.getInstance();

	private boolean disabled, reverseMode;
	private long ms, msStarted;
	private boolean started;

	/**
	 * @param ms initial time in milliseconds
	 */
	public Timer(long ms) {
		this.ms = ms;
	}

	public synchronized void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public synchronized void setMs(long ms) {
		this.ms = ms;
		// When the timer is running, the reference point is reset too, so the new value counts
		// from now and no elapsed time is counted twice.
		if (this.started) {
			this.msStarted = ctx.util().currentTimeMs();
		}
	}

	public synchronized void start() {
		if (this.disabled) {
			return;
		}
		if (!this.started) {
			this.started = true;
			this.msStarted = ctx.util().currentTimeMs();
		}
	}

	public synchronized void stop() {
		if (this.disabled) {
			return;
		}
		if (this.started) {
			// Elapsed time is folded into ms before started is cleared, because getTimeMs only
			// adds elapsed time while started is true.
			setMs(getTimeMs());
			this.started = false;
		}
		// The value is clamped at zero. For example, 500 ms left with 800 ms elapsed leaves 0, not
		// -300.
		if (this.ms < 0)
			this.ms = 0;
	}

	public synchronized long getTimeMs() {
		if (!this.started) {
			return this.ms;
		}
		// t=t-e
		long elapsedTime = ctx.util().currentTimeMs() - this.msStarted;
		if (this.reverseMode) {
			return this.ms + elapsedTime;
		}
		return this.ms - elapsedTime;
	}

	public synchronized void setReverseMode(long ms) {
		setMs(ms);
		reverseMode = true;
	}

	public synchronized void setReverseMode() {
		reverseMode = true;
	}

	public synchronized void setNormalMode(long ms) {
		setMs(ms);
		reverseMode = false;
	}

	public boolean isStarted() {
		return this.started;
	}

}
