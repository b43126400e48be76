/*
 * Drives the settings, walking-times and statistics screens as a user would, reaching each from
 * MainActivity's menu. Each test checks both the screen and what Preferences and AlarmManager hold
 * afterwards. settings opens the settings fragment; walkingTimes taps its WalkingTimes entry and
 * builds the list screen from the started intent. tap and pick work the list rows and the latest
 * time picker, and message reads and dismisses the latest alert. Every click helper idles the main
 * looper so that dialogs and list updates exist before the next step. Tests start from the
 * defaults: 08:00 and 18:00 with a 30-minute walk.
 */
package org.jalmeno.yar.walkydoggy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jalmeno.yar.walkydoggy.ui.MainActivity;
import org.jalmeno.yar.walkydoggy.ui.SettingsActivity;
import org.jalmeno.yar.walkydoggy.ui.StatisticsActivity;
import org.jalmeno.yar.walkydoggy.ui.WalkDurationEditDialog;
import org.jalmeno.yar.walkydoggy.ui.WalkingTimesActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Preferences preferences = new Preferences(Device.app());

    /** Opens the screen from the main screen's menu, as the user does. */
    private static Activity openFromMenu(int itemId, Class<? extends Activity> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().get();
        // Clicking a menu item only records the started intent. The screen is then built from that
        // intent, after checking that it names the expected class.
        shadowOf(main).clickMenuItem(itemId);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static PreferenceFragment settings() {
        Activity activity = openFromMenu(R.id.action_settings, SettingsActivity.class);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the preference's click listener directly rather than tapping a row, so only
        // preferences that have a listener can be used here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Device.idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The text is read before OK is pressed, because the press dismisses the dialog.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    private static ListFragment walkingTimes() {
        PreferenceFragment settings = settings();
        click(settings, "WalkingTimes");
        Intent started = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(WalkingTimesActivity.class.getName(), started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(WalkingTimesActivity.class, started).setup().visible().get();
        return (ListFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> rows(ListFragment list) {
        ListView listView = list.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row view is made fresh through the adapter without a recycled view, so its text
            // reflects the adapter's current data.
            rows.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(R.id.walkingTime)).getText().toString());
        }
        return rows;
    }

    /** Taps the row, or the view of the row with the id. */
    private static void tap(ListFragment list, int position, int viewId) {
        ListView listView = list.getListView();
        // Builds a fresh row view through the adapter and clicks it, or its child when viewId is
        // not 0, so the click reaches the listeners the adapter set on that view.
        android.view.View row = listView.getAdapter().getView(position, null, listView);
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        Device.idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idle();
    }

    private static TimePickerDialog timePicker() {
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int hours, int minutes) {
        TimePickerDialog dialog = timePicker();
        dialog.updateTime(hours, minutes);
        press(dialog, TimePickerDialog.BUTTON_POSITIVE);
    }

    private static int hourOfAlarm(int requestCode) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Device.alarm(requestCode).triggerAtTime);
        // Gives the alarm's local time as minutes since midnight (18:00 becomes 1080) so it
        // compares directly with getAlarmTimeInMinutes.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** Each saved time has one daily alarm, at its time, under its place in the sorted list, and no other is left. */
    private void assertEachTimeHasItsOwnAlarm() {
        List<AlarmTime> times = preferences.getWalkingTimes();
        for (int i = 0; i < times.size(); i++) {
            // Request code i must belong to the i-th time in sorted order, so after any add,
            // change or remove every alarm's code follows the new positions.
            assertEquals(times.get(i).getAlarmTimeInMinutes(), hourOfAlarm(i));
        }
        int daily = 0;
        for (ScheduledAlarm alarm : Device.alarms()) {
            // Counts only alarms repeating daily, so alarms with other intervals, such as a
            // two-minute reminder, are left out.
            daily += alarm.interval == AlarmManager.INTERVAL_DAY ? 1 : 0;
        }
        assertEquals(times.size(), daily);
    }

    private String enterWalkDuration(PreferenceFragment settings, String value) {
        click(settings, "WalkDuration");
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag(WalkDurationEditDialog.class.getName());
        EditText field = (EditText) dialog.getDialog().findViewById(R.id.walkDuration);
        // The field must open showing the stored duration.
        assertEquals(String.valueOf(preferences.getWalkDuration()), field.getText().toString());
        field.setText(value);
        press((AlertDialog) dialog.getDialog(), AlertDialog.BUTTON_POSITIVE);
        // The summary is what the settings list shows; it changes only when the entry is accepted.
        return settings.findPreference("WalkDuration").getSummary().toString();
    }

    @Test
    public void walkDurationIsSavedOnlyWhenItFitsTheWalkingTimes() {
        PreferenceFragment settings = settings();
        assertEquals("30 min", settings.findPreference("WalkDuration").getSummary().toString());

        assertEquals("45 min", enterWalkDuration(settings, "45"));
        assertEquals(45, preferences.getWalkDuration());

        // An empty entry and 9 both get the minimum-length message, while the summary and the
        // stored value stay at 45.
        assertEquals("45 min", enterWalkDuration(settings, ""));
        assertEquals("A walk must last at least 10 minutes", message());
        assertEquals("45 min", enterWalkDuration(settings, "9"));
        assertEquals("A walk must last at least 10 minutes", message());
        // 08:00 and 18:00 are 600 minutes apart: 600 does not leave 5 minutes before the next walk.
        assertEquals("45 min", enterWalkDuration(settings, "600"));
        assertEquals("This walk duration doesn't fit between the walking times", message());
        assertEquals(45, preferences.getWalkDuration());
    }

    @Test
    public void chosenSoundIsPlayedSavedOnOkAndUsedByTheNotification() throws Exception {
        // Gives every sound a 300 ms length with no preparation delay, so the preview player can
        // reach STARTED as soon as an item is picked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        PreferenceFragment settings = settings();

        click(settings, "SoundResource");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(7, shadowOf(dialog).getItems().length);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Picking item 3 plays it at once, but it is stored only when OK is pressed; the expected
        // resource for that item is big_dog_barking.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(R.raw.big_dog_barking, preferences.getSoundResourceID());

        click(settings, "SoundResource");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCheckedItemPosition());
        // Cancelling after picking item 5 leaves the saved sound unchanged.
        shadowOf(dialog).clickOnItem(5);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(R.raw.big_dog_barking, preferences.getSoundResourceID());

        // Firing the first walk alarm posts notification 1, whose sound URI points at the saved
        // raw resource under the app's package.
        Device.fire(Device.alarm(0));
        assertEquals(Uri.parse("android.resource://org.jalmeno.yar.walkydoggy/" + R.raw.big_dog_barking),
                Device.notification(1).sound);
    }

    @Test
    public void walkingTimesEntryListsTheSavedTimesInOrder() {
        List<String> rows = rows(walkingTimes());

        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("8:00"));
        // Rows use the 12-hour clock, so 18:00 shows as 6:00 PM.
        assertTrue(rows.get(1).startsWith("6:00") && rows.get(1).endsWith("PM"));
    }

    @Test
    public void addedWalkingTimeMustKeepItsDistanceFromTheOthers() {
        ListFragment list = walkingTimes();

        list.getView().findViewById(R.id.addWalkingTimeButton).performClick();
        // 17:40 is only 20 minutes before 18:00, less than the 35 a 30-minute walk needs, so it is
        // refused and nothing is saved.
        pick(17, 40);
        assertEquals("Walking times must be at least the walk duration plus 5 minutes apart", message());
        assertEquals(2, preferences.getWalkingTimes().size());

        list.getView().findViewById(R.id.addWalkingTimeButton).performClick();
        // 12:00 is far enough from both times, so it is saved, sorts in as row 1, and the alarms
        // follow the new order.
        pick(12, 0);
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("12:00"));
        assertEachTimeHasItsOwnAlarm();
    }

    @Test
    public void changedWalkingTimeReplacesTheRowAndItsAlarm() {
        ListFragment list = walkingTimes();

        // A tap on the row opens the picker that changes that time; 17:40 is refused because it is
        // still too close to 18:00.
        tap(list, 0, 0);
        pick(17, 40);
        assertEquals("Walking times must be at least the walk duration plus 5 minutes apart", message());

        // 08:00 becomes 21:00 and moves below 18:00.
        tap(list, 0, 0);
        pick(21, 0);
        assertTrue(rows(list).get(0).startsWith("6:00") && rows(list).get(1).startsWith("9:00"));
        assertEachTimeHasItsOwnAlarm();
    }

    @Test
    public void removedWalkingTimeLosesItsAlarmButTheLastOneStays() {
        ListFragment list = walkingTimes();

        // Deleting works while more than one time remains; both the list and the alarms drop to
        // one.
        tap(list, 0, R.id.delete_alert_button);
        assertEquals(1, rows(list).size());
        assertEachTimeHasItsOwnAlarm();

        tap(list, 0, R.id.delete_alert_button);
        assertEquals("The last walking time can't be removed", message());
        assertEquals(1, preferences.getWalkingTimes().size());
    }

    @Test
    public void statisticsShowTheSavedFigures() {
        for (int i = 0; i < 4; i++) {
            preferences.increaseWalksAmount();
        }
        preferences.increaseSkippedWalksAmount();
        preferences.increaseTotalStepsCounted(1000);
        preferences.increaseTotalWalkDuration(100);

        Activity activity = openFromMenu(R.id.action_statistics, StatisticsActivity.class);

        ListFragment list = (ListFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        ListAdapter adapter = list.getListAdapter();
        // The averages divide the totals by the four walks, so 1000 steps gives 250 and 100
        // minutes gives 25; the skipped walk is counted separately.
        String[] expected = {"Total walks 4", "Skipped walks 1", "Average steps 250", "Average walk duration, min 25"};
        for (int i = 0; i < expected.length; i++) {
            android.view.View row = adapter.getView(i, null, list.getListView());
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.statisticItemName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.statisticItemValue)).getText());
        }
    }
}
