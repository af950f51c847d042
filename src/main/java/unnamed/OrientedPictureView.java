/*
 * Displays a gallery picture on a GL surface and runs Chinese text detection on it. onFrameReady
 * restores any frozen snapshot and reads the EXIF orientation of the cached picture file. It then
 * picks a decode sample size from the pixel count, the app's memory class and the texture limit,
 * and starts an async decode. applySurface turns orientation into quarter turns for the
 * coordinates, and updateQuad draws the textured quad with the overlay on top. Freezing stores
 * state, including the sample size, in the data fragment's pendingSnapshot, which the next
 * onFrameReady reads back.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLES20;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivorio.activities.Brivorio_main;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Displays a picture from the gallery, rotated according to its EXIF orientation.
 */
public final class OrientedPictureView extends DetectionRenderer {

    /**
     * EXIF orientation tag of the cached picture, set in onFrameReady and used for texture
     * parameters and toString.
     */
    private int exifOrientation;

    public OrientedPictureView(GameRenderer parent, OcrFragment fragment) {
        super(parent);
        // characterHost is assigned under the superclass lock it shares with other threads.
        synchronized (lock) {
            characterHost = fragment;
        }
    }

    @Override
    public void applySurface(ViewState surface, int supposedOrientation, int actualOrientation) {
        int transposeTimes = 0;
        // Only the three pure rotations map to quarter turns: 90° gives 1, 180° gives 2, 270°
        // gives 3. Normal, flipped, transposed and unknown values leave 0.
        switch (actualOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                transposeTimes = 3;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                transposeTimes = 1;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                transposeTimes = 2;
                break;
        }

        transposeTimes %= 4;
        new StringBuilder("Rotation = ").append(transposeTimes * 90);

        // The surface and quarter-turn count go to OrientationFactory, and the result replaces the
        // current coordinates.
        applyCoordinates(OrientationFactory.create(surface, transposeTimes));
    }

    @Override
    public void onDetectionError() {
        // Rebuilds the shaders and generates one fresh texture name into a new textureIds array.
        // This needs the GL thread's context.
        createShaders();
        textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
    }

    /**
     * Per-app heap limit in megabytes from ActivityManager. Falls back to 16 when there is no host
     * fragment or it is detached.
     */
    private float getMemoryClassMb() {
        if (characterHost != null) {
            Activity activity = characterHost.getActivity();
            if (activity != null) {
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                return am.getMemoryClass();
            }
        }
        return 16f;
    }

    @Override
    public void onFrameReady() {
        // A stored snapshot restores the frozen state, and the sample size kept in sampleSize by
        // onFreezeChanged. A DataFragmentException counts as having no snapshot.
        SurfaceSnapshot result = null;
        try {
            // A DataFragmentException leaves result null, so the picture loads as if nothing was
            // frozen.
            result = getDataFragment().pendingSnapshot;
        } catch (DataFragmentException exc) {}
        
        if (result != null) {
            setFrozen(true);
            // A restored sample size takes the place of 1, which changes the branches below: their
            // "sampleSize == 1" cases no longer fire.
            sampleSize = result.sampleSize;
            super.restoreState(result);
        }
        
        //Calculate orientation
        ExifInterface exif;
        try {
            // The picture is read from the main activity's cache file, first for EXIF and then
            // twice as a stream.
            Uri exifUri = Uri.fromFile(Brivorio_main.getCacheFile());

            exif = new ExifInterface(exifUri.getPath());
            new StringBuilder("orientation ").append(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            
            //Calculate sample rate
            FileInputStream fis = new FileInputStream(Brivorio_main.getCacheFile());
            // decodeBounds fills only outWidth and outHeight, which drive the sample size maths
            // below.
            BitmapFactory.Options options = decodeBounds(fis);
            fis.close();
            
            // The long cast keeps the pixel product from overflowing int. Under 2,097,152 pixels
            // the sample size is forced to 1. Otherwise a size still at 1 becomes ceil(sqrt(pixels
            // / 2,097,152)); for 4000×3000 that is ceil(sqrt(5.72)) = 3.
            if ((long) options.outHeight * options.outWidth < 2097152L)  sampleSize = 1;
            else if (sampleSize == 1) sampleSize = (int) Math.ceil(Math.sqrt((float) options.outHeight * options.outWidth / 2.097152E06F));
            // Megapixels are compared with half the memory class. Below it the size is only held
            // at least 1. Above it, a size still at 1 becomes ceil(sqrt(4 bytes × pixels / half
            // the heap in bytes)).
            if ((long) options.outHeight * options.outWidth / 1E06 < getMemoryClassMb() * 0.5F) sampleSize = Math.max(sampleSize, 1);
            else if (sampleSize == 1) sampleSize = Math.max((int) Math.ceil(Math.sqrt((long) options.outHeight * options.outWidth * 4L / (getMemoryClassMb() * 0.5F * 1E06))), sampleSize);
        
            new StringBuilder("sample rate = ").append(sampleSize);
            // A new stream is opened for the full decode instead of reusing the one decodeBounds
            // read.
            fis = new FileInputStream(Brivorio_main.getCacheFile());
            
            //Find out if it'll be necessary to shrink it anyway later
            int rate = (int) (1.0F / scaleForTextureLimit(options.outWidth, options.outHeight));
            sampleSize = rate > sampleSize ? rate : sampleSize;
            // Decoding runs asynchronously with the options that carry the bounds.
            decodeAsync(fis, options);

            StringBuilder orientationLog = new StringBuilder("orientation ");
            String orientationName;
            // Maps each EXIF orientation constant to a readable name. Values outside the known set
            // fall to "Default".
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    orientationName = "Normal";
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    orientationName = "Horizontal flip";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationName = "180 degrees";
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    orientationName = "Vertical flip";
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    orientationName = "Transpose";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationName = "90 degrees";
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    orientationName = "Transverse";
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationName = "270 degrees";
                    break;
                default:
                    orientationName = "Default";
                    break;
            }
            orientationLog.append(orientationName);
            // Texture unit 0 gets parameters for the EXIF orientation before onInitialize runs.
            updateTextureParameters(0, exifOrientation);

            onInitialize();
        } catch (IOException e1) {
            // Any IOException ends setup here, so neither the decode nor onInitialize runs when an
            // earlier step failed.
            return;
        }
    }
    
