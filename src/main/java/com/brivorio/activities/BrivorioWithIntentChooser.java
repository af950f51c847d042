package com.brivorio.activities;

import android.Manifest;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.brivorio.auxiliaryActivities.IntentChooserActivity;

import java.io.File;
import java.io.IOException;

import unnamed.AppResources;
import unnamed.BaseFragment;
import unnamed.CameraFragment;
import unnamed.FlagUtils;
import unnamed.PermissionHelper;

/**
 * {@link BrivorioActivity} extension that enables the user to choose between
 * the camera and a gallery image provider.
 * Can deal with permission requests made due to said requests.
 */
public abstract class BrivorioWithIntentChooser extends BrivorioWithInAppPurchases {
    /**
     * Cache for the uri getting to the newest taken picture.
     */
    String cameraFileUri = null;

    /**
     * Source of the image: 0 opens the camera, 1 a gallery app, and any other value the chooser
     * activity. It is reloaded from the preferences before each use.
     */
    private int chooserMode;


    /**
     * Must return a valid BaseFragment ModeId value.
     *
     * @return the fragment type of this activity.
     */
    protected abstract int getFragmentType();

    /**
     * Also refreshes chooserMode from the returned preferences as a side effect.
     */
    protected SharedPreferences getChooserPreferences(){
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        loadChooserPreference(sharedPref);
        return sharedPref;
    }

    /**
     * Called once read access to the external storage is available.
     *
     * @param withCrop propagated from {@link #openGallery(boolean)}.
     */
    public abstract void handleStoragePermission(boolean withCrop);

    /**
     * Open the camera, a gallery app or the image chooser, as set in the
     * preferences, and let the user choose the image he wants to process.
     *
     * @param withCrop if the image to be retrieved will get cropped or not.
     */
    public final void showImageChooser(final boolean withCrop) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        loadChooserPreference(sharedPref);

