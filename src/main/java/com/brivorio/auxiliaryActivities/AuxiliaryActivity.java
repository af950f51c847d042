/*
 * Screens opened from the main screen take their data fragment from
 * Brivorio_main.requireDataFragment instead of creating one, and pass on its
 * DataFragmentException.
 */
package com.brivorio.auxiliaryActivities;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;

import unnamed.BaseFragment;

/**
 * <b>Abstract</b> activity for the screens opened from the main screen; they share its data
 * fragment.
 */
public abstract class AuxiliaryActivity extends BrivorioActivity {

    @Override
    public BaseFragment getDataFragment() throws DataFragmentException {
        return Brivorio_main.requireDataFragment();
    }
}
