package unnamed;

import java.util.List;

/**
 * Fallback behavior for queries
 *
 */
public abstract class QueryStrategy
{
	private final int maxLength=20;
	private SearchResult queryFixedStart(BaseFragment context, String line, int start, int length)
	{
		if (line == null)
			return null;
		// If start is past the end, the result is built from the whole line instead.
		if (start<line.length())
		{
			// At most maxLength (20) characters from start are used. For start 5 in a 30-character
			// line, that is characters 5 to 24.
			String goodTest = line.substring(start,Math.min(start+maxLength,line.length()));
			SearchResult goodResult= querySingleString(context, goodTest, length);
			// If nothing usable is found, the result falls back to the first character alone.
			if (!goodResult.isUsable())
				goodResult = resultFromText(goodTest.substring(0, 1));
			// offset records where in the line this result begins.
			goodResult.offset = start;
			return goodResult;
		}
		else
			return resultFromText(line);
	}
	/**
	 * uses the default word lookup strategy
	 */
	private SearchResult querySingleString(BaseFragment context, String line,
			int minMatchLength) {
		//do any and all lookups for a string
		int[] lengthHolder={0};
		List<ResultElement> results=context.getLookupSource().getSearchable().searchWithRanges(context, line,lengthHolder, minMatchLength);
		// The search writes the matched length into lengthHolder[0]. Zero means no match, and then
		// the whole line becomes a text result.
		if (lengthHolder[0]>0)//the dictionary matched part of the string
			return resultFromMatches(results, lengthHolder[0]);
		else
			return resultFromText(line);
	}
	protected abstract SearchResult resultFromText(String line);
	protected abstract SearchResult resultFromMatches(List<ResultElement> results,int matchLength);
	public abstract SearchResult resultFromTranslation(BaseFragment context, String line);
	/**
	 * looks for entries containing the index
	 */
	public final SearchResult queryIncludingIndex(BaseFragment context,String line, int index) {
		// An index past the end of the line has no entries, so the method returns null.
		if (index >= line.length())
			return null;
		int highestFound=0;
		// Lengths are tried from index down to 0, with every start up to each length. A result is
		// accepted once getCount() plus start exceeds length; for start 2 and length 4, a count of
		// 3 qualifies.
		for (int length=index;length >= highestFound;length--)
		{
			for (int start=0;start<=length;start++)
			{
				SearchResult result = queryFixedStart(context,line, start, length-start);
				if (result!=null)
					if (result.getCount()+start>length)
						return result;
			}
		}
		return null;
	}

	/**
	 * joins the text of every character in the line and queries the best split
	 */
	public final SearchResult queryFromWords(BaseFragment context,
			CharacterLine characters) {
		if (characters==null) return null;
		String lookupString = "";
		int length = characters.getCharacterCount();
		for (int i = 0; i < length; i++) {
			lookupString += characters.getCharacter(i).getText();
		}
		return queryBestSplit(context, lookupString);
	}

	/**
	 * finds entries matching the split with the best definitions
	 */
	protected final SearchResult queryBestSplit(BaseFragment context,String splitString) {
		// Null input gives null rather than a result.
		if (splitString == null)
			return null;

		// lookup - query up to the length of the string
		SearchResult result = querySingleString(context,splitString, 0);
		if (splitString.length() == 1) // we are reading one character
		{
			if (!result.isUsable())
				result = resultFromText(splitString);

		}
		int shortestFailPoint = 1;
		// Each pass drops one more leading character until a usable result appears. offset then
		// records how many were dropped, for example 2 for the search on substring(2).
		for (; shortestFailPoint < splitString.length(); shortestFailPoint++) {
			if (result.isUsable()) {
				break;// we found a matching character
			}
			result = querySingleString(context, splitString.substring(shortestFailPoint),
					0);
			result.offset = shortestFailPoint;
		}
		// A one-character string keeps the result from above. Otherwise, finishing the loop
		// without a usable result, the last suffix included, replaces the result with the first
		// character alone.
		if (splitString.length() > 1
				&& !result.isUsable())
			result = resultFromText(splitString.substring(0, 1));
		return result;
	}

	/**
	 * begins searching the database at the index given
	 */
	public final SearchResult queryDictionaryAt(BaseFragment context,String line, int index) {
		// The search starts at index with length 0.
		return queryFixedStart(context,line, index, 0);
	}
}
