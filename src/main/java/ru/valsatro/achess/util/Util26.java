/*
 * Gives the same formatting and day boundaries as the Calendar-based subclass, built on java.time
 * in the system default zone; the year here is printed with four digits, as in "05.03.2024".
 */
package ru.valsatro.achess.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class Util26 extends Util {
	/**
	 * Formatters are immutable, so one static instance per pattern serves all calls.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter
			.ofPattern("dd.MM.yyyy");
	private static final DateTimeFormatter DAY_MONTH_FORMAT = DateTimeFormatter
			.ofPattern("dd.MM");
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
			.ofPattern("HH:mm");
	private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter
			.ofPattern("dd.MM.yyyy HH:mm");

	@Override
	public int year(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
				ZoneId.systemDefault()).getYear();
	}

	public String date(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
				ZoneId.systemDefault()).format(DATE_FORMAT);
	}

	public String dayMonth(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
				ZoneId.systemDefault()).format(DAY_MONTH_FORMAT);
	}

	public String time(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
				ZoneId.systemDefault()).format(TIME_FORMAT);
	}

	public String dateTime(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis),
				ZoneId.systemDefault()).format(DATETIME_FORMAT);
	}

	/**
	 * 
	 * @param i
	 *            - смещение в днях если i == -1 - то не начало завтрешнего, а
	 *            сегодняшнего дня
	 */
	public long getDayEnd(int i) {
		LocalDate d = LocalDate.now();
		// Offset -1 keeps today; otherwise i + 1 days are added, so 0 yields tomorrow's start and
		// 1 the day after.
		if (i != -1)
			d = d.plusDays(i + 1);
		// atStartOfDay takes the first valid instant of the date in the zone, which need not be
		// 00:00 on a transition day.
		return d.atStartOfDay(ZoneId.systemDefault()).toInstant()
				.toEpochMilli();
	}
}
