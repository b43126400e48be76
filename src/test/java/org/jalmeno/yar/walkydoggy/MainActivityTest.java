/*
 * Checks what the main screen does on its first start and how it uses analytics; each test
 * launches MainActivity fresh. Native graphics mode makes bitmap pixels real, so the dog picture's
 * transparency can be read. The first test reads stored times and scheduled alarms through
 * Preferences and Device. The second sets the debuggable flag before launch. The third opens two
 * screens, then inspects the analytics singleton's internal state by reflection.
 */
package org.jalmeno.yar.walkydoggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Field;
import java.util.Set;

import org.jalmeno.yar.walkydoggy.ui.MainActivity;
import org.jalmeno.yar.walkydoggy.ui.StatisticsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void firstLaunchSavesDefaultTimesSchedulesThemAndShowsTheWalkScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        Preferences preferences = new Preferences(activity);
        assertEquals(new AlarmTime(8, 0), preferences.getWalkingTimes().get(0));
        assertEquals(new AlarmTime(18, 0), preferences.getWalkingTimes().get(1));
        assertNotNull(Device.alarm(0));
        assertNotNull(Device.alarm(1));
        String nextWalk = ((TextView) activity.findViewById(R.id.walk_time)).getText().toString();
        AlarmTime closest = preferences.findClosestWalkTime();
        // The closest time depends on when the test runs, so the expected text follows it: 8:00
        // for the morning walk, otherwise 6:00, the 12-hour form of 18:00.
        assertTrue(nextWalk.startsWith("Next walk: " + (closest.getHours() == 8 ? "8:00" : "6:00")));
        assertEquals("Start walk", ((Button) activity.findViewById(R.id.start_button)).getText().toString());

        Bitmap dog = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageWithDog)).getDrawable()).getBitmap();
        assertEquals(dog.getWidth(), dog.getHeight());
        // Alpha is the top byte of an ARGB pixel. The corner lies outside the circle and must be
        // fully transparent (0); the centre lies inside and must be fully opaque (255).
        assertEquals(0, dog.getPixel(0, 0) >>> 24);
        assertEquals(255, dog.getPixel(dog.getWidth() / 2, dog.getHeight() / 2) >>> 24);
    }

    @Test
    public void debuggableBuildOptsOutOfAnalytics() {
        Device.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Device.app());
        analytics.setAppOptOut(false);

        Robolectric.setupActivity(MainActivity.class);

        assertTrue(analytics.getAppOptOut());
    }

    @Test
    public void everyScreenReportsToOneAutoTrackingTracker() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        Robolectric.setupActivity(StatisticsActivity.class);

        // The analytics instance keeps the trackers that report activities by themselves in a set.
        Set<?> autoTrackers = null;
        // Takes the field whose declared type is exactly Set; if several match, the last one found
        // is used.
        for (Field field : GoogleAnalytics.class.getDeclaredFields()) {
            if (field.getType() == Set.class) {
                field.setAccessible(true);
                autoTrackers = (Set<?>) field.get(GoogleAnalytics.getInstance(Device.app()));
            }
        }
        // After two screens have started, at most one auto-tracking tracker may exist, so the
        // screens must share one rather than each adding its own.
        assertTrue(autoTrackers.size() <= 1);
    }
}
