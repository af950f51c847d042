/*
 * Converts katakana to hiragana one character at a time.
 */
package unnamed;

/**
 * Shows readings in hiragana: katakana become the matching hiragana, all other characters (pinyin
 * among them) stay as they are.
 */
public final class KanaConverter {

	public static String toHiragana(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// Katakana U+30A1 to U+30F6 sit 0x60 above their hiragana, so U+30A2 becomes U+3042;
			// anything outside that range is kept.
			result.append(c >= '\u30a1' && c <= '\u30f6' ? (char) (c - 0x60) : c);
		}
		return result.toString();
	}

	public static String convert(String reading) {
		return toHiragana(reading);
	}
}
