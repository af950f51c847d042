/*
 * Finds the cheapest split of the text by dynamic programming over character positions. cost[i] is
 * the lowest cost of covering the first i characters, and last[i] is the segment that ends there.
 * Each reachable start is relaxed forward with the words from wordsAt, or with one unknownAt
 * segment when there are none. The list is then rebuilt backwards from the end of the text.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/**
 * Splits text into as few pieces as it can, a dictionary word counting one and text that is no
 * word two: where the greedy split of "ABC" gives AB + C with C unknown, this one takes A + BC
 * when both are words. Whitespace is dropped.
 */
public final class DictionaryTokenizer extends GreedyTokenizer {

	public DictionaryTokenizer(Dictionary dictionary) {
		super(dictionary);
	}

	@Override
	public List<Dictionary.Segment> analyse(final String text) {
		int length = text.length();
		int[] cost = new int[length + 1];
		Dictionary.Segment[] last = new Dictionary.Segment[length + 1];
		for (int i = 1; i <= length; ++i)
			cost[i] = Integer.MAX_VALUE;
		for (int start = 0; start < length; ++start) {
			if (cost[start] == Integer.MAX_VALUE)
				continue;
			if (Character.isWhitespace(text.charAt(start))) {
				// Whitespace costs nothing and leaves last null, so the backward walk skips it one
				// character at a time.
				relax(cost, last, start + 1, cost[start], null);
				continue;
			}
			List<Dictionary.Segment> words = wordsAt(text, start);
			// Longest first, so of two splits with the same count the one with the longer
			// first word wins.
			for (int i = words.size() - 1; i >= 0; --i)
				relax(cost, last, start + words.get(i).surface.length(), cost[start] + 1, words.get(i));
			if (words.isEmpty()) {
				Dictionary.Segment unknown = unknownAt(text, start);
				// Unknown text is only tried where no word starts, so a position that begins any
				// word never pays the cost of 2 here.
				relax(cost, last, start + unknown.surface.length(), cost[start] + 2, unknown);
			}
		}
		LinkedList<Dictionary.Segment> segments = new LinkedList<>();
		int end = length;
		while (end > 0) {
			Dictionary.Segment segment = last[end];
			if (segment == null) {
				--end;
				continue;
			}
			segments.addFirst(segment);
			end = segment.start;
		}
		return segments;
	}

	private static void relax(int[] cost, Dictionary.Segment[] last, int end, int newCost, Dictionary.Segment segment) {
		if (newCost < cost[end]) {
			cost[end] = newCost;
			last[end] = segment;
		}
	}
}
