/*
 * Describes one language lookup source: its locale and language codes, its sections, factories for
 * analysers and token fetchers, query and search strategies, and the notices that supply database
 * copy details.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public interface LookupSource {
    String getFlagEmoji();
    String getLanguageCode();
    LanguageInfo getCurrentSection();
    Analyser createAnalyser(BaseFragment frag);

    boolean matches(String query, String word);

    String getIso3LanguageCode();

    CharacterText getCharacterText();

    TokenFetcher createFetcher(BaseFragment frag);

    Locale getLocale();

    /**
     * DbAssetCopier reads the main database's file name and resource ids from getNotice and the
     * auxiliary databases' from getNotices.
     */
    TextSpan getNotice();
    List<TextSpan> getNotices();

    QueryStrategy getQueryStrategy();
    Searchable getSearchable();

    List<? extends LanguageInfo> getAllSections();
    List<? extends LanguageInfo> getSections();

    Analyser createFallbackAnalyser(BaseFragment frag);

    Analyser createAltAnalyser(BaseFragment frag);

    interface TokenFetcher {
        ArrayList<Token> fetch(TatoebaPanel screen);
    }
}
