package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Stand-in for OpenCV's Android loader (not served for the JVM): loads the OpenCV native library
 * that org.bytedeco:opencv ships for this machine, so the org.opencv classes can run.
 */
public class OpenCVLoader {

    /**
     * @return whether the native library is loaded
     */
    public static boolean initDebug() {
        try {
            // Loads via JavaCPP; OpenCV's loader uses System.loadLibrary instead.
            Loader.load(opencv_java.class);
            return true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }
}
