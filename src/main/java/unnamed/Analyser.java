/*
 * Contract for splitting text into morpheme nodes, either plain or for display.
 */
package unnamed;

import java.util.List;

public interface Analyser {

	public List<? extends MorphemeNode> analyse(final String text);
	public List<? extends MorphemeNode> analyseForDisplay(final String text) throws TokenizeException;

}
