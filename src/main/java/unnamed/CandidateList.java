package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * a list of scored candidates with an initial capacity
 *
 */
public final class CandidateList {
	public final int capacity;
	public final List<ScoredWord> candidates;
	public CandidateList(int size)
	{
		capacity=size;
		// The list starts empty; capacity only sizes its first allocation.
		candidates=new ArrayList<ScoredWord>(capacity);
	}
}
