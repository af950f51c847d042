package unnamed;

import android.os.AsyncTask;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Asynchronous task object running segmentation and 
 * recognition on a separate thread 
 */
public final class RecognitionTask extends AsyncTask 
{
    
    /**
     * Target receiving the detection results
     */
    private DetectionRenderer recognizer;
    /**
     * True for wide, rendered characters on the screen
     */
    private boolean wide;
    /**
     * Image processor with the thresholded camera frame
     */
    private TextLineDetector imageProcessor;
    /**
     * The region of the image on which segmentation should be performed
     */
    private Rect region;

    /**
     * Forwarded to the processor through setStrict before detection.
     */
    private final boolean strict;
    /**
     * Constructor
     * 
     * @param target The object on which the call to startDetection
     *               should be performed after the task complete
     * @param processor The image processor with current frame 
     *                  to use for character detection
     * @param wide The wide parameter to forward to the call on the target 
     * @param rectangle The region of the image to segment
     * @param strict The strict flag passed to the processor
     */
    public RecognitionTask(DetectionRenderer target, TextLineDetector processor, boolean wide, Rect rectangle, boolean strict) 
    {
        this.strict = strict;
        recognizer = target;
        imageProcessor = processor;
        this.wide = wide;
        region = rectangle;
    }

    @Override
    protected final Object doInBackground(Object[] params) 
    {
        // At least three mats are used. Mat [1] feeds the pass stored in hor and [2] the pass
        // stored in ver. Null means there is no frame and no result.
        Mat[] video = recognizer.getThresholdMats(region);
        if (video == null)
        {
            return null;
        }
        imageProcessor.setStrict(strict);
        imageProcessor.setImage(video[0]);
        imageProcessor.setImage3(video[1]);
        // stop early if cancelled
        if (isCancelled()) 
        {
            // Mats 1 and 2 are released on every exit path. Mat 0 is handed to the processor and
            // is not released here.
            video[1].release();
            video[2].release();
            return null;
        }
        BoundedCharacterLine hor = imageProcessor.detect(this);
        if (!isCancelled()) 
        {
            imageProcessor.setImage3(video[2]);
            BoundedCharacterLine ver = imageProcessor.detect(this);
            video[1].release();
            video[2].release();
            if (isCancelled()) 
            {
                return null;
            }
            // Truncate the result if it is too long
            int thr = 10;
            // Wide text keeps a longer line: 15 characters instead of 10.
            int threshold = wide ? 15 : thr;

            if (hor != null)
            {
                hor.truncate(threshold);
            }
            if (ver != null)
            {
                ver.truncate(wide ? 15 : thr);
            }

            // Handle the best detection. Break ties with a preference for vertical text
            if (ver != null)
            {
                if (hor == null) 
                {
                    // enabled records which pass won: false when ver is returned, true when hor
                    // is.
                    imageProcessor.enabled = false;
                    return ver;
                }
                else if (!(hor.score < ver.score)) 
                {
                    imageProcessor.enabled = false;
                    if (isCancelled()) 
                    {
                        return null;
                    }
                    return ver;
                }               
            }
            imageProcessor.enabled = true;
            return hor;
        }
        video[1].release();
        video[2].release();
        return null;
    }

    @Override
    protected final void onCancelled()
    {
        imageProcessor.setImage(null);
        // The renderer resumes detection even though no result is delivered.
        recognizer.resumeDetection();
    }

    @Override
    public final void onPostExecute(Object result) 
    {
        // The result may be null, for example when no threshold mats were available.
        CharacterLine line = (CharacterLine) result;
        recognizer.startDetection(line, wide, imageProcessor);       
    }
    
}
