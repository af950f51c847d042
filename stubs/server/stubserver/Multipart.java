/*
 * Splits the body at each "--" plus boundary, reads each part's name from its headers and keeps
 * the bytes after the blank line up to the next delimiter, stopping at the closing "--"; a
 * repeated name keeps only the last part.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the replacement server: reads a multipart/form-data body into its named parts.
 */
final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private Multipart() {
    }

    /** @return the parts by name, or null when the content type is no multipart one */
    static Map<String, byte[]> parse(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data")) return null;
        Matcher boundaryMatch = BOUNDARY.matcher(contentType);
        if (!boundaryMatch.find()) return null;
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" right after the delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            byte[] part = Arrays.copyOfRange(body, partStart, next);
            int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headerEnd >= 0) {
                String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
                Matcher name = NAME.matcher(headers);
                int contentEnd = part.length;
                // the line break before the next delimiter belongs to the delimiter
                if (contentEnd >= 2 && part[contentEnd - 2] == '\r' && part[contentEnd - 1] == '\n') contentEnd -= 2;
                if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(part, headerEnd + 4, contentEnd));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
