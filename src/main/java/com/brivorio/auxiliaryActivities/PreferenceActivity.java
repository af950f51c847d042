/*
 * Places a SettingsFragment in the content area on first creation. On recreation
 * savedInstanceState is non-null and the fragment manager restores the old fragment, so the
 * fragment is never added twice.
 */
package com.brivorio.auxiliaryActivities;

import android.os.Bundle;
import android.view.View;

import unnamed.SettingsFragment;

/**
 * The settings screen: shows the {@link SettingsFragment}.
 */
public class PreferenceActivity extends AuxiliaryActivityNonFloating {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    protected final View getContentView() {
        return findViewById(android.R.id.content);
    }
}
