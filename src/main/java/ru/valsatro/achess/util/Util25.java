/*
 * Formats times with a shared Calendar in the default zone and a shared buffer, and computes day
 * boundaries for the base class. Each method first resets both from its own argument, so no call
 * depends on an earlier one.
 */
package ru.valsatro.achess.util;

import java.util.Calendar;

public class Util25 extends Util {
	private StringBuilder buf = new StringBuilder(32);
	private final Calendar cal = Calendar
			.getInstance();

	public int year(long millis) {
		cal.setTimeInMillis(millis);
		return cal.get(Calendar.YEAR);
	}

	public String date(long millis) {
		cal.setTimeInMillis(millis);
		buf.setLength(0);
		int i;
		buf.append(i = cal.get(Calendar.DATE));
		if (i < 10)
			buf.insert(0, '0');
		buf.append('.');
		// Calendar months count from zero, hence the +1.
		buf.append(i = cal.get(Calendar.MONTH) + 1);
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		buf.append('.');
		// Two-digit year: 2024 gives 24 and 2005 is padded to 05, so 5 March 2024 becomes
		// "05.03.24".
		buf.append(i = cal.get(Calendar.YEAR) % 1000);
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		return buf.toString();
	}

	public String dayMonth(long millis) {
		cal.setTimeInMillis(millis);
		buf.setLength(0);
		int i;
		buf.append(i = cal.get(Calendar.DATE));
		if (i < 10)
			buf.insert(0, '0');
		buf.append('.');
		buf.append(i = cal.get(Calendar.MONTH) + 1);
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		return buf.toString();
	}

	public String time(long millis) {
		cal.setTimeInMillis(millis);
		buf.setLength(0);
		int i;
		buf.append(i = cal.get(Calendar.HOUR_OF_DAY));
		if (i < 10)
			buf.insert(0, '0');
		buf.append(':');
		buf.append(i = cal.get(Calendar.MINUTE));
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		return buf.toString();
	}

	public String dateTime(long millis) {
		cal.setTimeInMillis(millis);
		buf.setLength(0);
		int i;
		buf.append(i = cal.get(Calendar.DATE));
		if (i < 10)
			buf.insert(0, '0');
		buf.append('.');
		buf.append(i = cal.get(Calendar.MONTH) + 1);
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		buf.append('.');
		buf.append(i = cal.get(Calendar.YEAR) % 1000);
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		buf.append(' ');
		buf.append(i = cal.get(Calendar.HOUR_OF_DAY));
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		buf.append(':');
		buf.append(i = cal.get(Calendar.MINUTE));
		if (i < 10)
			buf.insert(buf.length() - 1, '0');
		return buf.toString();
	}

	public long getDayEnd(int i) {
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Offset i becomes i + 1 days after today's midnight; i = -1 keeps today's midnight and i
		// = 0 gives tomorrow's.
		if (++i != 0) {
			cal.add(Calendar.DATE, i);
		}
		return cal.getTimeInMillis();
	}
}
