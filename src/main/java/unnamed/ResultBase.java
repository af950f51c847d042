package unnamed;

/**
 *         base class for dictionary query results
 */
public abstract class ResultBase {
	public int offset;
}
