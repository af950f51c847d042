/*
 * Sort order for RegionGroups whose bounds are already set: nulls first, then pairs that overlaps
 * accepts ordered by left edge, and all others by top edge.
 */
package unnamed;

import java.util.Comparator;

public final class RegionComparator implements Comparator {
    private final int sign;

    public RegionComparator(boolean direction) {
        this.sign = direction ? -1 : 1;
    }

    @Override
    public final int compare(Object p, Object q) {
        RegionGroup a = (RegionGroup)p,
                b = (RegionGroup)q;

        if (a == null) {
            if (b != null) {
                return -1;
            }
            return 0;
        }
        else if (b == null) {
            return 1;
        }
        else if (a.overlaps(b)) {
            return Integer.compare(a.bounds.x, b.bounds.x);
        }
        else {

            // sign reverses only this vertical ordering, making it descending when the constructor
            // flag is true.
            return this.sign * Integer.compare(a.bounds.y, b.bounds.y);
        }
    }


}
