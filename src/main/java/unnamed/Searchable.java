/*
 * Declares the lookup operations a dictionary source offers, each returning result elements:
 * ranged, criteria, key, character, limited, suggestion and paged searches, plus close.
 */
package unnamed;

import java.util.List;

public interface Searchable {
	public int getCount();

	/**
	 * QueryStrategy passes a one-element array for matchedRanges and treats a first slot above
	 * zero, after the call, as a partial match of that length.
	 */
	public List<ResultElement> searchWithRanges(BaseFragment context, String queryText, int[] matchedRanges, int minMatchLength);

	public List<ResultElement> searchByCriteria(BaseFragment context, Token token);

	public ResultElement lookup(String key, BaseFragment context) throws EntryParseException;

	public void close();

	public List<ResultElement> searchCharacters(BaseFragment context, String query, int limit);

	public List<ResultElement> searchWithLimit(BaseFragment context, String queryText, int limit);

	public List<ResultElement> searchSuggestions(BaseFragment context, String query, int limit);

	public List<ResultElement> searchPaged(BaseFragment context, String queryText, boolean nextPage);
}
