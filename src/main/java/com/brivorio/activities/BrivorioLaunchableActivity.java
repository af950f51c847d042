/*
 * Gives an activity started on its own its own data fragment: getDataFragment looks it up by tag
 * in the fragment manager and, if it is absent, adds the one createDataFragment returns.
 */
package com.brivorio.activities;

import unnamed.BaseFragment;

/**
 * <b>Abstract</b> activity that can be started on its own (from another app or without the main
 * screen): it keeps its own data fragment under the tag "dataFrag".
 */
public abstract class BrivorioLaunchableActivity extends BrivorioActivity {

    /**
     * @return the data fragment of this activity, created and added on the first call.
     */
    @Override
    public BaseFragment getDataFragment() {
        BaseFragment dataFragment = (BaseFragment) getFragmentManager().findFragmentByTag("dataFrag");
        if (dataFragment == null) {
            dataFragment = createDataFragment();
            // commitNow makes the fragment findable by tag before returning, so the next call
            // reuses it instead of adding another.
            getFragmentManager().beginTransaction().add(dataFragment, "dataFrag").commitNow();
        }
        return dataFragment;
    }

    protected BaseFragment createDataFragment() {
        return ((BaseApplication) getApplication()).getDataFragment();
    }
}
