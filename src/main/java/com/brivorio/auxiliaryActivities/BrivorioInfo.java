package com.brivorio.auxiliaryActivities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivorio.activities.BaseApplication;
import com.brivorio.hanyou.R;

import unnamed.AppResources.Ids;
import unnamed.AppResources.Layouts;
import unnamed.AppResources.Strings;
import unnamed.AppStore;
import unnamed.EmailSender;

/**
 * A simple text activity that shows information about the app
 */
public class BrivorioInfo extends AuxiliaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call. Otherwise every lookup returns null
        // and the setOnClickListener calls below throw.
        setContentView(Layouts.information_layout);
        // Set up email contact
        findViewById(Ids.contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailSender.sendEmail(BrivorioInfo.this);
            }
        });
        // Set up social media links
        findViewById(Ids.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStore.openUrl(BrivorioInfo.this, "https://www.facebook.com/exampleapp");
            }
        });

        findViewById(Ids.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStore.openUrl(BrivorioInfo.this, "https://twitter.com/ExampleApp");
            }
        });


        findViewById(Ids.instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStore.openUrl(BrivorioInfo.this, "https://instagram.com/exampleapp/");
            }
        });
        // Set up link to store
        findViewById(Ids.play_store_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStore.openStore(BrivorioInfo.this);
            }
        });

        // Write the info in the web view
        WebView content = (WebView) findViewById(Ids.information_content);
        ((BaseApplication)getApplication()).getAppContainer();
        // The info_content resource is loaded with the "text/html" type and UTF-8 encoding, so any
        // markup it holds is rendered rather than shown as plain text.
        content.loadData(String.format(" %s ", getString(R.string.info_content)), "text/html", "utf-8");
        // Add link to website
        findViewById(Ids.website_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStore.openUrl(BrivorioInfo.this, "https://" + getString(Strings.website));
            }
        });
        String appName = getString(getApplicationInfo().labelRes);
        TextView copyright = (TextView) findViewById(Ids.copyright);
        if (copyright != null)
            copyright.setText(getString(Strings.copyright, appName, ((BaseApplication)getApplication()).getAppContainer().getSubtitle()));
        // The rate text gets the same null guard. The app name fills the placeholder in the
        // rate_text string.
        TextView rate = (TextView) findViewById(Ids.rate_review);
        if (rate != null)
            rate.setText(getString(Strings.rate_text, appName));
    }

    @Override
    protected final View getContentView() {
        // PrivacyActivity uses the same info_frame id for its content view.
        return findViewById(Ids.info_frame);
    }
}
