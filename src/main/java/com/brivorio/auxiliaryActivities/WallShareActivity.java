/*
 * Hosts a WallShareFragment inside a fragment container.
 */
package com.brivorio.auxiliaryActivities;

import android.os.Bundle;
import android.view.View;

import com.brivorio.fragment.WallShareFragment;

import unnamed.AppResources.Ids;
import unnamed.AppResources.Layouts;

public class WallShareActivity extends AuxiliaryActivity {
    public static int sharedResultCode = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.fragment_container);
        // The fragment is only added on first creation. After a recreation the fragment manager
        // restores it, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(Ids.fragment_container, new WallShareFragment()).commit();
        }
    }

    @Override
    protected final View getContentView() {
        // Returns null, so this activity supplies no content view to its base class.
        return null;
    }
}
