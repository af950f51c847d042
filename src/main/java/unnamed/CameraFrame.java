/*
 * Holds one camera frame as an NV21 byte buffer wrapped in a single-channel Mat, exposes its Y
 * plane as a view into that buffer, and converts to RGB lazily on first request. setFrame and the
 * conversion both lock on the instance, and a new frame drops the cached RGB result so it is
 * rebuilt from the new data.
 */
package unnamed;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public final class CameraFrame
{
    public Mat yuvMat = null;
    /**
     * volatile so the unlocked null check in getRgbMat sees a conversion published by another
     * thread.
     */
    public volatile Mat rgbMat = null;

    public Mat luma;

    public Mat getRgbMat()
    {
        if (rgbMat == null)
        {
            synchronized (this)
            {
                // Checked again under the lock so two callers racing here produce only one
                // converted Mat.
                if (rgbMat == null)
                {
                    // Before any setFrame call there is nothing to convert and null is returned.
                    if (yuvMat != null)
                    {
                        Mat rgb = new Mat();
                        Imgproc.cvtColor(yuvMat, rgb, Imgproc.COLOR_YUV2RGB_NV21);
                        rgbMat = rgb;
                    }
                }
            }
        }

        return rgbMat;
    }

    public void setFrame(byte[] frame, Orientation orientation)
    {
        synchronized (this)
        {
            if (yuvMat != null) { yuvMat.release(); }
            if (luma != null) { luma.release(); }
            if (rgbMat != null) { rgbMat.release(); rgbMat = null; }

            // NV21 stores a full-height Y plane followed by a half-height interleaved chroma
            // plane, so 480 padded rows give a 720-row buffer.
            int rows = (int)(1.5f * orientation.getPaddedHeight());
            int cols = orientation.getPaddedWidth();

            yuvMat = new Mat(rows, cols, CvType.CV_8UC1);
            yuvMat.put(0, 0, frame);
            // An OpenCV submat is a view of the Y rows sharing yuvMat's memory, not a copy.
            luma = yuvMat.submat(0, orientation.getPaddedHeight(), 0, orientation.getPaddedWidth());
        }
    }
}
