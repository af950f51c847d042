/*
 * Lets the user pick between choosing an image from the gallery and taking a photo with the
 * camera, and reports the pick as a result code. Leaving without a pick gives 3, the file option
 * gives 1 and the camera option gives 2. Each option shows the icon of the activity that handles
 * its intent, unless that icon is missing or both icons are the same, in which case bundled
 * drawables are used. When the checkbox is ticked, the pick is also stored in shared preferences.
 */
package com.brivorio.auxiliaryActivities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;

import unnamed.AppResources.Drawables;
import unnamed.AppResources.Ids;
import unnamed.AppResources.Layouts;
import unnamed.AppResources.Strings;

/**
 * This activity is launched when a new request for a file is made and allows the user to select from preset options, if a preference was not saved
 */
public class IntentChooserActivity extends AuxiliaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.intent_chooser);
        // This is the default result, delivered if the activity closes without a tap, for example
        // on back. Both click handlers overwrite it before finishing.
        setResult(3);
        // This intent is only used to look up an icon and is never started here.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The output extra names temp.jpg in external storage. Like the file intent, this one only
        // serves the icon lookup below.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));

        View fileView = findViewById(Ids.intent_chooser_file);
        View cameraView = findViewById(Ids.intent_chooser_camera);
        // Set correct drawable for registered intents if possible
        Drawable fileApp = null;
        Drawable cameraApp = null;
        try {
            // getActivityIcon throws NameNotFoundException when no activity matches. If the first
            // call throws, the second never runs, so both icons stay null and the fallback below
            // applies.
            fileApp = getPackageManager().getActivityIcon(intent);
            cameraApp = getPackageManager().getActivityIcon(cameraIntent);
        } catch (PackageManager.NameNotFoundException nfe) { }


        // Falls back when either icon is null, or when both icons share a constant state, for
        // example when one app handles both intents. This keeps the two options visually distinct.
        if (fileApp == null || cameraApp == null || fileApp.getConstantState().equals(cameraApp.getConstantState())) {
            fileView.setBackgroundResource(Drawables.ic_gallery);
            cameraView.setBackgroundResource(Drawables.ic_action_camera);
        }
        else {
            cameraView.setBackground(cameraApp);
            fileView.setBackground(fileApp);
        }

        // Bind click listeners
        fileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                CheckBox c = (CheckBox) findViewById(Ids.intent_chooser_checkbox);
                if (c.isChecked()) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    // The preference is stored as a string. The file option saves "1" and the
                    // camera option saves "0", which differs from their result codes 1 and 2.
                    editor.putString(getString(Strings.image_chooser_preference), String.valueOf(1));
                    editor.apply();
                }
                // finish() returns the result code set just above to the caller.
                finish();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                CheckBox c = (CheckBox) findViewById(Ids.intent_chooser_checkbox);
                if (c.isChecked()) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    // The camera pick is written under the same preference key as the file pick,
                    // so a saved choice replaces any earlier one.
                    editor.putString(getString(Strings.image_chooser_preference), String.valueOf(0));
                    editor.apply();
                }
                finish();
            }
        });
    }

    @Override
    protected final View getContentView() {
        return findViewById(Ids.intent_chooser_main);
    }
}
