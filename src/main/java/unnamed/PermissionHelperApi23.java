/*
 * Returns true when every requested permission is already granted, and an empty array counts as
 * granted. Otherwise it asks the system for all of them under requestCode and returns false, so
 * the answer comes later through the activity's permission result callback.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class PermissionHelperApi23 extends PermissionHelper {
    @Override
    public final boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        boolean s = true;
        for (String permission : permissions) {
            int per =
                    ContextCompat.checkSelfPermission(activity, permission);
            if (per != PackageManager.PERMISSION_GRANTED) {
                s = false;
            }
        }
        if (s) return true;

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }
}
