/*
 * Wraps a TFLite model from the mser.tflite asset as a lazily built singleton that scores
 * descriptors and prunes the weak ones. getInstance returns null until init has run, and stays
 * null if loading fails. classifyBatches crops a square around each descriptor, turns it into a
 * 32x32 float input, runs inference one batch at a time and writes the first output of each row
 * into score. removeRejected then drops descriptors scoring below the stored threshold.
 */
package unnamed;

import android.content.Context;

import com.brivorio.detection.Descriptor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class MserClassifier extends TfliteModel {
    private static MserClassifier instance;
    /**
     * The natural log of 0.1, about -2.303; removeRejected drops any score below it.
     */
    private static final float logThreshold = (float) Math.log(0.10000000149011612);


    /**
     * Maximum number of descriptors sent to one inference call.
     */
    private final int inputSize;

    private final String modelName;

    private MserClassifier(Context context) throws IOException {
        super(context.getAssets(), "mser.tflite");
        this.inputSize = 256;
        this.modelName = "MserClassifierNN";
    }


    public static MserClassifier getInstance() {
        return instance;
    }


    public static void init(Context context) {
        if (instance == null) {
            synchronized (MserClassifier.class) {
                if (instance == null) {
                    try {
                        instance = new MserClassifier(context);
                    } catch (IOException ex) {
                        // instance stays null when the model cannot be loaded
                    }
                }
            }
        }
    }

    /**
     * Removes through the list iterator, so the caller's list shrinks. Each removed descriptor is
     * released and must not be used afterwards.
     */
    static void removeRejected(List<? extends Descriptor> descriptors) {
        ListIterator<? extends Descriptor> iterator = descriptors.listIterator();

        while (iterator.hasNext()) {
            Descriptor descriptor = iterator.next();

            if (descriptor.score < logThreshold) {
                iterator.remove();
                descriptor.release();
            }
        }
    }

    /**
     * Scores every descriptor from startIndex to the end in consecutive batches: 600 items
     * starting at 0 run as 0-256, 256-512 and 512-600. Scores are written onto the descriptors
     * held in roiList.
     */
    final void classifyBatches(List<? extends Descriptor> roiList, Mat colorImage, int startIndex) {
        while (true) {
            String.format("classifyByBatch, i = %d, size = %d", startIndex, roiList.size());
            if (startIndex >= roiList.size()) {
                return;
            }
            int[] inputDims = new int[2];
            int[] outputDims = new int[2];
            int endIndex = Math.min(startIndex + this.inputSize, roiList.size());
            List<? extends Descriptor> currentBatch = roiList.subList(startIndex, endIndex);
            int batchIndex = 0;
            outputDims[0] = currentBatch.size();
            outputDims[1] = 2;
            float[][] predictedLabels = (float[][]) Array.newInstance(float.class, outputDims);
            inputDims[0] = currentBatch.size();
            // 1024 values per row, one for each pixel of a 32x32 crop.
            inputDims[1] = 1024;
            float[][] inputFeatures = (float[][]) Array.newInstance(float.class, inputDims);
            int i = 0;
            for (Descriptor component : currentBatch) {
                Rect region = component.getBounds();
                int height = region.height;
                int width = region.width;
                int left = region.x;
                int top = region.y;
                // Grows the shorter side to the length of the longer one around the same centre,
                // clamped to the image: a 10x30 box at x 50 becomes left 40, width 30.
                if (height > width) {
                    left = Math.max(left + (width / 2) - (height / 2), 0);
                    width = Math.min(colorImage.cols() - left, height);
                } else {
                    top = Math.max(top + (height / 2) - (width / 2), 0);
                    height = Math.min(colorImage.rows() - top, width);
                }
                // submat is a view of colorImage. Only the final copy is needed, so each
                // intermediate Mat is released as soon as the next one exists.
                Mat cropped = colorImage.submat(top, top + height, left, left + width);
                Mat resized = ImageUtils.resizeImage(cropped, 32, 32);
                cropped.release();
                Mat floatImg = ImageUtils.toFloat32(resized);
                resized.release();
                floatImg.get(0, 0, inputFeatures[i]);
                floatImg.release();
                i++;
            }
            runInference(inputFeatures, predictedLabels);
            for (Iterator<? extends Descriptor> it = currentBatch.iterator(); it.hasNext(); ) {
                Descriptor component = it.next();
                // Column 0 of each output row is the score, assigned in the same order in which
                // the input rows were filled.
                component.score = predictedLabels[batchIndex][0];
                batchIndex++;
            }
            startIndex = endIndex;
        }
    }
}
