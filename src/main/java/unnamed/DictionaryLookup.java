/*
 * Supplies a shared query strategy for dictionary search that turns matches into plain
 * SearchResults and delegates translation lookups to queryBestSplit.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public class DictionaryLookup extends QueryStrategy
{
    private static DictionaryLookup instance;
    private DictionaryLookup() { }
    public static DictionaryLookup getInstance()
    {
        if(instance==null) synchronized (DictionaryLookup.class)
        {
            if(instance==null) instance=new DictionaryLookup();
        }
        return instance;
    }

    /**
     * Builds the fallback shown when text has no entry: one sense carrying the text and a notice,
     * with match length 0, marked as disabled.
     */
    @Override protected final SearchResult resultFromText(String plainText)
    {
        List<ResultElement> entries=new LinkedList<>();
        entries.add(new SenseEntry(plainText, "No entry in the dictionary"));
        SearchResult item=resultFromMatches(entries, 0);
        item.enabled=false;
        return item;
    }

    @Override protected final SearchResult resultFromMatches(List<ResultElement> matches, int length) { return new SearchResult(matches, length); }
    @Override public final SearchResult resultFromTranslation(BaseFragment fragment, String translation) { return queryBestSplit(fragment, translation); }
}
