package com.brivorio.auxiliaryActivities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivorio.activities.BaseApplication;

import unnamed.AppResources.Ids;
import unnamed.AppResources.Layouts;
import unnamed.AppResources.Strings;
import unnamed.AppStore;

/**
 * A simple text activity that shows the privacy conditions
 */
public class PrivacyActivity extends AuxiliaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.information_privacy);
        WebView content = (WebView) findViewById(Ids.information_content);
        // The page is read from the app's own assets folder, so showing it needs no network
        // access.
        content.loadUrl("file:///android_asset/privacy-android.html");
        // Add link to website
        findViewById(Ids.website_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStore.openUrl(PrivacyActivity.this, "https://" + getString(Strings.website));
            }
        });
        String appName = getString(getApplicationInfo().labelRes);
        TextView copyright = (TextView) findViewById(Ids.copyright);
        if (copyright != null)
            copyright.setText(getString(Strings.copyright, appName, ((BaseApplication)getApplication()).getAppContainer().getSubtitle()));
    }

    @Override
    protected final View getContentView() {
        return findViewById(Ids.info_frame);
    }
}
