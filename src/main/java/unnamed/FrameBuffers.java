/*
 * Groups the matrices of one processing pass; allocateBuffers sizes both cached single-channel
 * masks from input, so input must be set first.
 */
package unnamed;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class FrameBuffers {
    public Mat input = null;
    public Mat output = null;
    public Mat cached_output_low = null;
    public Mat cached_ocr_mask_low = null;
    public boolean initialized = false;

    public void allocateBuffers() {
        cached_output_low = new Mat(input.rows(), input.cols(), CvType.CV_8UC1);
        cached_ocr_mask_low = new Mat(input.rows(), input.cols(), CvType.CV_8UC1);
    }
}