        switch (chooserMode) {
            case 1:
                openGallery(withCrop);
                break;
            case 0:
                launchCamera(withCrop);
                break;
            default:
                // In camera mode, the camera in the content fragment is restarted before the
                // chooser activity is launched.
                if (getFragmentType() == BaseFragment.ModeId.CAMERA)
                    refreshContentFragment();
                // Request code 10 carries the crop flag. onActivityResult dispatches the user's
                // pick by result code.
                startActivityForResult(new Intent(this, IntentChooserActivity.class), FlagUtils.addHighBit(10, withCrop));
        }
    }

    /**
     * ShowImageChooser in gallery mode
     *
     * Tries to open a gallery app with ACTION_GET_CONTENT.
     * If no app handles it, shows a popup offering to retry, to cancel or to
     * request read access to the external storage.
     *
     * @param withCrop propagated from {@link #showImageChooser(boolean)}
     */
    public final void openGallery(final boolean withCrop) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Request code 1 is not matched in this class, so the image comes back through
            // super.onActivityResult.
            startActivityForResult(intent, FlagUtils.addHighBit(1, withCrop));
        } catch (ActivityNotFoundException e) {
            String msg = getString(AppResources.Strings.image_opener_open, getAppLabel());
            DialogButton openAppSettings = new DialogButton(msg, new Runnable() {
                @Override
                public void run() {
                    // When requestPermissions returns true, the storage handler runs at once.
                    // Otherwise the answer arrives in onRequestPermissionsResult under code 3.
                    if(PermissionHelper.getInstance().requestPermissions(BrivorioWithIntentChooser.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, FlagUtils.addHighBit(3, withCrop)))
                        BrivorioWithIntentChooser.this.handleStoragePermission(withCrop);
                }
            });
            DialogButton retryAfterInstall = createButton(AppResources.Strings.image_opener_retry, new Runnable() {
                @Override
                public void run() {
                    openGallery(withCrop);
                }
            });
            // Cancel runs nothing.
            DialogButton cancel = createButton(AppResources.Strings.cancel, new Runnable() {
                @Override
                public void run() {
                }
            });

            showTextWithNeutral(getString(AppResources.Strings.image_opener_popup_title), getString(AppResources.Strings.image_opener_popup_message, getAppLabel(), getAppLabel()), retryAfterInstall, openAppSettings, cancel);
        }
    }

    /**
     * Launch the camera to let the user take a picture.
     *
     * If the camera and storage permissions aren't granted, ask for them first.
     *
     * @param withCrop if the image taken by the camera will get cropped or not.
     */
    private void launchCamera(final boolean withCrop) {
        if (getFragmentType() == BaseFragment.ModeId.CAMERA)
            refreshContentFragment();

        // All three permissions are needed. If they are still missing, the answer comes back under
        // code 2, which calls launchCamera again.
        if(PermissionHelper.getInstance().requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                FlagUtils.addHighBit(2, withCrop))) {
            Intent intentCapt;

            try {
                intentCapt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The authority must equal applicationId + ".provider", or getUriForFile cannot
                // map the file.
                String authority = ((BaseApplication) getApplication()).getAppContainer().getIdentifier() + ".provider";

                // The file is named "tmp", then a generated part, then ".jpg", inside the public
                // DCIM/Camera folder.
                File tmpFile = File.createTempFile("tmp", ".jpg", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"Camera"));
                // Keeps a "file:" URI of the absolute path, not the content URI handed to the
                // camera app.
                cameraFileUri = "file:" + tmpFile.getAbsolutePath();

                Uri photoURI = FileProvider.getUriForFile(this, authority, tmpFile);

                // Access must be granted before the intent is started, so the camera app can write
                // to photoURI.
                grantPermissionsToIntentHandlers(intentCapt, photoURI);
                intentCapt.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Request code 8 is left to super.onActivityResult.
                startActivityForResult(intentCapt, FlagUtils.addHighBit(8, withCrop));

            } catch (IOException e){
                showMessage(AppResources.Strings.camera_intent_error_title, AppResources.Strings.camera_intent_error_message);
            }
        }
    }

    protected abstract void queryPurchases();

    protected abstract void onPermissionDenied();

    private void grantPermissionsToIntentHandlers(Intent intent, Uri photoURI) {
        // Every activity that can handle the intent gets read and write access to the URI.
        for (final ResolveInfo intentHandler : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY))
            grantUriPermission(intentHandler.activityInfo.packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void loadChooserPreference(final SharedPreferences preferences) {
        try {
            // The preference is stored as a string. A missing value defaults to "2", and a
            // non-numeric one falls back to 2; both open the chooser.
            this.chooserMode = Integer.parseInt(preferences.getString(getString(AppResources.Strings.image_chooser_preference), "2"));
        } catch (NumberFormatException e) {
            this.chooserMode = 2;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
        orientationHelper.disable();
        // The crop flag is read from the full request code. The switch masks the code to its low
        // 16 bits to get the base code, e.g. 10 for the chooser.
        boolean crop = FlagUtils.isHighBitSet(requestCode);

        switch (requestCode & 0xFFFF) {
            case 10:
                // Result of the IntentChooserActivity
                switch (resultCode) {
                    case 1:
                        openGallery(crop);
                        break;
                    case 2:
                        launchCamera(crop);
                        break;
                    case 3:
                        onPermissionDenied();
                        break;
                }
                break;

            default:
                // Gallery (1) and camera (8) results are handled by the superclass.
                super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        boolean crop = FlagUtils.isHighBitSet(requestCode);

        switch (requestCode & 0xFFFF) {
            case 2:
                // A single denied permission aborts the camera launch.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        onPermissionDenied();
                        return;
                    }
                }
                launchCamera(crop);
                break;
            case 3:
                // A single denied permission aborts the storage access.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        onPermissionDenied();
                        return;
                    }
                }
                handleStoragePermission(crop);
                break;
            case 5:
                // This request code is compared without masking the flags
                if (requestCode == 5) {
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            showTextMessage(getString(AppResources.Strings.need_permission_title), getString(AppResources.Strings.need_permission_message,getAppLabel()));
                            // Purchases are queried even though the permission was refused.
                            queryPurchases();
                            return;
                        }
                    }
                    // Restarts this activity with the same intent once every permission is
                    // granted.
                    finish();
                    startActivity(getIntent());
                }
            // Case 5 has no break, so super also receives code 5 after the restart.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only a CameraFragment is restarted. With no fragment or another type, nothing happens.
     */
    public final void refreshContentFragment() {
        final Fragment currentFragment = getFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
        if (currentFragment == null) {
            // No content fragment attached yet.
            return;
        }

        if (currentFragment instanceof CameraFragment) {
            ((CameraFragment) currentFragment).restartCamera();
        }
    }
}
