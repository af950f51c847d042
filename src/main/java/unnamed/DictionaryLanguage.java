/*
 * Describes the dictionary language packs: five fixed languages plus a placeholder instance. Each
 * language has a display name, short code, preference and size resource ids, a flag, a locale and
 * a database base name. The base name yields both the local database file name and the remote
 * archive key, and the archive keys share one directory prefix.
 */
package unnamed;

import com.brivorio.hanyou.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class DictionaryLanguage extends LanguageInfo
{
    private static DictionaryLanguage instance;

    private static final DictionaryLanguage
        cantonese= new DictionaryLanguage("Cantonese", "yue", R.string.cantonese_database_activated, R.integer.cantonese_database_size_in_mb, "\uD83C\uDDED\uD83C\uDDF0", new Locale("zh", "HK"), "cccanto"),
        french  = new DictionaryLanguage("French", "fr", R.string.french_database_activated, R.integer.french_database_size_in_mb, "\uD83C\uDDEB\uD83C\uDDF7", Locale.FRENCH, "cfdict"),
        german  = new DictionaryLanguage("German", "de", R.string.german_database_activated, R.integer.german_database_size_in_mb, "\uD83C\uDDE9\uD83C\uDDEA", Locale.GERMAN, "handedict"),
        hungarian=new DictionaryLanguage("Hungarian","hu",R.string.hungarian_database_activated,R.integer.hungarian_database_size_in_mb, "\uD83C\uDDED\uD83C\uDDFA", new Locale("hu"), "chdict"),
        english = new DictionaryLanguage("English","en",R.string.english_database_activated,R.integer.english_database_size_in_mb, "\uD83C\uDDEC\uD83C\uDDE7", Locale.ENGLISH, "cedict");
    /**
     * This is the shared prefix for every remote key; databaseName holds the bare base name
     * without an extension.
     */
    private final String directory="cedit_v2.0/",databaseName;

    /**
     * Placeholder built only by getInstance. It has a null name and short name and an empty database
     * name.
     */
    private DictionaryLanguage() { this(null, null, 0, 0, "", Locale.JAPAN, ""); }

    private DictionaryLanguage(String name, String shortName, int preferenceKey, int sizeInMbResourceId, String flagEmoji, Locale locale, String dbName)
    {
        super(name, shortName, preferenceKey, sizeInMbResourceId, flagEmoji, locale);
        databaseName=dbName;
    }

    /**
     * The default set leaves English out; getAllLanguages uses the same order with English
     * appended.
     */
    public static List<DictionaryLanguage> getDefaultLanguages() { return Arrays.asList(hungarian, french, german, cantonese); }
    /**
     * Returns the single placeholder, creating it on the first call.
     */
    public static DictionaryLanguage getInstance() { if(instance==null) instance=new DictionaryLanguage(); return instance; }
    public static List<DictionaryLanguage> getAllLanguages() { return Arrays.asList(hungarian,french,german,cantonese,english); }
    public static DictionaryLanguage getEnglish() { return english; }
    public static DictionaryLanguage getCantonese() { return cantonese; }
    @Override public final int getDescriptionResId() { return R.string.current_cedict_base_version; }
    @Override public final String getName() { return name; }
    @Override public final int getTagResId() { return R.string.current_cedict_translation_nonenglish_version; }
    /**
     * For French this gives "cfdict.db".
     */
    @Override public final String getDatabaseName() { return databaseName+".db"; }
    /**
     * For French this gives "cedit_v2.0/cfdict.zip".
     */
    @Override public final String getRemoteKey() { return directory+databaseName+".zip"; }
}
