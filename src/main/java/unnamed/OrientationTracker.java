/*
 * Receives device-orientation sensor angles and turns each into a Surface rotation constant stored
 * in a static field. toActivityOrientation maps that rotation to an ActivityInfo screen
 * orientation. The constructor first works out the device's natural orientation from the current
 * display rotation and configuration, because the mapping depends on whether rotation 0 is
 * portrait or landscape. Events are ignored unless enable has been called through this class.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

public final class OrientationTracker extends OrientationEventListener
{
    /**
     * Shared by all instances; it holds ORIENTATION_UNKNOWN or a Surface.ROTATION_* value and
     * changes only while a tracker is enabled.
     */
    public static int currentOrientation = ORIENTATION_UNKNOWN;

    private int naturalOrientation;
    /**
     * Toggled together with the superclass enable and disable so onOrientationChanged drops events
     * that arrive after disable.
     */
    private boolean enabled = false;

    public OrientationTracker(Context element)
    {
        super(element);
        Configuration config = element.getResources().getConfiguration();
        WindowManager wm = (WindowManager)element.getSystemService(Context.WINDOW_SERVICE);

        int rotation = wm.getDefaultDisplay().getRotation();

        // A landscape screen at rotation 0 or 180, or a portrait screen at 90 or 270, means the
        // natural orientation is landscape; every other combination counts as portrait.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
    }

    @Override
    public void enable()
    {
        enabled = true;
        super.enable();
    }

    @Override
    public void disable()
    {
        enabled = false;
        super.disable();
    }

    /**
     * Names an ActivityInfo screen-orientation constant, returning unknown for anything else,
     * including UNSPECIFIED.
     */
    public static String orientationName(int orientation)
    {
        switch (orientation)
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: return "LandScape";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: return "Portrait";
            case ActivityInfo.SCREEN_ORIENTATION_USER: return "User";
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR: return "Sensor";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: return "Reverse landscape";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: return "Reverse portrait";
            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR: return "Full sensor";
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE: return "User landscape";
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT: return "User portrait";
            case ActivityInfo.SCREEN_ORIENTATION_FULL_USER: return "Full user";
        }

        return "unknown";
    }

    /**
     * Expects a Surface rotation or ORIENTATION_UNKNOWN. ROTATION_90 gives LANDSCAPE on a
     * portrait-natural device but PORTRAIT on a landscape-natural one, and ROTATION_0 falls to the
     * default, the natural orientation.
     */
    public int toActivityOrientation(int screenOrientation)
    {
        if (screenOrientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

        if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            switch (screenOrientation)
            {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else
        {
            switch (screenOrientation)
            {
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    @Override
    public void onOrientationChanged(int  orientation)
    {
        if (!enabled) { return; }
        if (orientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            currentOrientation = ORIENTATION_UNKNOWN;
        }
        else if (orientation < 45 || orientation > 315)
        {
            currentOrientation = Surface.ROTATION_0;
        }
        else if (orientation < 135)
        {
            currentOrientation = Surface.ROTATION_270;
        }
        else if (orientation < 225)
        {
            currentOrientation = Surface.ROTATION_180;
        }
        else
        {
            currentOrientation = Surface.ROTATION_90;
        }

        // The debug message is built but not logged
        new StringBuilder("current orientation ").append(orientationName(toActivityOrientation(currentOrientation)));
    }
}
