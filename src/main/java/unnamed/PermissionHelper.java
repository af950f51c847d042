/*
 * Picks, on first use, the permission helper for the running API level: API 23 and above get
 * PermissionHelperApi23, older levels get this base class, whose requestPermissions simply reports
 * true.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

public class PermissionHelper {
    private static PermissionHelper instance;

    protected PermissionHelper() {}

    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                // The second null check inside the lock keeps two racing callers from both
                // creating an instance.
                if (instance == null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        instance = new PermissionHelperApi23();
                    } else {
                        instance = new PermissionHelper();
                    }
                }
            }
        }
        return instance;
    }

    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        return true;
    }

}
