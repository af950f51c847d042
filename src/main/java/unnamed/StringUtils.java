/*
 * Puts result text and query words into one lower-case, accent-free form, so a term found in the
 * normalized text sits at the same index in the original.
 */
package unnamed;

import java.text.Normalizer;

/**
 * Text helpers for highlighting search terms in shown results.
 */
public final class StringUtils {

	/**
	 * Each character in lower case without its accent, so positions in the result are positions in
	 * the text.
	 */
	public static String normalizeText(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			String base = Normalizer.normalize(String.valueOf(text.charAt(i)), Normalizer.Form.NFD);
			// NFD splits an accented letter into its base letter plus combining marks; keeping
			// only char 0 gives exactly one output char per input char.
			result.append(Character.toLowerCase(base.charAt(0)));
		}
		return result.toString();
	}

	/**
	 * The words of a query in the same form as normalizeText gives; empty for a null or blank one.
	 */
	public static String[] splitWords(String text) {
		if (text == null)
			return new String[0];
		String normalized = SegmentMatcher.normalize(text);
		return normalized.isEmpty() ? new String[0] : normalized.split(" ");
	}
}
