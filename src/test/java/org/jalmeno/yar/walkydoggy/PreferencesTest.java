/*
 * Tests Preferences' walk-time rules: finding the next walk, keeping saved times the walk duration
 * plus five minutes apart, and checking that a duration fits every gap. Each test starts from
 * empty storage. The closest-time test fixes the local clock by replacing the default time zone,
 * and restoreTimeZone puts the original back after every test.
 */
package org.jalmeno.yar.walkydoggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Preferences preferences = new Preferences(Device.app());

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to about noon by choosing the time zone. */
    private static void setLocalTimeToNoon() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minutesNow = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        // The zone's offset is the time from UTC now to 12:00, in milliseconds. At 09:20 UTC that
        // is 160 minutes, so local time reads 12:00 give or take the seconds.
        TimeZone.setDefault(new SimpleTimeZone((12 * 60 - minutesNow) * 60 * 1000, "noon"));
    }

    private void save(AlarmTime... times) {
        for (AlarmTime time : times) {
            preferences.saveWalkingTime(time);
        }
    }

    @Test
    public void closestWalkTimeIsTheNextOneTodayOrElseTheFirstOfTomorrow() {
        setLocalTimeToNoon();
        assertEquals(null, preferences.findClosestWalkTime());

        save(new AlarmTime(20, 0), new AlarmTime(6, 0), new AlarmTime(14, 0));
        assertEquals(new AlarmTime(14, 0), preferences.findClosestWalkTime());

        preferences.removeWalkingTime(new AlarmTime(14, 0));
        preferences.removeWalkingTime(new AlarmTime(20, 0));
        save(new AlarmTime(9, 0));
        assertEquals(new AlarmTime(6, 0), preferences.findClosestWalkTime());
    }

    @Test
    public void walkingTimesKeepTheWalkDurationPlusFiveMinutesApart() {
        save(new AlarmTime(8, 0), new AlarmTime(18, 0));

        // With the default 30-minute walk the minimum gap is 35 minutes. So 08:35 is allowed,
        // 07:26 (34 minutes before 08:00) is refused, and at a 60-minute walk 08:35 is also too
        // close.
        assertTrue(preferences.isValidateAddedAlarmTime(new AlarmTime(8, 35)));
        assertFalse(preferences.isValidateAddedAlarmTime(new AlarmTime(7, 26)));
        preferences.saveWalkDuration(60);
        assertFalse(preferences.isValidateAddedAlarmTime(new AlarmTime(8, 35)));

        // A changed time may stay near the time it replaces, not near another one.
        assertTrue(preferences.isValidateChangedAlarmTime(new AlarmTime(8, 0), new AlarmTime(8, 30)));
        assertFalse(preferences.isValidateChangedAlarmTime(new AlarmTime(8, 0), new AlarmTime(17, 30)));
    }

    @Test
    public void walkDurationMustFitEveryGapIncludingTheOneAcrossMidnight() {
        assertTrue(preferences.isValidateWalkDuration(30));
        save(new AlarmTime(0, 30), new AlarmTime(12, 0), new AlarmTime(23, 30));

        // The smallest gap is 60 minutes, from 23:30 across midnight to 00:30, so 55 plus the 5
        // spare minutes fits and 56 does not.
        assertTrue(preferences.isValidateWalkDuration(55));
        assertFalse(preferences.isValidateWalkDuration(56));
    }
}
