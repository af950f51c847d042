/*
 * Overrides applyTheme so the night-mode flag selects the night or day intent-chooser style.
 */
package com.brivorio.auxiliaryActivities;

import unnamed.Styles;

public class FloatingDatabasesActivity extends DatabasesActivity {
    @Override
    public void applyTheme(boolean night_mode) {
        setTheme(night_mode ? Styles.IntentChooserStyleNight : Styles.IntentChooserStyleDay);
    }
}
