/*
 * Marks descriptors reachable from a start index through chains of boxes that the Proximity test
 * calls near, setting their linked flags. Both arrays live as long as the instance, so repeated
 * markConnected calls build one shared marking.
 */
package unnamed;

import com.brivorio.detection.Descriptor;

import java.util.List;

public final class ComponentMarker {
    static final float logHalf = (float) Math.log(0.5);

    final List<? extends Descriptor> items;

    private final boolean[] visited;

    final boolean[] linked;

    private final Proximity similarity;

    public ComponentMarker(List<? extends Descriptor> descriptors, boolean vertical) {
        this.items = descriptors;
        this.visited = new boolean[descriptors.size()];
        this.linked = new boolean[descriptors.size()];
        this.similarity = vertical ? new Proximity(2f, 1.5f) : new Proximity(2.05f, 0.6f);
    }


    /**
     * Depth-first: a neighbour is flagged in linked before it is expanded, so no other branch
     * re-enters it, and the recursion can nest as deep as the list is long.
     */
    final void markConnected(int i) {
        if (visited[i]) {
            return;
        }
        boolean[] temp = visited;
        temp[i] = true;
        int j = 0;

        while (j < linked.length) {
            if (!linked[j] && (i != j && !temp[j] && similarity.isNear(items.get(i).getBounds(), items.get(j).getBounds()))) {
                linked[j] = true;
                markConnected(j);
            }
            ++j;
        }
    }
}
