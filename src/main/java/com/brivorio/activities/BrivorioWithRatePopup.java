package com.brivorio.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import unnamed.AppResources;

/**
 * <b>Abstract</b> activity that shows the user a popup to rate the app when appropriate
 */
public abstract class BrivorioWithRatePopup extends BrivorioWithFragmentNavigation {

    /**
     * Increases the amount of times the user has opened/restarted the application
     * by 1 and shows the rating dialog if necessary
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fresh starts are counted, not re-creations that have saved state.
        if (savedInstanceState == null) {

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor editor = sharedPref.edit();

            // The count is increased and saved before the check. With an offset of 5, the popup
            // shows on openings 5, 10, 15 and so on.
            final int openings = sharedPref.getInt(getString(AppResources.Strings.application_open_count), 0) + 1;
            editor.putInt(getString(AppResources.Strings.application_open_count), openings);
            editor.apply();

            if (openings % getResources().getInteger(AppResources.Integers.rate_popup_count_offset) == 0) {
                // Stays enabled until disableRatePopup writes false.
                if (sharedPref.getBoolean(getString(AppResources.Strings.show_rate_popup), true)) {
                    showRatePopup();
                }
            }
        }
    }

    protected abstract void showRatePopup();

    /**
     * Once written, no code here turns the popup back on.
     */
    protected final void disableRatePopup() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(getString(AppResources.Strings.show_rate_popup), false);
        editor.apply();
    }
}
