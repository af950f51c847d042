/*
 * Static text helpers: normalize for comparing queries with glosses, and two scans that locate
 * leading and trailing kana.
 */
package unnamed;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Brings typed queries and stored glosses to one form for matching, and finds the ends of a
 * written word that need no reading above them.
 */
public final class SegmentMatcher {

	/**
	 * Lower case without accents, tone numbers or punctuation, words separated by single spaces:
	 * "Nǐ hǎo!" and "ni3 hao3" both give "ni hao". Never null for a non-null text.
	 */
	public static String normalize(String text) {
		// NFD splits accented letters into a base letter plus marks, and the marks are then
		// removed, so ǎ becomes a.
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		// Tone digits are dropped only right after a letter, so "hao3" loses its 3 but a lone "3"
		// stays.
		plain = plain.toLowerCase(Locale.ROOT).replaceAll("(?<=[a-z\u00fc])[1-5]", "");
		return plain.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}

	/**
	 * The number of kana that open the text; they are written out and need no reading.
	 */
	public static int commonPrefixLength(String text) {
		int length = 0;
		while (length < text.length() && isKana(text.charAt(length)))
			++length;
		return length;
	}

	/**
	 * Where the kana that close the text begin (the text length when there are none).
	 */
	public static int commonSuffixLength(String text) {
		int end = text.length();
		int prefix = commonPrefixLength(text);
		// Stopping at the end of the prefix keeps an all-kana text from being counted twice: for
		// "すし" the prefix is 2 and the result is 2, not 0.
		while (end > prefix && isKana(text.charAt(end - 1)))
			--end;
		return end;
	}

	private static boolean isKana(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA;
	}
}
