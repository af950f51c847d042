/*
 * Lazily created singleton that reports a fixed title, subtitle and identifier for the Chinese
 * app.
 */
package unnamed;

public class HanyouLanguageInfo implements Labeled {
    private static HanyouLanguageInfo instance;

    public static Labeled getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the second
        // check stops two threads from both constructing one.
        if (instance == null) {
            synchronized (HanyouLanguageInfo.class) {
                if (instance == null) {
                    instance = new HanyouLanguageInfo();
                }
            }
        }

        return instance;
    }

    @Override
    public String getTitle() {
        return "Chinese";
    }

    @Override
    public String getSubtitle() {
        return "2.2";
    }

    @Override
    public String getIdentifier() {
        return "com.brivorio.hanyou";
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private HanyouLanguageInfo() {}
}
