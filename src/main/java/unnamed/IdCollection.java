/*
 * Holds integer ids in insertion order, with a set that callers use to skip duplicates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class IdCollection {
	//a key collection
	HashSet<Integer> seenIds = new HashSet<>();
    public List<Integer> ids = new ArrayList<Integer>();
}
