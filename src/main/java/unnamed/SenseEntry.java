package unnamed;

/**
 * Sense entry for character-only translations that lack detailed dictionary information.
 * These entries lack pinyin readings, cantonese pronunciations, and other metadata.
 *
 */
public final class SenseEntry extends DictionaryEntry {
    public SenseEntry(String character, String translation) {
        // The character fills both the traditional and simplified forms, with empty pinyin. A null
        // search term makes simplified preferred.
        super(new EntryRecord(character, character, ""), null);
        // The reading is dropped, and the translation is split on "/".
        addSense("", translation, false);
    }

    @Override
    protected final boolean canShowDictionaryButton() {
        return false;
    }
}
