package com.brivorio.auxiliaryActivities;

import android.os.Bundle;
import android.view.View;

import unnamed.AppResources.Layouts;

public class WallShareActivity extends AuxiliaryActivity {
    /**
     * Being static, the value is shared by every instance and survives the activity being
     * recreated within the process.
     */
    public static int defaultChoice = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.fragment_container);
    }

    @Override
    protected final View getContentView() {
        return null;
    }
}
