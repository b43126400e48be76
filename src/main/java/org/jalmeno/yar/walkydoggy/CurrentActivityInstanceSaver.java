/*
 * Holds one shared activity reference; AlarmNotificationBroadcastReceiver posts a notification
 * when it is null and otherwise starts MainActivity.
 */
package org.jalmeno.yar.walkydoggy;

import android.app.Activity;

import com.google.inject.Singleton;

/**
 * Class saves current activity instance.
 */
@Singleton
public class CurrentActivityInstanceSaver {
	private Activity currentActivity;

	public CurrentActivityInstanceSaver() {
		currentActivity = null;
	}

	public void saveCurrentActivityInstance(Activity activity) {
		currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}
}
