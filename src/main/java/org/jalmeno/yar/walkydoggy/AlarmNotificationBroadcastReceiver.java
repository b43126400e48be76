package org.jalmeno.yar.walkydoggy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;

import org.jalmeno.yar.walkydoggy.ui.MainActivity;
import org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Class responsible for showing notifications about
 * the beginning and end of the walk, if the notification
 * was set by an alarm manager when the activity was not
 * in the foreground.
 */
public class AlarmNotificationBroadcastReceiver extends RoboBroadcastReceiver {
	@Inject
	private CurrentActivityInstanceSaver currentActivityInstanceSaver;
	@Inject
	private GoogleAnalyticsHelper googleAnalyticsHelper;

	public void handleReceive(Context context, Intent intent) {
		// A start time of 0 (the stored default) means no walk is running, so this alarm begins a
		// walk. Otherwise it ends one.
		if (new Preferences(context).getStartWalkingTime() == 0) {
			initStartWalkNotification(context);
		} else {
			initEndWalkNotification(context);
		}
	}

	/**
	 * init start walk notification.
	 *
	 * @param context
	 */
	private void initStartWalkNotification(Context context) {
		// A null saved activity means no activity of the app is showing, so the user is notified.
		// Otherwise MainActivity is opened directly with the flag as an extra.
		if (currentActivityInstanceSaver.getCurrentActivity() == null) {
			Preferences preferences = new Preferences(context);
			NotificationManager notifyMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Start and end use different ids (1 and 2), so they do not replace each other. A
			// second start notification replaces the first one.
			notifyMgr.notify(1,
					createNotification(context, MainActivity.START_WALK,
							context.getString(R.string.walk_time)));
			googleAnalyticsHelper.sendEvent("walk", "is started in background", getClass().getSimpleName());
			if (preferences.isStartAdditionalAlarm())
				setupAdditionalAlarm(context, preferences);
		} else {
			Intent intent = createIntentForMainActivity(context);
			intent.putExtra(MainActivity.START_WALK, true);
			context.startActivity(intent);
			googleAnalyticsHelper.sendEvent("walk", "is started in foreground", getClass().getSimpleName());
		}
	}

	/**
	 * NEW_TASK is required when starting an activity from a receiver's Context. CLEAR_TASK drops
	 * the existing task, so MainActivity becomes its root.
	 */
	private static Intent createIntentForMainActivity(Context context) {
		return new Intent(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * init end walk notification.
	 *
	 * @param context
	 */
	private void initEndWalkNotification(Context context) {
		if (currentActivityInstanceSaver.getCurrentActivity() == null) {
			NotificationManager notifyMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.notify(2,
					createNotification(context, MainActivity.END_WALK,
							context.getString(R.string.walk_end)));
			googleAnalyticsHelper.sendEvent("walk", "is finished in background", getClass().getSimpleName());
		} else {
			Intent intent = createIntentForMainActivity(context);
			intent.putExtra(MainActivity.END_WALK, true);
			context.startActivity(intent);
			googleAnalyticsHelper.sendEvent("walk", "is finished in foreground", getClass().getSimpleName());
		}
	}

	/**
	 * Called only when additional alarms are switched on in options. Sets
	 * an additional alarm and cancels it after 10 minutes, counting the walk
	 * as skipped, then switches the additional alarm flag off.
	 *
	 * @param context
	 * @param preferences
	 */
	private void setupAdditionalAlarm(final Context context,
									  final Preferences preferences) {
		// The alarm id is the walking-time count plus one. The cancel recomputes it when the delay
		// ends, so it only matches if the list size is unchanged by then.
		WalkNotificationService.setAdditionalAlarm(context, preferences.getWalkingTimes().size() + 1);
		// The Handler runs on the thread that received the broadcast. The runnable only fires if
		// the process is still alive after ten minutes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				WalkNotificationService.cancelAlarm(context,
						preferences.getWalkingTimes().size() + 1);
				googleAnalyticsHelper.sendEvent("walk", "is skipped after 10 minutes of inactivity", getClass().getSimpleName());
			}
		}, 10 * 60 * 1000L);
		// The flag is cleared at once, so later start alarms set no further additional alarm until
		// it is switched on again.
		preferences.setStartAdditionalAlarm(false);
	}

	/**
	 * Create notification about the start or end of a walk. The pressing on the
	 * notification sends user to the MainActivity. It plays the sound
	 * which is saved in options.
	 *
	 * @param context
	 * @param activityName
	 * @param notificationText
	 * @return
	 */
	private Notification createNotification(Context context,
											String activityName, String notificationText) {
		Preferences preferences = new Preferences(context);
		Intent intent = createIntentForMainActivity(context).putExtra(activityName, true);
		// Intents differing only in extras match the same PendingIntent, so each extra takes a
		// request code of its own; FLAG_UPDATE_CURRENT then only refreshes that notification's.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				activityName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(notificationText).setContentIntent(resultPendingIntent)
				.setAutoCancel(true);
		// The pattern alternates wait and vibrate, 500 ms each, starting with a 500 ms wait.
		mBuilder.setVibrate(
				new long[]{500, 500, 500, 500, 500, 500, 500});
		// The sound is addressed by its raw resource id inside this package.
		mBuilder.setSound(Uri.parse("android.resource://"
				+ context.getPackageName() + "/"
				+ preferences.getSoundResourceID()));
		return mBuilder.build();
	}
}
