/*
 * Pairs a reading with the list of candidate words that share it.
 */
package unnamed;

import java.util.List;

final class WordCandidates
{
    final String reading;
    final List<String> candidates;

    WordCandidates(List<String> candidates, String reading)
    {
        this.reading=reading;
        this.candidates=candidates;
    }
}
