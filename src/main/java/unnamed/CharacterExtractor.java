package unnamed;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Abstract class to detect character regions from a frame
 */
public abstract class CharacterExtractor 
{
	public static boolean debugEnabled = false;
	/** The fast detection (AdaptiveRegionDetector); set from the settings. */
	public static boolean defaultDetectionAlgorithm = true;
     
    /**
     * The image input to the processor
     */
    protected Mat image;
    /**
     * Whether image has already been binarized and enhanced
     */
    protected boolean binarized;
    

    /**
     * Configure the image for character detection,
     * releasing the previous one
     * @param image The new image
     */
    public void setImage(Mat image)
    {
        // invalidate the old value
        if (this.image != null)
        {
            // The extractor owns its image. Replacing it releases the old mat, so callers must not
            // keep using a mat after passing it in.
            this.image.release();
        }
        this.image = image;
    }
   

    

    /**
     * Extracts the images of the characters of a line
     * from the current image and then clears the image
     * @param line The line with the character positions
     * @param active Whether the orientation is vertical 
     * @return a list of isolated character images
     */
    public final List<Mat> toMats(CharacterLine line, boolean active)
    {
        List<TextBlock> entries = line.getCharacters();
        List<Mat> result = new LinkedList<Mat>();

        for (int index=0; index < entries.size(); index++)
        {
            Mat character;
            TextBlock entry = entries.get(index);
            // active is the vertical flag. Every crop comes from the same image, so the list order
            // follows the line.
            character = entry.cropFrom(image, active);
            result.add(character);
        }

        // After this the extractor holds no image until setImage is called again.
        setImage(null);

        return result;
    }
    
    /** abstract method to start character detection */
    public abstract AsyncTask<Void, Void, CharacterLine> createTask(
            DetectionRenderer target, boolean wide,
            Rect rect, boolean strict);
    
    
    
    /**
     * Sets whether the image has already been thresholded
     * @param binarized if the image is binary 
     */
    public final void setBinarized(boolean binarized)
    {
        this.binarized = binarized;
    }

    public void releaseImage()
    {
        if (image != null)
        {
            image.release();
            // Nulling the field prevents a later setImage or releaseImage from releasing the mat
            // twice.
            image = null;
        }
    }

	public abstract boolean isReady();

    
}
