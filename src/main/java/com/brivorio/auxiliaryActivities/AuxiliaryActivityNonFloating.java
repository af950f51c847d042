/*
 * Reads a night-mode flag from the default shared preferences in onCreate, after the superclass
 * setup, and passes it to applyTheme, which picks the night or day auxiliary style.
 */
package com.brivorio.auxiliaryActivities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.Strings;
import unnamed.Styles;

public abstract class AuxiliaryActivityNonFloating extends AuxiliaryActivity {
    /**
     * Overridable, so subclasses can map the same flag to other styles.
     */
    public void applyTheme(boolean night_mode) {
        setTheme(night_mode ? Styles.AuxiliaryStyleNight : Styles.AuxiliaryStyleDay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key reads as false, which gives the day style.
        boolean night_mode = sh.getBoolean(getString(Strings.night_mode), false);

        applyTheme(night_mode);
    }
}
