package unnamed;

import java.util.List;

public interface Searchable {
	public int getCount();

	/**
	 * matchedRanges is an output; QueryStrategy passes a one-element array and reads index 0 as
	 * the matched length.
	 */
	public List<ResultElement> searchWithRanges(BaseFragment context, String queryText, int[] matchedRanges, int limit);

	public List<ResultElement> searchByCriteria(BaseFragment context, Token token);

	public ResultElement lookup(String key, BaseFragment context) throws EntryParseException;

	public void close();

	public List<ResultElement> searchPrefix(BaseFragment context, String queryPrefix, int limit);

	public List<ResultElement> searchWithLimit(BaseFragment context, String queryText, int limit);

	public List<ResultElement> searchSuffix(BaseFragment context, String querySuffix, int limit);

	public List<ResultElement> searchWithFlag(BaseFragment context, String queryText, boolean exhaustive);
}
