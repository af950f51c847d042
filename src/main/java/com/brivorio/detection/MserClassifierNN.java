/*
 * Exposes a single native call that initializes a classifier from asset-loaded model files.
 */
package com.brivorio.detection;

import android.content.res.AssetManager;

public class MserClassifierNN {
	public static native int init(AssetManager manager, String modelFileNameBase, int charsetCompat, int charsetTopRadicals, int charsetHspec);
}
