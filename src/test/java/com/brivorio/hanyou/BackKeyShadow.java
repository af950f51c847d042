/*
 * Replaces Activity.onBackPressed for every activity in the annotated tests. The replacement reads
 * the real activity's FragmentManager, pops one back stack entry at once if it can, and otherwise
 * finishes the activity.
 */
package com.brivorio.hanyou;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The back key as the framework handles it (Robolectric's own shadow only finishes the activity):
 * the activity's fragment back stack is popped first, and only an empty one finishes the activity.
 * Use with {@code @Config(shadows = BackKeyShadow.class)}.
 */
@Implements(Activity.class)
public class BackKeyShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Once state is saved the manager refuses back stack changes, so a saved state skips the
        // pop and finishes.
        if (!fragmentManager.isStateSaved() && fragmentManager.popBackStackImmediate()) {
            return;
        }
        activity.finish();
    }
}
