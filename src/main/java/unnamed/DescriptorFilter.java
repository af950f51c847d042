/*
 * Removes, in place, every descriptor that any filter flags, and releases each removed descriptor.
 * A descriptor is flagged when its box touches the image border or is under 6 pixels wide or tall.
 */
package unnamed;

import com.brivorio.detection.Descriptor;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Mat;

public final class DescriptorFilter {

    /**
     * Filters run in this order, and the first one that flags a descriptor skips the rest.
     */
    private final List<? extends Filter> filters = Arrays.asList(new EdgeFilter(), new SmallBoxFilter());

    public final void filter(final List<? extends Descriptor> parts, final Mat image) {
        final Iterator<? extends Descriptor> iter = parts.iterator();
        while (iter.hasNext()) {
            final Descriptor descriptor = iter.next();
            boolean removed = false;
            for (final Filter filter : this.filters) {
                if (filter.accepts(descriptor, image)) {
                    removed = true;
                    break;
                }
            }
            if (removed) {
                // Removal goes through the iterator, so the list must support iterator removal.
                iter.remove();
                descriptor.release();
            }
        }
    }

    public interface Filter {
        boolean accepts(Descriptor descriptor, Mat image);
    }

    public final class EdgeFilter implements Filter {
        @Override
        public final boolean accepts(final Descriptor descriptor, final Mat image) {
            // Flags a box that reaches column or row 0, or the last column or row.
            if (descriptor.getX() <= 0 || descriptor.getTop() <= 0 || descriptor.getRight() >= image.cols() - 1
                    || descriptor.getBottom() >= image.rows() - 1) {
                return true;
            }
            return false;
        }
    }

    private final class SmallBoxFilter implements Filter {
        @Override
        public final boolean accepts(final Descriptor descriptor, final Mat image) {
            return descriptor.getBounds().width < 6 || descriptor.getBounds().height < 6;
        }
    }
}
