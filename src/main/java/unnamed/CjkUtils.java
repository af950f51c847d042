/*
 * Detects Chinese ideographs char by char, counting only the CJK Unified Ideographs Unicode block.
 */
package unnamed;

public final class CjkUtils {
    public static boolean isCjkIdeograph(char single) {
        // Checks a single UTF-16 char, so characters outside the basic block (extensions,
        // surrogate pairs) return false.
        return Character.UnicodeBlock.of(single) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    public static boolean containsCjk(String dialogText) {
        // Returns on the first ideograph found. An empty string gives false, and a null string
        // throws NullPointerException.
        for (int i = 0; i < dialogText.length(); ++i) {
            if (isCjkIdeograph(dialogText.charAt(i))) {
                return true;
            }
        }

        return false;
    }
}
