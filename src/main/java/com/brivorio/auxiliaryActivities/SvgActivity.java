/*
 * Draws the SVG path string passed in the "svg_data" intent extra in an SvgView. The activity
 * closes when the user touches outside it.
 */
package com.brivorio.auxiliaryActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivorio.Views.SvgView;

import unnamed.AppResources.Ids;
import unnamed.AppResources.Layouts;

public class SvgActivity extends AuxiliaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.svg_view);
        setFinishOnTouchOutside(true);
        Intent intent = getIntent();
        String path = intent.getStringExtra("svg_data");
        final SvgView view = (SvgView) findViewById(Ids.svg_main_view);

        // Finishes at once if the view or the extra is missing. The return keeps setPath from
        // running on a null.
        if (view == null || path == null) {
            finish();
            return;
        }
        view.setPath(path);
    }

    @Override
    protected final View getContentView() {
        return findViewById(Ids.svg_main_view);
    }


}
