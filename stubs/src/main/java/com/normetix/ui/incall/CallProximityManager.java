// Stands in for the SIP stack: its in-call proximity manager; no sensor is used.
package com.normetix.ui.incall;

import android.content.Context;

import com.normetix.ui.incall.locker.ScreenLocker;

public class CallProximityManager {

	public interface ProximityDirector {
		boolean shouldActivateProximity();

		void onProximityTrackingChanged(boolean acquired);
	}

	public CallProximityManager(Context context, ProximityDirector director, ScreenLocker screenLocker) {
	}

	public void startTracking() {
	}

	public void stopTracking() {
	}

	public void restartTimer() {
	}
}
