package org.jalmeno.yar.walkydoggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import org.jalmeno.yar.walkydoggy.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchSavesDefaultTimesSchedulesThemAndShowsTheWalkScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Preferences preferences = new Preferences(activity);
        assertEquals(2, preferences.getWalkingTimes().size());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        TextView walkTime = (TextView) activity.findViewById(R.id.walk_time);
        System.out.println(walkTime.getText());
        assertTrue(walkTime.getText().toString().startsWith("Next walk: "));
        assertEquals("Start walk", ((Button) activity.findViewById(R.id.start_button)).getText().toString());
    }
}
