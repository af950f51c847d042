package unnamed;

import android.graphics.Rect;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Helpers for rectangle and image conversions
 */
public final class ImageUtils 
{
    
    /**
     * Makes a wide rect square around its vertical center,
     * clipped to the image rows
     * @param rect The bounding rect
     * @param image The image bounding the rect
     * @return the adjusted rect 
     */
    public static Rect squareWideRect(Rect rect, Mat image)
    {

        // catch wide rects
        if (rect.width() > 2.0f * rect.height()) 
        {
            // Shifts the rect so a square of side width stays centred on the old centre. For
            // example, top 100, height 20 and width 60 give top 100 + 10 - 30 = 80 and bottom 140.
            rect.top += rect.height() / 2 - rect.width() / 2;
            rect.bottom = rect.top + rect.width();
            // clipping the rectangle
            if (rect.top < 0) 
            {
                rect.top = 0;
            }
            if (rect.bottom > image.rows()) 
            {
                rect.bottom = image.rows();
            }
        }        
        // The given rect is changed in place and returned. Only top and bottom are clipped.
        return rect;
    }

    /**
     * Converts the entry mat to a Float32 format
     * @param target The input frame
     * @return floating point mat
     */
    public static Mat toFloat32(Mat target) 
    {
        Mat mat32 = new Mat();
        // convertTo keeps the values unscaled and changes only the type, to 32-bit float.
        target.convertTo(mat32, CvType.CV_32F);
        return mat32;
    }

    /** 
     * Returns a resized copy of the image
     * @param target The input frame
     * @return resized mat 
     */
    public static Mat resizeImage(Mat target, int rows, int cols) 
    {
        Mat resized = new Mat();
        Imgproc.resize(
                target, resized, new Size(cols, rows), 0, 0, Imgproc.INTER_NEAREST);
        return resized;
    }

    
}
