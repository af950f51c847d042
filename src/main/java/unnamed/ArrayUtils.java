/*
 * Static helpers for sampling, list filtering and rectangle size. The two percentile lookups sort
 * the caller's array in place, removeFlagged drops list elements by a parallel flag array, and
 * area multiplies a rectangle's sides.
 */
package unnamed;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public final class ArrayUtils {
    public static int percentile(int[] sample, float k) {
        if (sample == null) {
            return Integer.MIN_VALUE;
        }

        int len = sample.length;

        if (len == 0) {
            return Integer.MIN_VALUE;
        }

        // Sorting changes the caller's array. The index is floor(len * k) clamped to the last
        // slot, so k = 0.5 with len = 5 picks index 2, and k = 1 picks index 4.
        Arrays.sort(sample);
        return sample[Math.min((int)(len * k), len - 1)];
    }

    public static int percentileUpTo(int[] sample, float k, int max) {
        if (sample == null || sample.length <= max) {
            return Integer.MIN_VALUE;
        }

        // Only the first max + 1 entries are sorted and sampled, so max = 10 with k = 0.5 returns
        // sample[5]; the array must hold more than max elements.
        Arrays.sort(sample, 0, max+1);
        return sample[(int)(max * k)];
    }

    public static <T> void removeFlagged(List<T> lst, boolean[] flags) {
        ListIterator<T> iterator = lst.listIterator();
        int index = 0;

        while (iterator.hasNext()) {
            iterator.next();
            // flags advances in step with the list, so it must be at least as long as the list; a
            // true flags[i] removes element i.
            if (flags[index++]) {
                iterator.remove();
            }
        }
    }

    public static int area(Rect bounds) {
        return bounds.height() * bounds.width();
    }
}
