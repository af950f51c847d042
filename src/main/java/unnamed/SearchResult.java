package unnamed;

import java.util.List;

/**
 * Holds a list of parsed dictionary entries together with a count
 */
public final class SearchResult 
{
    /**
     * The parsed entries
     */
	protected List<ResultElement>  items;
    /**
     * Number of entries given at construction,
     * may be different from the size of the entries list
     */
	protected int                count;
	
	public int offset;
	
	public boolean enabled = true; 

	/**
	 * The no-argument form leaves items null, so isUsable returns false until a list is assigned.
	 */
	public SearchResult()
	{
	}
	
	/**
	 * Constructor 
	 * @param items The list of entries
	 * @param count The value of the inner count field
	 */
	public SearchResult(List<ResultElement> items, int count)
	{
		this.items = items;
		this.count = count;
		this.offset = 0;
	}
	
    public final int getCount() 
	{
        return count;
    }

    public final List<ResultElement> getItems() 
	{
        return items;
    }
    
    /**
     * Returns true if the current object is enabled and contains 
     * a non-null list of non-zero size
     * @return A flag specifying whether the object is usable.
     */
    public final boolean isUsable()
    {
    	// All three must hold: a non-null list, a non-empty list and the enabled flag. The count
    	// field is never consulted.
    	return items != null && !items.isEmpty() && enabled;
    }
}
