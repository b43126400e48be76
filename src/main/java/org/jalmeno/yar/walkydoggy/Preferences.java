/*
 * Wraps the default shared preferences and owns the keys the app keeps there: the daily walk
 * times, walk duration, flags, the start time of the current walk, statistics counters and the
 * chosen sound. Walk times are stored as a string set of minute values; each change reads them
 * into a fresh integer set, edits it and writes the whole set back. getWalkingTimes turns the set
 * into a sorted AlarmTime list that the lookup and validation methods work from. The flag and
 * start-time setters use commit, the other setters apply.
 */
package org.jalmeno.yar.walkydoggy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class represents Settings of the app.  It handles all operations with data
 * read from shared preferences.
 * <p/>
 * Also, it stores some temporary data: time, when a walk has just started.
 */
public class Preferences {
	public static final String WALKING_TIMES = "WalkingTimes";
	public static final String WALK_DURATION = "WalkDuration";
	private static final String FIRST_TIME = "FirstTime";
	private static final String ADDITIONAL_ALARM = "AdditionalAlarm";
	private static final String START_WALKING_TIME = "StartWalkingTime";
	private static final String WALKS_AMOUNT = "WalksAmount";
	private static final String SKIPPED_WALKS_AMOUNT = "SkippedWalksAmount";
	private static final String TOTAL_COUNTED_STEPS = "TotalCountedSteps";
	private static final String TOTAL_WALK_DURATION = "TotalWalkDuration";
	public static final String SOUND_RESOURCE = "SoundResource";
	private final SharedPreferences sharedPreferences;

