/*
 * Shows a saved PNG in a pinch-zoomable view and fills a user-name field with the saved name.
 * onCreate sets the layout, loads the image once and then writes the name. onResume calls the
 * loader again, but the imageLoaded flag keeps an image that is already loaded from being read a
 * second time.
 */
package com.brivorio.auxiliaryActivities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.FileNotFoundException;

import unnamed.AppResources;
import unnamed.ImageStorage;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;
import unnamed.WallApi;

public class ZoomableImageActivity extends AuxiliaryActivity {
    private Bitmap wallBitmap;
    private boolean imageLoaded;


    /**
     * Reads the picture file from image storage into the zoomable view. A missing view returns
     * before the flag is set, so the next onResume tries again; a missing file finishes the
     * activity.
     */
    private void loadImage() {
        if (!imageLoaded) {
            final SubsamplingScaleImageView imageView;
            try {
                imageView = (SubsamplingScaleImageView) ViewUtils.findViewOrThrow(this, AppResources.Ids.zoomable_image);
            } catch (ViewNotFoundException e) {
                return;
            }

            try {
                imageView.setImage(ImageSource.bitmap(ImageStorage.readImage(this, "wall_picture.png")));
            } catch (FileNotFoundException e) {
                finish();
            }
        }
        // Set even after finish(), which stops further reads while the activity closes.
        imageLoaded = true;
    }


    @Override
    protected final View getContentView() {
        return findViewById(AppResources.Ids.wall_share_root);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.wall_show_image);
        imageLoaded = false;
        loadImage();

        String userName = WallApi.getSavedUsername(getApplicationContext());
        // With no saved name the field keeps whatever text the layout gives it.
        if (userName == null || userName.isEmpty()) {
            return;
        }

        try {
            ((EditText) ViewUtils.findViewOrThrow(this, AppResources.Ids.wall_post_photo_user_name)).setText(userName);
        } catch (ViewNotFoundException ignored) {
        }
    }


    @Override
    protected void onDestroy() {
        synchronized (WallShareActivity.class) {
            if (wallBitmap != null) {
                wallBitmap.recycle();
                wallBitmap = null;
                imageLoaded = false;
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        loadImage();
        super.onResume();
    }
}
