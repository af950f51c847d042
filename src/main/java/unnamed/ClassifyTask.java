package unnamed;

import android.os.AsyncTask;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Asynchronous task object running segmentation and 
 * recognition on a separate thread 
 */
public final class ClassifyTask extends AsyncTask 
{
    
    /**
     * Target receiving the detection results
     */
    private DetectionRenderer target;
    /**
     * Orientation flag forwarded to the target
     */
    private boolean vertical;
    /**
     * Detector running on the camera frame
     */
    private final RegionDetector detector;
    /**
     * The region of the image on which segmentation should be performed
     */
    private Rect region;

    /**
     * Passed to the detector through setSecondPass before each detect call.
     */
    private final boolean secondPass;
    /**
     * Constructor
     * 
     * @param target The object on which the call to startDetection
     *               should be performed after the task complete
     * @param detector The detector to use for character detection
     * @param ver The orientation parameter to forward to the call on the target 
     * @param area The region of the image to segment
     * @param second The second pass flag passed to the detector
     */
    public ClassifyTask(DetectionRenderer target, RegionDetector detector,
    		boolean ver, Rect area, boolean second) 
    {
        this.target = target;
        vertical = ver;
        region = area;
        secondPass = second;
        this.detector = detector;
    }

    @Override
    protected final Object doInBackground(Object[] params) 
    {
        // At least two mats are used: [0] goes to setImage and [1] to setColourImage. Null means there
        // is no frame, and the result is null.
        Mat[] input = target.getDetectionMats(region);
        if (input == null)
        {
            return null;
        }
        
        detector.setImage(input[0]);
        detector.setColourImage(input[1]);
        detector.setSecondPass(secondPass);
        // The image and the flag are set on every run, because the same detector is passed on to
        // the target.
        return detector.detect();
    }

    @Override
    protected final void onCancelled()
    {
        // A cancelled task skips onPostExecute, so detection is resumed here instead.
        target.resumeDetection();
    }

    @Override
    public final void onPostExecute(Object result) 
    {
        // The result may be null when no mats were available, and startDetection receives it as
        // is.
        CharacterLine line = (CharacterLine) result;
        target.startDetection(line, vertical, detector);       
    }
    
}
