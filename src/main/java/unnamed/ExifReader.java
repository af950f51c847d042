/*
 * Wraps an ExifInterface opened on a file path. The constructor throws IOException when the file
 * cannot be read, and absent integer tags read as 0.
 */
package unnamed;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the EXIF tags of a JPEG file.
 */
public final class ExifReader {

	private final ExifInterface exif;

	public ExifReader(String path) throws IOException {
		exif = new ExifInterface(path);
	}

	/**
	 * @return the tag's value, or 0 when the tag is absent.
	 */
	public int getIntAttribute(String tag) {
		return exif.getAttributeInt(tag, 0);
	}
}
