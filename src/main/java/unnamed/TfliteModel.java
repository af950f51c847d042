/*
 * Loads a TensorFlow Lite model from an app asset by memory-mapping its bytes read-only and hands
 * that buffer to an Interpreter. Subclasses run the model through runInference with 2-D float
 * input and output arrays.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;

import org.tensorflow.lite.Interpreter;

/**
 * Base class for TensorFlow Lite models.
 * Maps a model asset file into memory and provides inference capabilities.
 */
public class TfliteModel
{
    private final Interpreter interpreter;

    public TfliteModel(AssetManager assetManager, String modelAssetName) throws IOException
    {
        AssetFileDescriptor fd = assetManager.openFd(modelAssetName);
        FileInputStream fis = new FileInputStream(fd.getFileDescriptor());
        java.nio.channels.FileChannel fc = fis.getChannel();
        long startOffset = fd.getStartOffset();
        long declaredLength = fd.getDeclaredLength();
        // An asset descriptor can point into a larger file, so only the range of declaredLength
        // bytes starting at startOffset is mapped.
        MappedByteBuffer mb = fc.map(
                java.nio.channels.FileChannel.MapMode.READ_ONLY,
                startOffset,
                declaredLength
        );
        interpreter = new Interpreter(mb);
    }

    protected final void runInference(float[][] params, float[][] result) {
        String.format("input size: %d, %d\nOutput size: %d, %d",
                params.length, params[0].length, result.length, result[0].length);
        interpreter.run(params, result);
    }
}
