package unnamed;

import org.opencv.core.Mat;

/**
 * wraps a single frame image stored in a Mat
 *
 */
public final class DetectionFrame { 
	public boolean detected;
	public Mat image;
	public float[] features;
	
	/**
	 * Only the image is set; detected stays false and features stays null.
	 */
	public DetectionFrame(Mat frame){ image=frame; }
	
}
