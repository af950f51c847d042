/*
 * Defines the word source the tokenizers query. lookup either returns a Segment for an exact word
 * or throws LookupException. isPrefix tells the caller whether a longer word could still start
 * with the text. Segment is both the lookup result and a MorphemeNode leaf.
 */
package unnamed;

/**
 * Word source for the tokenizers and the recognizer. The base holds no words: lookup finds
 * nothing, no text is a prefix and no character is ignored; subclasses fill in what they know.
 */
public abstract class Dictionary {

	/**
	 * The word of the dictionary that equals key, as a segment starting at start.
	 */
	public Segment lookup(String key, int start) throws LookupException {
		// Failure is signalled by the exception, not by null; GreedyTokenizer catches it and keeps
		// growing the key while isPrefix holds.
		throw new LookupException();
	}

	/**
	 * True when a longer word of the dictionary starts with text.
	 */
	public boolean isPrefix(String text) {
		return false;
	}

	/**
	 * Characters the recognizer must not report.
	 */
	public String getIgnoredCharacters() {
		return "";
	}

	public static class LookupException extends Exception {
	}

	/**
	 * A dictionary word found in a text: its surface, its reading and where it starts.
	 */
	public static final class Segment implements MorphemeNode {
		public final String surface;
		public final String reading;
		public final int start;
		private final boolean emphasis;

		public Segment(String surface, String reading, int start) {
			this(surface, reading, start, false);
		}

		/**
		 * emphasis marks text that is not in the dictionary.
		 */
		Segment(String surface, String reading, int start, boolean emphasis) {
			this.surface = surface;
			this.reading = reading;
			this.start = start;
			this.emphasis = emphasis;
		}

		@Override
		public String getReading() {
			return reading;
		}

		@Override
		public String getSurface() {
			return surface;
		}

		@Override
		public MorphemeNode[] getChildren() {
			// A segment is a leaf and lists itself as its only child.
			return new MorphemeNode[] { this };
		}

		@Override
		public boolean isEmphasis() {
			return emphasis;
		}

		@Override
		public int[] getEntities() {
			// There are never any entities: a new empty array is returned on each call.
			return new int[0];
		}
	}
}
