/*
 * Abstract description of one language: display name, short code, resource ids, flag string and
 * Locale. Subclasses supply the remote key, database name, description and tag resources used by
 * language downloads. A static table maps short codes to three-letter codes, for example "nl" to
 * "dut" and "se" to "swe".
 */
package unnamed;

import java.util.HashMap;
import java.util.Locale;

public abstract class LanguageInfo extends ResultBase {
    /**
     * Filled once in the static block; keys are short codes, values three-letter codes.
     */
    static final private HashMap<String, String> languageCodes = new HashMap<>();
    protected final String arabicName = "Arabic";
    protected final String dutchName = "Dutch";
    protected final String russianName = "Russian";
    protected final String slovenianName = "Slovenian";
    protected final String spanishName = "Spanish";
    protected final String swedishName = "Swedish";
    protected final String portugueseName = "Portuguese";
    public final String name;
    public final String shortName;
    /**
     * Integer resource id, read in LanguageDownload as the ResourceStrings number; unlike most
     * fields it is not final.
     */
    public int integerResId;
    public final int preferenceKey;
    protected final String dutchFlag = "\uD83C\uDDF3\uD83C\uDDF1";
    protected final String indonesianFlag = "\uD83C\uDDEE\uD83C\uDDE9";
    protected final String russianFlag = "\uD83C\uDDF7\uD83C\uDDFA";
    protected final String slovenianFlag = "\uD83C\uDDF8\uD83C\uDDEE";
    protected final String spanishFlag = "\uD83C\uDDEA\uD83C\uDDF8";
    protected final String swedishFlag = "\uD83C\uDDF8\uD83C\uDDEA";
    protected final String portugueseFlag = "\uD83C\uDDF5\uD83C\uDDF9";
    public String flagEmoji;
    /**
     * The locale for this language, set by the constructor.
     */
    public final Locale locale;

    static {
        languageCodes.put("nl", "dut");
        languageCodes.put("de", "ger");
        languageCodes.put("pt", "prt");
        languageCodes.put("yue", "yue");
        languageCodes.put("en", "eng");
        languageCodes.put("fr", "fre");
        languageCodes.put("es", "spa");
        languageCodes.put("se", "swe");
        languageCodes.put("hu", "hun");
        languageCodes.put("ru", "rus");
        languageCodes.put("ar", "ara");
        languageCodes.put("id", "ind");
    }

    protected LanguageInfo(String name, String shortName, int preferenceKey, int integerResId, String flagEmoji, Locale locale) {
        this.shortName = shortName;
        this.name = name;
        // preferenceKey is the string resource of the language's "activated" preference key.
        this.preferenceKey = preferenceKey;
        this.integerResId = integerResId;
        this.flagEmoji = flagEmoji;
        this.locale = locale;
    }

    @Override
    public boolean equals(Object other) {
        // A String matches when it equals name. Another LanguageInfo is compared through its own
        // equals with this name, so two languages are equal exactly when their names are equal.
        return (other instanceof String || other instanceof LanguageInfo) && other.equals(name);
    }

    public abstract int getDescriptionResId();

    public abstract String getRemoteKey();

    public abstract String getName();

    public abstract String getDatabaseName();

    public abstract int getTagResId();
}
