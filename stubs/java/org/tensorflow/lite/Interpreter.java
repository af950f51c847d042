package org.tensorflow.lite;

import java.nio.ByteBuffer;

/**
 * Stand-in for the TensorFlow Lite interpreter at compile level: the runtime is an Android-only
 * native library and the model asset (mser.tflite) does not ship, so MserClassifier never gets
 * this far and detection runs without the model filter, as the app does when the model is missing.
 */
public final class Interpreter {
    public Interpreter(ByteBuffer model) {
        // Always throws; TensorFlow Lite's constructor would load the model.
        throw new UnsupportedOperationException("No TensorFlow Lite runtime on this host");
    }

    public void run(Object input, Object output) {
        throw new UnsupportedOperationException("No TensorFlow Lite runtime on this host");
    }
}
