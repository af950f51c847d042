/*
 * Keeps a static reference to the most recently created or resumed analytics-enabled activity. The
 * static helpers use it to turn string resource IDs into text before sending Google Analytics hits
 * through the application's shared tracker. Event hits are dropped while no such activity exists
 * or it is finishing; screen-view hits depend only on a static flag.
 */
package com.brivorio.activities;

import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class BrivorioWithAnalytics extends BrivorioActivity {
	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume so that, after returning to an earlier activity, resource lookups
		// use that activity.
		currentActivity = this;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
	}
	public static void trackEventWithResLabels(int category, int action, int label) {
        if (currentActivity != null && !currentActivity.isFinishing()) {
            //if there is no specific context, we won't submit the event
		    trackEventWithLabel(category, action, currentActivity.getString(label));
        }
	}
  public static void trackEventWithLabel(int category, int action, String label) {
        if (currentActivity != null && !currentActivity.isFinishing()) {
              //if there is no specific context, we won't submit the event
    		Tracker tracker = BaseApplication.getTracker();

    		tracker.send(new HitBuilders.EventBuilder()
                      .setCategory(currentActivity.getString(category))
                      .setAction(currentActivity.getString(action))
                      .setLabel(label).build());
        }
	}

    public static void trackScreenView(String screenName) {
        if (screenViewsEnabled) {
            Tracker tracker = BaseApplication.getTracker();

            // The screen name stays set on the tracker for later hits.
            tracker.set("&cd", screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
 
	private static BrivorioWithAnalytics currentActivity;
	public static boolean trackingEnabled;
    private static boolean screenViewsEnabled = true;
}