	@Inject
	public Preferences(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private SharedPreferences.Editor createEditor() {
		return sharedPreferences.edit();
	}

	/**
	 * Method saves new time in SharedPreferences. It works on a copy of the
	 * stored set and adds walkingTime there, because the set returned by
	 * getStringSet must not be modified.
	 *
	 * @param walkingTime
	 */
	public void saveWalkingTime(AlarmTime walkingTime) {
		Set<Integer> walkingTimes = getWalkingTimesSet();
		// Adding a minute already in the set leaves it unchanged, so a time is never stored twice.
		walkingTimes.add(walkingTime.getAlarmTimeInMinutes());
		SharedPreferences.Editor editor = createEditor();
		editor.putStringSet(WALKING_TIMES, convertIntegerSetToStringSet(walkingTimes));
		editor.apply();
	}

	public void changeWalkingTime(AlarmTime oldWalkingTime, AlarmTime newAlarmTime) {
		Set<Integer> walkingTimes = getWalkingTimesSet();
		// If the old time is absent, remove does nothing and the new time is just added.
		walkingTimes.remove(oldWalkingTime.getAlarmTimeInMinutes());
		walkingTimes.add(newAlarmTime.getAlarmTimeInMinutes());
		SharedPreferences.Editor editor = createEditor();
		editor.putStringSet(WALKING_TIMES, convertIntegerSetToStringSet(walkingTimes));
		editor.apply();
	}

	/**
	 * An empty set comes back when no times are stored; Integer.parseInt throws
	 * NumberFormatException on any non-numeric entry.
	 */
	private Set<Integer> getWalkingTimesSet() {
		return convertStringSetToIntegerSet(sharedPreferences
				.getStringSet(WALKING_TIMES, new HashSet<String>()));
	}

	public ArrayList<AlarmTime> getWalkingTimes() {
		ArrayList<Integer> walkingTimesInMinutes = new ArrayList<>(
				getWalkingTimesSet());
		ArrayList<AlarmTime> walkingTimes = new ArrayList<>();
		for (int walkingTime : walkingTimesInMinutes) {
			walkingTimes.add(new AlarmTime(walkingTime));
		}
		// Sorted by AlarmTime's own ordering; findClosestWalkTime and isValidateWalkDuration rely
		// on that order.
		Collections.sort(walkingTimes);
		return walkingTimes;
	}

	public void removeWalkingTime(AlarmTime walkingTime) {
		Set<Integer> walkingTimes = getWalkingTimesSet();
		walkingTimes.remove(walkingTime.getAlarmTimeInMinutes());
		SharedPreferences.Editor editor = createEditor();
		editor.putStringSet(WALKING_TIMES, convertIntegerSetToStringSet(walkingTimes));
		editor.apply();
	}

	public void saveWalkDuration(int walkDuration) {
		SharedPreferences.Editor editor = createEditor();
		editor.putInt(WALK_DURATION, walkDuration);
		editor.apply();
	}

	public int getWalkDuration() {
		// Defaults to 30 minutes when never saved.
		return sharedPreferences.getInt(WALK_DURATION, 30);
	}

	/**
	 * Returns the first sorted time later than now, or wraps to the first time of the list when
	 * none is later, and null when no times are saved; a time equal to now is not picked.
	 */
	public AlarmTime findClosestWalkTime() {
		ArrayList<AlarmTime> walkingTimes = getWalkingTimes();
		if (!walkingTimes.isEmpty()) {

			AlarmTime currentTime = AlarmTime.createAlarmTimeWithCurrentTime();

			Iterator<AlarmTime> iterator = walkingTimes.iterator();
			while (iterator.hasNext()) {
				AlarmTime time = iterator.next();
				if (time.compareTo(currentTime) > 0)
					return time;
			}

			return walkingTimes.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Each pair of times must be at least walk duration + 5 minutes apart. With 30 minutes, a gap
	 * of 34 fails and 35 passes. The distance is wrapped past midnight, as in the duration check.
	 */
	public boolean isValidateAddedAlarmTime(AlarmTime newAlarmTime) {
		for (AlarmTime alarmTime : getWalkingTimes()) {
			int between = Math.abs(newAlarmTime.getAlarmTimeInMinutes()
					- alarmTime.getAlarmTimeInMinutes());
			between = Math.min(between, 24 * 60 - between);
			if (between < getWalkDuration() + 5)
				return false;
		}
		return true;
	}

	public boolean isValidateChangedAlarmTime(AlarmTime oldAlarmTime, AlarmTime newAlarmTime) {

		for (AlarmTime alarmTime : getWalkingTimes()) {
			int between = Math.abs(newAlarmTime.getAlarmTimeInMinutes()
					- alarmTime.getAlarmTimeInMinutes());
			between = Math.min(between, 24 * 60 - between);
			// A clash with the old time is ignored, since that entry is being replaced.
			if (between < getWalkDuration() + 5)
				if(alarmTime.getAlarmTimeInMinutes() != oldAlarmTime.getAlarmTimeInMinutes())
					return false;
		}
		return true;
	}

	public boolean isValidateWalkDuration(int walkDuration) {
		// Compares each time with its sorted neighbour: with a duration of 30, times 60 and 90 are
		// 30 apart, below 35, so the check fails. getWalkingTimes re-reads and sorts on each call
		// in this loop.
		for (int i = 0; i < getWalkingTimes().size() - 1; ++i) {
			int between = Math.abs(getWalkingTimes().get(i)
					.getAlarmTimeInMinutes()
					- getWalkingTimes().get(i + 1).getAlarmTimeInMinutes());
			if (between < walkDuration + 5)
				return false;
		}
		// Checks the gap across midnight. With first 60 and last 1380, the gap is 60 + 1440 - 1380
		// = 120. With one time the gap is 1440. With no times every duration fits.
		if (getWalkingTimes().isEmpty())
			return true;
		int between = Math.abs((getWalkingTimes().get(0).getAlarmTimeInMinutes() + 24 * 60)
				- getWalkingTimes().get(getWalkingTimes().size() - 1).getAlarmTimeInMinutes());
		if (between < walkDuration + 5)
			return false;
		return true;
	}

	public boolean isFirstTime() {
		// True until setFirstTime(false) is stored.
		return sharedPreferences.getBoolean(FIRST_TIME, true);
	}

	public void setFirstTime(boolean firstTime) {
		SharedPreferences.Editor editor = createEditor();
		editor.putBoolean(FIRST_TIME, firstTime);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}

	public boolean isStartAdditionalAlarm() {
		// Defaults to true; the alarm receiver sets it to false after scheduling the additional
		// alarm.
		return sharedPreferences.getBoolean(ADDITIONAL_ALARM, true);
	}

	public void setStartAdditionalAlarm(boolean isNeeded) {
		SharedPreferences.Editor editor = createEditor();
		editor.putBoolean(ADDITIONAL_ALARM, isNeeded);
		editor.commit();
	}

	/**
	 * Stores time in milliseconds of walk start.
	 *
	 * @param startWalkingTime
	 */
	public void saveStartWalkingTime(long startWalkingTime) {
		SharedPreferences.Editor editor = createEditor();
		editor.putLong(START_WALKING_TIME, startWalkingTime);
		editor.commit();
	}

	public long getStartWalkingTime() {
		// 0 means no walk has started; AlarmNotificationBroadcastReceiver uses this to choose a
		// start or an end notification.
		return sharedPreferences.getLong(START_WALKING_TIME, 0);
	}

	private static Set<String> convertIntegerSetToStringSet(
			Set<Integer> intSet) {
		Set<String> stringSet = new HashSet<String>(intSet.size());
		for (Integer number : intSet) {
			stringSet.add(number.toString());
		}
		return stringSet;
	}

	private static Set<Integer> convertStringSetToIntegerSet(
			Set<String> stringSet) {
		Set<Integer> intSet = new HashSet<Integer>(stringSet.size());
		for (String string : stringSet) {
			intSet.add(Integer.parseInt(string));
		}
		return intSet;
	}

	/**
	 * Methods are used for statistics
	 */
	public int getWalksAmount() {
		return sharedPreferences.getInt(WALKS_AMOUNT, 0);
	}

	public void increaseWalksAmount() {
		// Read and write are separate steps, so the new value is the stored value plus one at the
		// time of the read.
		int walksAmount = getWalksAmount();
		SharedPreferences.Editor editor = createEditor();
		editor.putInt(WALKS_AMOUNT, walksAmount + 1);
		editor.apply();
	}

	public int getSkippedWalksAmount() {
		return sharedPreferences.getInt(SKIPPED_WALKS_AMOUNT, 0);
	}

	public void increaseSkippedWalksAmount() {
		int skippedWalksAmount = getSkippedWalksAmount();
		SharedPreferences.Editor editor = createEditor();
		editor.putInt(SKIPPED_WALKS_AMOUNT, skippedWalksAmount + 1);
		editor.apply();
	}

	public int getAverageCountedSteps() {
		long walksAmount = getWalksAmount();
		// Integer division of the long step total by the walk count: 2500 steps over 3 walks gives
		// 833; with zero walks it returns 0 instead of dividing.
		return walksAmount == 0 ? 0 : (int) (sharedPreferences.getLong(
				TOTAL_COUNTED_STEPS, 0) / walksAmount);
	}

	public void increaseTotalStepsCounted(int stepsCounted) {
		long totalStepsCounted = sharedPreferences.getLong(
				TOTAL_COUNTED_STEPS, 0);
		SharedPreferences.Editor editor = createEditor();
		editor.putLong(TOTAL_COUNTED_STEPS, totalStepsCounted + stepsCounted);
		editor.apply();
	}

	public int getAverageWalkDuration() {
		int walksAmount = getWalksAmount();
		// Same integer average for durations: a total of 100 over 3 walks gives 33, and zero walks
		// gives 0.
		return walksAmount != 0 ? sharedPreferences.getInt(TOTAL_WALK_DURATION,
				0) / walksAmount : 0;
	}

	public void increaseTotalWalkDuration(int lastWalkDuration) {
		int totalWalkDuration = sharedPreferences.getInt(TOTAL_WALK_DURATION,
				0);
		SharedPreferences.Editor editor = createEditor();
		editor.putInt(TOTAL_WALK_DURATION, totalWalkDuration + lastWalkDuration);
		editor.apply();
	}

	public void saveSoundResourceID(int resourceID) {
		SharedPreferences.Editor editor = createEditor();
		editor.putInt(SOUND_RESOURCE, resourceID);
		editor.apply();
	}

	public int getSoundResourceID() {
		// Defaults to the bundled barking_1 raw resource.
		return sharedPreferences.getInt(SOUND_RESOURCE, R.raw.barking_1);
	}
}
