/*
 * Previews an image stored in the app's private file wall_share.jpg and uploads it through WallApi
 * when the confirm action runs. bindViews inflates the image layout into the post container, and
 * updateTagViews loads the bitmap once into the preview. The confirm action hides the post button,
 * shows progress and uploads on a background thread. onShareComplete sets the activity's result
 * and finishes it. The cached bitmap is guarded by a lock on WallShareActivity.class and recycled
 * in onDestroy.
 */
package com.brivorio.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivorio.auxiliaryActivities.WallShareActivity;

import java.io.FileInputStream;
import java.io.IOException;

import unnamed.AppResources;
import unnamed.WallShareBaseFragment;
import unnamed.ViewNotFoundException;
import unnamed.ViewUtils;
import unnamed.WallApi;

public class WallShareFragment extends WallShareBaseFragment {

    /**
     * Loaded lazily by getCachedBitmap and released by onDestroy, both under the
     * WallShareActivity.class lock.
     */
    private Bitmap cachedBitmap;

    @Override
    protected final void bindViews(LayoutInflater inflater, View rootView) {
        try {
            // If the container is missing, the exception is swallowed and no image layout is
            // added.
            ViewGroup postContent = ViewUtils.findViewOrThrow(rootView, AppResources.Ids.wall_post_picture_container);
            inflater.inflate(AppResources.Layouts.wall_share_image_image, postContent);
        } catch (ViewNotFoundException e) {}
    }

    @Override
    protected final void onShareComplete() {
        Activity activity = getActivity();
        if (activity != null) {
            // This runs only when the fragment is still attached; otherwise no result is set and
            // nothing is finished.
            activity.setResult(WallShareActivity.sharedResultCode);
            activity.finish();
        }
    }

    @Override
    protected final void updateTagViews() {
        // The preview is loaded once; onDestroy resets shared when it recycles the bitmap.
        if (!this.shared) {
            try {
                ImageView preview = ViewUtils.findViewOrThrow(this.getView(), AppResources.Ids.wall_share_picture);
                // The bitmap is null when the file is missing or the fragment is detached. In that
                // case the view shows no image, but shared still becomes true.
                preview.setImageBitmap(getCachedBitmap());
                this.shared = true;
            } catch (ViewNotFoundException ignored) { }
        }
    }

    @Override
    protected final Runnable getConfirmAction() {
        return new Runnable() {
            // Each call to getConfirmAction returns a new Runnable with its own flag, so the
            // once-only guard applies per returned instance.
            boolean started = false;

            @Override
            public final void run() {
                // runs only once
                if (this.started) return;
                this.started = true;

                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected final Void doInBackground(Void[] params) {
                        // The upload runs on a background thread. The button, progress and check
                        // visibility changes happen before, on the main thread, so the answer
                        // (handleShareResponse, onErrorResponse) always comes after them.
                        WallApi.uploadPhoto(WallShareFragment.this);
                        return null;
                    }

                    @Override
                    protected final void onPreExecute() {
                        super.onPreExecute();
                        View view = WallShareFragment.this.getView();
                        // onPreExecute runs on the main thread before doInBackground: the post
                        // button and check are hidden and the progress indicator shown.
                        ViewUtils.setVisibility(view, AppResources.Ids.wall_post_photo_post_button, View.GONE);
                        ViewUtils.setVisibility(view, AppResources.Ids.wall_share_progress, View.VISIBLE);
                        ViewUtils.setVisibility(view, AppResources.Ids.wall_share_check, View.GONE);
                    }
                };
                asyncTask.execute();
            }
        };
    }

    @Override
    public void onDestroy() {
        // Uses the same lock as getCachedBitmap, so a recycle can't interleave with a load.
        synchronized (WallShareActivity.class) {
            if (this.cachedBitmap != null) {
                this.cachedBitmap.recycle();
                this.cachedBitmap = null;
                // shared is reset only when a bitmap existed, so a later updateTagViews reloads
                // the preview.
                this.shared = false;
            }
        }
        super.onDestroy();
    }

    private Bitmap getCachedBitmap() {
        synchronized (WallShareActivity.class) {
            // A null load result leaves the field null, so the next call tries to read the file
            // again.
            if (this.cachedBitmap == null) {
                this.cachedBitmap = this.loadSavedBitmap();
            }
            return cachedBitmap;
        }
    }

    private Bitmap loadSavedBitmap() {
        Activity activity = this.getActivity();
        // A detached fragment has no activity to open the file with, so there is no bitmap.
        if (activity == null) return null;
        FileInputStream inputStream = null;
        try {
            // Reads from the app's private files directory; a missing file throws
            // FileNotFoundException, an IOException, and the method returns null.
            inputStream = activity.openFileInput("wall_share.jpg");
            // decodeStream returns null when the data can't be decoded as an image.
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignored) {
        } finally {
            // Closed in finally on every path; errors from close are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored2) { }
            }
        }
        return null;
    }
}