    @Override
    protected void onDetectReady() {
        // Detection starts from an unfrozen view, and the Chinese detector is selected before the
        // task is created.
        unfreeze();
        detectChinese();

        synchronized (detectLock) {
            // The task is created and started under detectLock, so readers of detectTask see
            // either the old task or the new running one. It uses the current crop rectangle and
            // vertical flag.
            detectTask = getDetector().createTask(this, true, cropRect, vertical).execute();
        }
    }

    @Override
    public void onDetectionFinished() {
        detect(true);
    }
    
    @Override
    public String toString() {
        return super.toString() + "Information from com.brivorio.gl.GallerySurface:\n" +
                "   Picture orientation: " + exifOrientation + "\n";
    }

    @Override
    public void showTranslation(SearchResult result) {
        super.showTranslation(result);
        TextView manualView = manualButton;
        // The manual button is updated only when a result exists and the view has been set. It is
        // read once into a local.
        if (result != null && manualView != null) {
            surfaceView.requestRender();
            manualView.setText(Strings.manual);
            manualView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isReadingMode() {
        // Always true.
        return true;
    }

    @Override
    public void onFreezeChanged(boolean newFrozen) {
        // Only freezing saves state. The sample size rides in sampleSize so onFrameReady can
        // restore it.
        if (newFrozen) {
            SurfaceSnapshot state = super.getState();
            state.sampleSize = sampleSize;
            try {
                characterHost.getDataFragment().pendingSnapshot = state;
            } catch (DataFragmentException exc) {
                // On failure the stack trace is printed and the snapshot is not stored, so the
                // next onFrameReady starts unfrozen.
                exc.printStackTrace();
            }
        }
    }

    @Override
    public void setViews(View mainView, Button manualButton, Button prevButton, Button nextButton, SpannableStringBuilder manualString) {
        super.setViews(mainView, manualButton, prevButton, nextButton, manualString);
        
        // Replaces the listeners set by the superclass: the manual button toggles manual mode and
        // the root view applies settings.
        manualClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleManualMode();
            }
        };
        rootClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySettings();
            }
        };
        // No previous or next handling for this view.
        prevClickListener = null;
        nextClickListener = null;
    }

    @Override
    public void setVerticalMode(boolean handleVerticalText) {
        // The vertical flag flips on every call whatever the argument. The argument only decides
        // whether translation is switched on afterwards.
        setVertical(!vertical);
        // The root selection and a render request follow so the new orientation shows at once.
        updateRootSelected();
        surfaceView.requestRender();
        if (handleVerticalText) {
            setTranslateEnabled(true);
        }
    }

    @Override
    public void updateQuad() {
        super.updateQuad();
        
        // The program must be bound before its attribute and uniform locations are used.
        GLES20.glUseProgram(programId);

        int positionHandle = GLES20.glGetAttribLocation(programId, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Positions are two floats with an 8-byte stride. Texture coordinates below use the same
        // layout.
        GLES20.glVertexAttribPointer(positionHandle,
                                     2,
                                     GLES20.GL_FLOAT, false, 8,
                                     vertexBuffer);

        // Textures
        int textureUhandle = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(textureUhandle);
        GLES20.glVertexAttribPointer(textureUhandle, 2, GLES20.GL_FLOAT, false, 8, textureCoordBuffer);

        int textureUniformHandle = GLES20.glGetUniformLocation(programId, "s_Texture");
        // The sampler reads texture unit 0.
        GLES20.glUniform1i(textureUniformHandle, 0);

        // Four vertices as a triangle strip make one quad. Both attribute arrays are disabled
        // right after so later draws start from a clean state.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureUhandle);
        
        // The overlay is drawn last so it sits above the picture.
        drawOverlay();
    }
}
