/*
 * Reads the same night-mode flag from the default shared preferences in onCreate, after the
 * superclass setup, and sets the night or day intent-chooser style.
 */
package com.brivorio.auxiliaryActivities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.Strings;
import unnamed.Styles;

public abstract class FloatingActivity extends AuxiliaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An unset key counts as day mode.
        boolean night_mode = sh.getBoolean(getString(Strings.night_mode), false);

        setTheme(night_mode ? Styles.IntentChooserStyleNight : Styles.IntentChooserStyleDay);
    }
}
