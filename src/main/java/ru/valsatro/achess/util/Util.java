/*
 * Base for the app's utility helpers: subclasses supply date formatting and getDayEnd, which
 * getTomorrowEnd calls, while this class formats clock strings and fractional scores, dims
 * colours, beeps and keeps one lazily created Timer. Both beep methods reuse one ToneGenerator,
 * and div2 and div4 share one buffer that each call clears.
 */
package ru.valsatro.achess.util;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;

public abstract class Util {
	public static final int BEEP1 = ToneGenerator.TONE_PROP_BEEP;
	public static final int BEEP2 = ToneGenerator.TONE_PROP_BEEP2;

	public static final long NS_IN_MS = 1000000;
	private java.util.Timer timer;
	private StringBuilder buf = new StringBuilder(32);
	/**
	 * Notification-stream generator at volume 64 of 100, reused for every beep.
	 */
	private ToneGenerator toner = new ToneGenerator(
			AudioManager.STREAM_NOTIFICATION, 64);

	public abstract int year(long millis);

	public abstract String date(long millis);

	public abstract String dayMonth(long millis);

	public abstract String time(long millis);

	public abstract String dateTime(long millis);

	/**
	 * 
	 * @param n - смещение в днях
	 * если n == -1 - то не начало завтрешнего, а сегодняшнего дня
	 */
	public abstract long getDayEnd(int n);


	public String formatMinutes(StringBuilder a, int minutes) {
		if (a == null)
			a = new StringBuilder();
		// Wraps to one day and pads each part to two digits: 1505 minutes gives 65, so "01:05".
		int time = minutes % 1440;
		int hour = time / 60;
		int min = time % 60;
		a.setLength(0);
		if (hour < 10)
			a.append("0");
		a.append(hour).append(":");
		if (min < 10)
			a.append("0");
		a.append(min);
		return a.toString();
	}
	public int getColor(int color, double ratio) {
		// Scales each channel by ratio and returns an opaque colour; 0.5 turns red 200 into 100.
		return Color.rgb((int) (Color.red(color) * ratio),
				(int) (Color.green(color) * ratio),
				(int) (Color.blue(color) * ratio));
	}
	public long currentTimeMs() {
		// Monotonic clock, so only differences between calls are meaningful, not wall time.
		return System.nanoTime()/NS_IN_MS;
	}

	public String formatTime(long timeMs, boolean leading0) {

		StringBuilder a = new StringBuilder(32);
		// Hours wrap at 24 and there are no separators: 3725000 ms gives "0102", or "010205" when
		// leading0 adds seconds.
		int second = (int) ((timeMs/1000) % 60);
		int minute = (int) (((timeMs/1000) / 60) % 60);
		int hour = (int) (((timeMs/1000) / 60) / 60 % 24);
		if (hour < 10 ) {
			a.append('0');
		}
		a.append(hour);
		if (minute < 10 ) {
			a.append('0');
		}
		a.append(minute);
		if(leading0) {
			if (second < 10 ) {
				a.append('0');
			}
			a.append(second);
		}
		return a.toString();
	}

	public void beep(Context ctx) {
		toner.startTone(BEEP1);
	}
	public void beep(Context ctx, int tone) {
		toner.startTone(tone);
	}
	public long getTomorrowEnd() {
		return getDayEnd(1);
	}
	/**
	 * Built on first use; stopTimer cancels and forgets it, so the next call makes a new one, as a
	 * cancelled Timer cannot schedule again.
	 */
	public synchronized java.util.Timer getTimer() {
		if (timer == null) {
			timer = new java.util.Timer("Timer");
		}
		return timer;
	}

	public synchronized void stopTimer() {
		if (timer != null){
			timer.cancel();
			timer = null;
		}
	}

	public String div2(int i) {
		buf.setLength(0);
		int i1 = i / 2;
		buf.append(i1);
		// Odd values get a half: 7 gives "3.5".
		if (i != i1 * 2)
			buf.append(".5");
		return buf.toString();
	}

	public String div4(int i) {
		buf.setLength(0);
		int i1 = i / 4;
		buf.append(i1);
		// The remainder picks the quarter suffix: 7 gives "1.75".
		switch (i % 4) {
		default:
			buf.append(".00");
			break;
		case 1:
			buf.append(".25");
			break;
		case 2:
			buf.append(".50");
			break;
		case 3:
			buf.append(".75");
			break;
		}
		return buf.toString();
	}

	public static String gameResultToString(int res) {
		// Codes 1, 2 and 3 give score strings; any other code gives an empty string.
		switch (res) {
		case 1:
			return "1-0";
		case 2:
			return "0-1";
		case 3:
			return "1/2";
		default:
			return "";
		}
	}
}
