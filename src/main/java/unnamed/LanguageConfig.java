/*
 * Pairs the enabled languages with their short-name codes and the columns to read from a sentence
 * row: the given base columns first, then one column per language code, in list order.
 */
package unnamed;

import java.util.List;

/**
 * Abstracted language configuration.
 * Holds the selected languages, their codes, and the columns to read for them.
 */
public final class LanguageConfig
{
    public final List<LanguageInfo> languages;
    public final String[] languageCodes;
    public final String[] columns;

    /**
     * Example: base columns "rowid" and "parsing_info" with languages coded "en" and "fr" give
     * columns rowid, parsing_info, en, fr.
     */
    public LanguageConfig(List<LanguageInfo> languages, String[] baseColumns)
    {
        this.languages = languages;
        this.languageCodes = extractLanguageCodes(languages);
        String[] combined = new String[baseColumns.length + languageCodes.length];
        System.arraycopy(baseColumns, 0, combined, 0, baseColumns.length);
        System.arraycopy(languageCodes, 0, combined, baseColumns.length, languageCodes.length);
        this.columns = combined;
    }

    private static String[] extractLanguageCodes(List<LanguageInfo> languages)
    {
        String[] codes = new String[languages.size()];
        int i = 0;
        for (LanguageInfo lang : languages)
            codes[i++] = lang.shortName;
        return codes;
    }

}
