/*
 * Runs a single walk on the main screen. It uses the start, skip and stop buttons, a pedometer
 * step count and a one-second CountDownTimer that fills a progress bar over the walk length set in
 * Preferences. The walk's start time is stored in Preferences, where zero means no walk is
 * running, so onResume can rebuild the timer from the elapsed time after the fragment is
 * recreated. Intent extras choose the mode: START_WALK shows the start and skip buttons, and
 * END_WALK finishes a walk. Start, skip and stop also set or cancel alarms through
 * WalkNotificationService.
 */
package org.jalmeno.yar.walkydoggy.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.Calendar;

import org.jalmeno.md.drivers.Pedometer;
import org.jalmeno.md.drivers.steps.StepListener;
import org.jalmeno.yar.walkydoggy.AlarmTime;
import org.jalmeno.yar.walkydoggy.Preferences;
import org.jalmeno.yar.walkydoggy.R;
import org.jalmeno.yar.walkydoggy.WalkNotificationService;
import org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper;
import org.jalmeno.yar.walkydoggy.util.ImageUtil;
import org.jalmeno.yar.walkydoggy.util.TimeFormatUtil;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

public class WalkInfoFragment extends RoboFragment implements StepListener {
    @Inject
    private Preferences preferences;
    @Inject
    private TimeFormatUtil timeFormatUtil;
    @Inject
    private GoogleAnalyticsHelper googleAnalyticsHelper;

    @InjectView(R.id.horizontalProgressBar)
    private ProgressBar progressBar;
    @InjectView(R.id.steps_count)
    private TextView stepsCountText;
    @InjectView(R.id.walk_time)
    private TextView progressText;

	@InjectView(R.id.start_button)
	private Button walkStartButton;

	@InjectView(R.id.skip_button)
	private Button walkSkipButton;

	@InjectView(R.id.stop_button)
	private Button walkStopButton;

    @InjectView(R.id.imageWithDog)
    private ImageView dogImage;

    /**
     * Built by initProgressTimer. onResume always builds one, on both of its branches, before any
     * button can start or cancel it or onPause can cancel it.
     */
    private CountDownTimer progressTimer;

    /**
     * Seconds per minute. With SECOND, the number of milliseconds per second, it turns the walk
     * duration from minutes into milliseconds: 30 minutes gives 30*60*1000 = 1,800,000 ms.
     */
    private static final int MINUTE_INTERVAL = 60;

    private Pedometer pedometer;

    /**
     * Gates onStep. While it is true, step counts are shown. Once stopWalk clears it, the next
     * step callback stops the pedometer.
     */
    private boolean stepsAreCounted = false;

