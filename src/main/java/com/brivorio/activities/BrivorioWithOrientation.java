/*
 * Holds orientation state shared by every instance through static fields: onCreate reads the
 * system auto-rotate setting, and orientationHelper maps rotations to activity orientations.
 * getPreferredOrientation returns 2 when auto-rotate is off. Otherwise it converts the tracker's
 * current orientation, and falls back to the display rotation when that conversion yields -1.
 * onPause hands the helper to the data fragment, and onDestroy disables it.
 */
package com.brivorio.activities;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import unnamed.DataFragmentProvider;
import unnamed.OrientationTracker;

/**
 * <b>Abstract</b> implementation of {@link BrivorioActivity} that handles
 * device orientation.
 */
public abstract class BrivorioWithOrientation extends BrivorioActivity implements DataFragmentProvider {
    public static boolean screenMaySleep;
    /**
     * Static, so all instances share one tracker. onPause stores it in the data fragment and
     * onDestroy disables it.
     */
    static OrientationTracker orientationHelper;
    /**
     * Refreshed on each onCreate from the system setting, and false until the first onCreate runs.
     */
    private static boolean autoRotateEnabled;

    public static int getScreenOrientation(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int deviceOrientation = wm.getDefaultDisplay().getRotation();
        // getRotation gives a Surface ROTATION_* value, which the tracker maps to an activity
        // orientation.
        return orientationHelper.toActivityOrientation(deviceOrientation);
    }

    public static int getPreferredOrientation(final Context context) {
        if (!autoRotateEnabled) {
            // With auto-rotate off, the fixed value 2 is returned without consulting the tracker.
            return 2;
        } else {
            final int activityOrientation = orientationHelper.toActivityOrientation(OrientationTracker.currentOrientation);
            // -1 means the tracked orientation has no activity equivalent, so the display's
            // current rotation decides instead.
            if (activityOrientation == -1) {
                return getScreenOrientation(context);
            } else {
                return activityOrientation;
            }
        }
    }

    /**
     * @param context the context whose default display is queried.
     *
     * @return the rotation of the default display for this context.
     */
    public static int getDisplayRotation(final Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public static boolean isAutoRotateEnabled() {
        return autoRotateEnabled;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setting is 1 when auto-rotate is on. If the setting is absent it reads as 0, treated
        // as off.
        autoRotateEnabled = Settings.System.getInt( this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    @Override
    protected void onDestroy() {
        // The static helper can be null here, so it is only disabled when set.
        if (orientationHelper != null) {
            orientationHelper.disable();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            // If no data fragment is available the exception is swallowed, and pausing continues
            // without storing the helper.
            getDataFragment().orientationTracker = orientationHelper;
        } catch (DataFragmentException e) {
            // No data fragment available, so there is nothing to store the helper in
        }
        super.onPause();
    }
}
