/*
 * Holds a time of day as hours and minutes and converts it to and from minutes since midnight.
 * That one number is what compareTo, equals and hashCode all use, so two objects with the same
 * total are interchangeable. The current-time factory reads the local clock through Calendar. Both
 * fields are fixed at construction.
 */
package org.jalmeno.yar.walkydoggy;

import java.util.Calendar;

/**
 * A time of day, in hours and minutes, at which a walk starts. Preferences stores it as its
 * minutes since midnight; times are ordered and compared by that number.
 */
public class AlarmTime implements Comparable<AlarmTime> {
	private static final int MINUTES_IN_HOUR = 60;

	private final int hours;
	private final int minutes;

	public AlarmTime(int hours, int minutes) {
		this.hours = hours;
		this.minutes = minutes;
	}

	public AlarmTime(int alarmTimeInMinutes) {
		// Splits the count by integer division and remainder, so 1110 gives 18 hours and 30
		// minutes. A count of 1440 or more gives hours above 23; for example, 1500 gives 25:00.
		this(alarmTimeInMinutes / MINUTES_IN_HOUR, alarmTimeInMinutes % MINUTES_IN_HOUR);
	}

	public static AlarmTime createAlarmTimeWithCurrentTime() {
		Calendar now = Calendar.getInstance();
		return new AlarmTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getAlarmTimeInMinutes() {
		return hours * MINUTES_IN_HOUR + minutes;
	}

	@Override
	public int compareTo(AlarmTime other) {
		return getAlarmTimeInMinutes() - other.getAlarmTimeInMinutes();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AlarmTime
				&& ((AlarmTime) other).getAlarmTimeInMinutes() == getAlarmTimeInMinutes();
	}

	@Override
	public int hashCode() {
		return getAlarmTimeInMinutes();
	}
}
