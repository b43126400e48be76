/*
 * Shows WalkInfoFragment as the main screen. On the first launch it stores two default walk times
 * and schedules their daily alarms. While resumed, it registers itself with
 * CurrentActivityInstanceSaver and clears that registration in onPause, so the saved instance is
 * set only between those calls. The menu opens the settings and statistics screens. Debuggable
 * builds turn analytics off.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;

import org.jalmeno.yar.walkydoggy.AlarmTime;
import org.jalmeno.yar.walkydoggy.CurrentActivityInstanceSaver;
import org.jalmeno.yar.walkydoggy.Preferences;
import org.jalmeno.yar.walkydoggy.R;
import org.jalmeno.yar.walkydoggy.WalkNotificationService;
import org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper;

public class MainActivity extends SingleFragmentActivity {
    @Inject
    private Preferences preferences;

    @Inject
    private GoogleAnalyticsHelper googleAnalyticsHelper;

    @Inject
    private CurrentActivityInstanceSaver currentActivityInstanceSaver;

    public static final String START_WALK = "StartWalk";
    public static final String END_WALK = "EndWalk";

    @Override
    protected Fragment createFragment() {
        return new WalkInfoFragment();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults are saved before initializeAlarms reads them back, so 08:00 and 18:00 get
        // request codes 0 and 1. The first-time flag is cleared only after the alarms are set.
        if(preferences.isFirstTime()) {
            preferences.saveWalkingTime(new AlarmTime(8, 0));
            preferences.saveWalkingTime(new AlarmTime(18, 0));
            WalkNotificationService.initializeAlarms(this, preferences.getWalkingTimes());
            preferences.setFirstTime(false);
        }
        if(isDebuggable())
            googleAnalyticsHelper.disableGoogleAnalytics();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the null save in onPause, so the saved instance refers to this activity only
        // while it is in the foreground.
        currentActivityInstanceSaver.saveCurrentActivityInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentActivityInstanceSaver.saveCurrentActivityInstance(null);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // True for the two items handled here; any other item's result comes from the superclass.
        boolean isProcessed = true;
        if (item.getItemId() == R.id.action_settings)
            startActivity(new Intent(this, SettingsActivity.class));
        else if (item.getItemId() == R.id.action_statistics)
            startActivity(new Intent(this, StatisticsActivity.class));
        else
            isProcessed = super.onOptionsItemSelected(item);
        return isProcessed;
    }


    public boolean isDebuggable() {
        // FLAG_DEBUGGABLE is one bit in the application flags, and a nonzero AND means the build
        // is debuggable.
        return (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
}
