/*
 * Immutable dictionary headword whose text key joins simplified, traditional and pinyin with tabs.
 */
package unnamed;

public final class EntryRecord implements Keyed {
    final String text;
    final String simplified;
    final String traditional;
    final String pinyin;

    public EntryRecord(String simplified, String traditional, String pinyin) {
        // Example: ("中国", "中國", "zhong1 guo2") gives "中国\t中國\tzhong1 guo2". Null parts appear as
        // "null" through string concatenation.
        this.text = simplified + "\t" + traditional + "\t" + pinyin;
        this.simplified = simplified;
        this.traditional = traditional;
        this.pinyin = pinyin;
    }

    @Override
    public String getText() {
        return text;
    }
}
