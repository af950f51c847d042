package unnamed;

/**
 * Holds a query result
 *
 */
public final class QueryResultHolder {
	/**
	 * Hold the query result
	 */
	 SearchResult result;
	 /**
	  * The result field is package-private, so classes in this package read it directly.
	  */
	 public QueryResultHolder(SearchResult res) { result = res; }
}
