package org.jalmeno.yar.walkydoggy.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;

import org.jalmeno.yar.walkydoggy.AlarmTime;
import org.jalmeno.yar.walkydoggy.Preferences;
import org.jalmeno.yar.walkydoggy.R;
import org.jalmeno.yar.walkydoggy.WalkNotificationService;
import org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper;

import roboguice.fragment.provided.RoboListFragment;
import roboguice.inject.InjectView;

/**
 * Edits the list of walking times. Each time's alarm is keyed by its index in the preferences
 * list, so every add, change or removal sets the alarms of the whole list again.
 */
public class WalkingTimesFragment extends RoboListFragment implements WalkingTimeListAdapter.Callbacks {

    @Inject
    private WalkingTimeListAdapter adapter;
    @InjectView(R.id.addWalkingTimeButton)
    private FloatingActionButton addWalkingTimeButton;
    @Inject
    private Preferences preferences;
    @Inject
    private GoogleAnalyticsHelper googleAnalyticsHelper;

    public WalkingTimesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walking_times, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter.setCallbacks(this);
        // The adapter starts on a copy of the list; later updates pass the preferences list
        // itself.
        adapter.setWalkingTimeList(new ArrayList<>(preferences.getWalkingTimes()));
        setListAdapter(adapter);

        addWalkingTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePickerDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsHelper.sendView(getClass().getName());
    }

    /**
     * Shows dialog for adding new walking time
     */
    public void openTimePickerDialog() {
        Calendar currentTime = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    // Guards against onTimeSet firing more than once for one dialog, which would
                    // add the same time twice.
                    private boolean isCalled = false;
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (!isCalled) {
                            addWalkingTime(hourOfDay, minute);
                        }
                        isCalled = true;
                    }
                }, currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), true);
        timePickerDialog.setTitle(R.string.select_time);
        timePickerDialog.show();
    }

    /**
     * Validate and add new walking time
     * @param hours - hours value
     * @param minutes - minutes value
     */
    public void addWalkingTime(int hours, int minutes) {
        AlarmTime newAlarmTime = new AlarmTime(hours, minutes);
        // Only times that pass validation are saved; any other time shows a message instead.
        if (preferences.isValidateAddedAlarmTime(newAlarmTime)) {
            preferences.saveWalkingTime(newAlarmTime);
            ((WalkingTimeListAdapter) getListAdapter()).setWalkingTimeList(preferences.getWalkingTimes());
            // The times after the new one move down a place, so every alarm is keyed again.
            WalkNotificationService.initializeAlarms(getActivity(), preferences.getWalkingTimes());
            googleAnalyticsHelper.sendEvent("walk time", "is added", getClass().getSimpleName());
        } else {
            new ValidationInfoDialog(getActivity(), getString(R.string.invalid_walking_time)).show();
        }
    }

    private void removeWalkingTime(int position) {
        // Removes by value, using the entry read at the given position.
        preferences.removeWalkingTime(preferences.getWalkingTimes().get(position));
        ((WalkingTimeListAdapter) getListAdapter()).setWalkingTimeList(preferences.getWalkingTimes());
        // The times after the removed one move up a place, which frees the old last index.
        WalkNotificationService.initializeAlarms(getActivity(), preferences.getWalkingTimes());
        WalkNotificationService.cancelAlarm(getActivity(), preferences.getWalkingTimes().size());
        googleAnalyticsHelper.sendEvent("walk time", "is deleted", getClass().getSimpleName());
    }

    /**
     * Shows dialog for changing selected walking time
     * @param position - position of walking time in list
     */
    @Override
    public void onChangeWalkingTime(final int position) {
        final AlarmTime changedTime = preferences.getWalkingTimes().get(position);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        // Same single-call guard as in openTimePickerDialog.
                        private boolean isCalled = false;
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (!isCalled) {
                                changeWalkingTime(new AlarmTime(hourOfDay, minute), position);
                            }
                            isCalled = true;
                        }
                    }, changedTime.getHours(), changedTime.getMinutes(), true);
            timePickerDialog.setTitle(R.string.select_time);
            timePickerDialog.show();
    }

    /**
     * Validate and change walking time
     * @param newAlarmTime - new walking time
     * @param position - position of walking time in list
     */
    private void changeWalkingTime(AlarmTime newAlarmTime, int position) {
        AlarmTime oldAlarmTime = preferences.getWalkingTimes().get(position);
        if (preferences.isValidateChangedAlarmTime(oldAlarmTime, newAlarmTime)) {
            preferences.changeWalkingTime(oldAlarmTime, newAlarmTime);
            ((WalkingTimeListAdapter) getListAdapter()).setWalkingTimeList(preferences.getWalkingTimes());
            // The new time may sort to another place, so every alarm is keyed again.
            WalkNotificationService.initializeAlarms(getActivity(), preferences.getWalkingTimes());
            googleAnalyticsHelper.sendEvent("walk time", "is changed", getClass().getSimpleName());
        } else {
            new ValidationInfoDialog(getActivity(), getString(R.string.invalid_walking_time)).show();
        }
    }

    /**
     * Validates and removes selected walking time
     * @param position - position of walking time in list
     */
    @Override
    public void onRemoveWalkingTime(int position) {
        // At least one walking time always remains; removing the last one is refused with a
        // message.
        if (preferences.getWalkingTimes().size() > 1) {
            removeWalkingTime(position);
        } else {
            new ValidationInfoDialog(getActivity(), getString(R.string.delete_last_walking_time)).show();
        }
    }

}
