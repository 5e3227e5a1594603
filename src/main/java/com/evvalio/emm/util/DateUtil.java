package com.evvalio.emm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Date parsing and formatting for the statistics and list pages.
 */
public final class DateUtil {
	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/** Days the app-liveness window reaches back from today. */
	private static final int FORWARD_DAYS = 30;

	private DateUtil() {
	}

	/**
	 * Parses the start of s with the pattern; text after the date is ignored.
	 */
	public static Date parse(String s, String pattern) {
		try {
			// A new format per call, since SimpleDateFormat is not thread-safe; it is lenient, so
			// an out-of-range month or day rolls over instead of failing.
			return new SimpleDateFormat(pattern).parse(s);
		} catch (ParseException e) {
			// ParseException is checked; it is rethrown unchecked with the same message.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Parses a yyyy-MM-dd date; a time after it is ignored.
	 */
	public static Date parse(String s) {
		return parse(s, DATE);
	}

	/**
	 * The date moved by amount units of the Calendar field.
	 */
	public static Date addDate(Date d, int calendarField, int amount) {
		// Calendar.add carries into larger fields: one day after the 31st of January is the 1st of
		// February.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(calendarField, amount);
		return c.getTime();
	}

	/** Today as yyyy-MM-dd. */
	public static String getNowDate() {
		return new SimpleDateFormat(DATE).format(new Date());
	}

	/** The day FORWARD_DAYS days before today as yyyy-MM-dd. */
	public static String getForwardDate() {
		// On the 31st of a 31-day month this gives the 1st of the same month.
		return new SimpleDateFormat(DATE).format(addDate(new Date(), Calendar.DATE, -FORWARD_DAYS));
	}

	/** yyyy-MM-dd HH:mm:ss, or "" for null. */
	public static String formatToDateTime(Date d) {
		return d == null ? "" : new SimpleDateFormat(DATE_TIME).format(d);
	}

	/**
	 * Every day from start to end, both included, as yyyy-MM-dd.
	 */
	public static List<String> getDate(String start, String end) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE);
		Calendar c = Calendar.getInstance();
		// Only the yyyy-MM-dd prefix is read, so the walk starts at midnight whatever time
		// follows.
		c.setTime(format.parse(start));
		Date last = format.parse(end);
		List<String> dates = new ArrayList<String>();
		// Start equal to end gives one day; start after end gives an empty list.
		while (!c.getTime().after(last)) {
			dates.add(format.format(c.getTime()));
			c.add(Calendar.DATE, 1);
		}
		return dates;
	}

	/**
	 * Rewrites a date text such as "2020-01-05 10:11:12.0" in the pattern.
	 */
	public static String parseStr(String date, String pattern) throws ParseException {
		// Only the date part is read, so "2020-01-05 10:11:12.0" with "yyyy-MM-dd HH:mm" gives
		// "2020-01-05 00:00".
		return new SimpleDateFormat(pattern).format(new SimpleDateFormat(DATE).parse(date));
	}
}
