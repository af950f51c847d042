package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * Conversion of recognized characters to text
 */
public final class CharacterText
{
    /**
     * Converts characters into a string
     * @param list The input characters
     * @return the first glyph of each character concatenated
     */
    public static String toText(List<TextBlock> list) 
    {
        String result = "";
        // Null and empty input both give an empty string.
        if (list == null) 
        {
            return result;
        }

        if (list.isEmpty()) 
        {
            return "";
        }

        for (TextBlock element: list) 
        {
            // Each element needs at least one glyph, or get(0) throws.
            result += String.valueOf(element.glyphs.get(0));
        }
        return result;
    }

    
}
