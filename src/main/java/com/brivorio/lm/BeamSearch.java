/*
 * Chooses one candidate glyph per character of a recognised text line by handing all candidates
 * and their scores to a native beam search, then writing the chosen index back into each
 * character. A private instance owns a native handle created with beam width 12 and threshold 0.6.
 * runBeamSearch creates that instance, feeds characters in line order, reads the result, and frees
 * the handle in a finally block.
 */
package com.brivorio.lm;

import java.util.List;

import unnamed.CharacterLine;
import unnamed.ScoredWord;
import unnamed.TextBlock;

@SuppressWarnings({ "WeakerAccess", "SameParameterValue" }) public class BeamSearch
{
    private final int beamSize = 12;
    private final float pruneThreshold = 0.6f;
    private final long nativeHandle;

    private BeamSearch()
    {
        nativeHandle = createBeamSearch(beamSize, pruneThreshold);
    }

    private static native long createBeamSearch(int beamSize, float pruneThreashold);
    private static native void deleteBeamSearch(long nativeHandle);
    private static native void addChar(long nativeHandle, String glyphs, float[] scores);
    private static native int[] beamSearch(long nativeHandle);

    public static void runBeamSearch(CharacterLine line)
    {
		BeamSearch beamSearch = new BeamSearch();
		try
		{
			// Feed every character's candidate glyphs and their scores to the native search
			for(TextBlock character : line.getCharacters())
			{
				String glyphs = "";
				List<ScoredWord> glyphList = character.glyphs;

				float[] scores = new float[glyphList.size()];

				int i = 0;
				for(ScoredWord glyph : glyphList)
				{
					// Candidate words are joined with no separator, so the native side sees one
					// joined string plus one score per candidate.
					glyphs += glyph.word;
					scores[i++] = glyph.score;
				}

				addChar(beamSearch.nativeHandle, glyphs, scores);
			}

			int[] best = beamSearch(beamSearch.nativeHandle);

			int i = 0;
			for(TextBlock character : line.getCharacters())
			{
				// best follows the same character order used for addChar, so its i-th value is the
				// chosen candidate index for the i-th character.
				character.selectedIndex = best[i++];
			}
		}
		finally
		{
			deleteBeamSearch(beamSearch.nativeHandle);
			// complete is set even when the search throws, so the line is marked finished either
			// way.
			line.complete = true;
		}
    }
}
