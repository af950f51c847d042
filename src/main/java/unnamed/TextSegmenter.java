/*
 * Splits a Tatoeba panel's plain text into tokens at the boundary offsets listed in its parsing
 * info, and looks each piece up in the word dictionary.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TextSegmenter implements LookupSource.TokenFetcher
{
    private final WordDictionary wordDictionary;

    public TextSegmenter(BaseFragment fragment) { wordDictionary=new WordDictionary(fragment); }
    @Override public final ArrayList<Token> fetch(TatoebaPanel panel)
    {
        // parsingInfo lists end offsets: text "ABCDE" with "2, 4" gives the pieces "AB" and "CD",
        // then the tail "E".
        String[] indexStrings=panel.parsingInfo.split(",\\s*");
        String plainText=panel.plainText;

        ArrayList<Token> tokens=new ArrayList<>();

        int start=0;
        for(String indexString : indexStrings)
        {
        // Create individually selectable tokens for each word
            int index=Integer.parseInt(indexString.trim());
            // Offsets that are not past the current start, such as 0 or a repeat, are skipped, so
            // no empty token is made.
            if(index>start)
            {
                String word=plainText.substring(start, index);
                addSegment(tokens, word, start);
                start=index;
            }
        }
        if(start<plainText.length())
        {
            String word=plainText.substring(start);
            addSegment(tokens, word, start);
        }
        return tokens;
    }

    private void addSegment(List<Token> list, String word, int location)
    {
        // A failed lookup still yields a token built from the word's own text, so every span of
        // the text appears.
        try { Dictionary.Segment result=wordDictionary.lookup(word, location); list.add(new Token(result)); }
        catch(Dictionary.LookupException ex) { list.add(new Token(word, word, word, null, new int[0], true)); }
    }
}