    private static final int SECOND = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // One pedometer serves the whole fragment, and it reports counts back through onStep.
        pedometer = new Pedometer(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dogImage.setImageBitmap(ImageUtil.createCircledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dog)));

        initButtonsOnClickListeners();
    }

    private void initButtonsOnClickListeners() {
        walkStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                startWalk();
            }
        });

        walkSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                skipWalk();
            }
        });

        walkStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {
                stopWalk();
            }
        });
    }

	@Override
	public void onStart() {
	    super.onStart();

		// When alarm is activated because of the user missed walking
		if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey(
				MainActivity.START_WALK)) {
			// Change button's and skip's visibility
			progressText.setText(getString(R.string.walk_time));
			walkStartButton.setText(R.string.start_walk);
			walkSkipButton.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsHelper.sendView(getClass().getName());
        // When alarm for end of walk went off
        if (getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().containsKey(
            MainActivity.END_WALK)) {
                // Finishes the walk and removes END_WALK, so the check that START_WALK is absent
                // does not run in the same pass.
                handleWalkEnd();
        } else if (getActivity().getIntent().getExtras() == null || !getActivity().getIntent().getExtras().containsKey(
            MainActivity.START_WALK)) {
            // Skipped when START_WALK is present, because onStart has already set the walk-time
            // prompt.
            showNextWalkTime();
        }
        // When screen orientation changed, user returned to walks when walk hadn't started
        if (preferences.getStartWalkingTime() == 0) {
            // The timer is built for the full duration but not started, so a later startWalk only
            // has to call start().
            initProgressTimer(0);
        // If walk process was interrupted
        } else {
            resumeWalk();
        }
    }

    /**
     * Adds the full configured duration, not the measured time, and clears the start time. The
     * pedometer keeps counting, and the stop button is relabelled so the user ends the counting
     * themselves.
     */
    private void handleWalkEnd() {
        pedometer.Resume();
        stepsAreCounted = true;
        preferences.increaseTotalWalkDuration(preferences.getWalkDuration());
        setUpViewsAfterFinishWalk();
        preferences.saveStartWalkingTime(0);
        // Without this, a later onResume that sees the same intent would add the duration to the
        // total a second time.
        getActivity().getIntent().removeExtra(MainActivity.END_WALK);
    }

    private void startWalk() {
        stepsAreCounted = true;
        pedometer.Start();
        // Resets the counters so the count shown starts from zero for this walk.
        pedometer.resetCounters();

        // Remove end alarm
        WalkNotificationService.cancelAlarm(getActivity(), preferences.getWalkingTimes().size() + 1);
        // Sets up alarm for next planned walk
        if (walkStartButton.getText().equals(getString(R.string.start_walk_now))) {
            // The start_walk_now label is only set by skipWalk, so this branch arms the alarm for
            // the next planned walk after a skipped one, keyed by its index.
            AlarmTime closestTime = preferences.findClosestWalkTime();
            WalkNotificationService.setAlarm(getActivity(), preferences.getWalkingTimes().indexOf(closestTime), closestTime, true);
        }
        // The start time must be saved first, because the end alarm is computed from it. A
        // 30-minute walk gives the start time plus 1,800,000 ms.
        preferences.saveStartWalkingTime(Calendar.getInstance().getTimeInMillis());
        WalkNotificationService.setEndWalkAlarm(getActivity(), preferences.getStartWalkingTime() + preferences.getWalkDuration()*MINUTE_INTERVAL*SECOND);
        setUpViewsForWalkProcess();
        // Uses the idle timer that onResume or stopWalk built at full length.
        progressTimer.start();
        preferences.setStartAdditionalAlarm(true);
        preferences.increaseWalksAmount();
    }

    private void skipWalk() {
        preferences.increaseSkippedWalksAmount();

        // Remove end alarm
        WalkNotificationService.cancelAlarm(getActivity(), preferences.getWalkingTimes().size() + 1);
        showNextWalkTime();
        walkStartButton.setText(R.string.start_walk_now);
        walkSkipButton.setVisibility(View.GONE);
        preferences.setStartAdditionalAlarm(true);

        // Clears the start mode, so a later onResume shows the next walk time instead of the skip
        // prompt.
        getActivity().getIntent().removeExtra(MainActivity.START_WALK);
        googleAnalyticsHelper.sendEvent("walk", "is skipped", getClass().getSimpleName());
    }

    private void stopWalk() {
        stepsAreCounted = false;
        pedometer.Stop();
        // Adds the pedometer's count to the running total before the counters can be reset by the
        // next start.
        preferences.increaseTotalStepsCounted(pedometer.getSteps());
        // After handleWalkEnd the start time is already zero and the full duration has been
        // counted, so this adds nothing twice. Elapsed minutes are truncated: 12 min 50 s adds 12.
        if (preferences.getStartWalkingTime() != 0) {
            preferences.increaseTotalWalkDuration(
                    (int) ((Calendar.getInstance().getTimeInMillis() - preferences.getStartWalkingTime()) / (SECOND*MINUTE_INTERVAL)));
            preferences.saveStartWalkingTime(0);
        }
        progressTimer.cancel();
        setUpViewsForNextWalkInfo();
        // The start time is zero by now, so this builds a full-length idle timer for the next
        // start.
        initProgressTimer(preferences.getStartWalkingTime());
        WalkNotificationService.cancelAlarm(getActivity(), -1);

        getActivity().getIntent().removeExtra(MainActivity.START_WALK);
        googleAnalyticsHelper.sendEvent("walk", "is stopped", getClass().getSimpleName());
    }

    private void setUpViewsForNextWalkInfo() {
        showNextWalkTime();
        walkStopButton.setVisibility(View.GONE);
        walkStartButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        stepsCountText.setVisibility(View.GONE);
    }

    private void resumeWalk() {
        pedometer.Resume();
        stepsAreCounted = true;
        // Passing the elapsed time makes the countdown cover only what remains: a 30-minute walk
        // started 10 minutes ago counts down 20 minutes. If the walk is already overdue, the
        // countdown is not positive, and CountDownTimer calls onFinish at once.
        initProgressTimer(Calendar.getInstance().getTimeInMillis() - preferences.getStartWalkingTime());
        setUpViewsForWalkProcess();
        progressTimer.start();
    }

    private void showNextWalkTime() {
        AlarmTime closestAlarm = preferences.findClosestWalkTime();
        if (closestAlarm == null) {
            progressText.setText(getResources().getString(R.string.set_walk_time));
        } else {
            progressText.setText(getResources().getString(R.string.next_walk) + timeFormatUtil.formatAlarmTime(closestAlarm));
        }
    }

	private void setUpViewsForWalkProcess() {
		walkSkipButton.setVisibility(View.GONE);
		walkStartButton.setVisibility(View.GONE);
		walkStopButton.setVisibility(View.VISIBLE);
		stepsCountText.setVisibility(View.VISIBLE);
		stepsCountText.setText(getString(R.string.steps_counted) + pedometer.getSteps());
		progressBar.setVisibility(View.VISIBLE);
        progressBar.setScaleY(4f);
		// The maximum is in seconds, to match the seconds that setNewProgressStatus receives.
		progressBar.setMax(preferences.getWalkDuration()*MINUTE_INTERVAL);
		progressText.setText(getString(R.string.time_left) + preferences.getWalkDuration() +
                getString(R.string.minutes));
	}

    private void setUpViewsAfterFinishWalk() {
        progressText.setText(getString(R.string.walk_end));
        progressBar.setVisibility(View.INVISIBLE);
        walkStopButton.setText(R.string.stop_steps_counting);
        walkStopButton.setVisibility(View.VISIBLE);
        stepsCountText.setVisibility(View.VISIBLE);
        walkStartButton.setVisibility(View.GONE);
    }

    /**
     * Ticks report the seconds since the walk began, not since the timer started, because they
     * subtract from the full duration. With a 30-minute walk and 20 minutes left, the first tick
     * gives about 600 s.
     */
    private void initProgressTimer(long millisGone) {
        final long walkDurationInMillis = preferences.getWalkDuration()*MINUTE_INTERVAL*SECOND;
        progressTimer = new CountDownTimer(walkDurationInMillis - millisGone, SECOND) {
            @Override
            public void onTick(final long millisUntilFinished) {
                setNewProgressStatus((walkDurationInMillis - millisUntilFinished)/SECOND);
            }

            @Override
            public void onFinish() {
                setNewProgressStatus(walkDurationInMillis / SECOND);
            }
        };
    }

	private void setNewProgressStatus(long secondsGone) {
        progressBar.setProgress((int) secondsGone);
		// getString needs an attached fragment, so only the text update is guarded. Remaining
		// minutes are truncated: 125 s gone on a 30-minute walk shows 28.
		if (isAdded()) {
            long minutes = preferences.getWalkDuration() - (secondsGone / MINUTE_INTERVAL);
            progressText.setText(getString(R.string.time_left) + minutes + getString(R.string.minutes));
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Pauses counting and drops the timer. onResume rebuilds both from the stored start time.
        pedometer.Pause();
        progressTimer.cancel();
    }

    @Override
    public void onStep(final int stepsCounted) {
        // Step callbacks may arrive off the UI thread, so the text is posted with runOnUiThread.
        // The update is skipped when the fragment has no activity.
        if (stepsAreCounted) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stepsCountText.setText(getString(R.string.steps_counted) + stepsCounted);
                    }
                });
            }
        } else {
            // After a stop, the first callback shuts the pedometer down. stopWalk has already
            // added the walk's count to the totals.
            pedometer.Stop();
        }
    }
}
