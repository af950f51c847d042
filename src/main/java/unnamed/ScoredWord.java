package unnamed;

/**
 * Contains a string with a score. Two instances are equal when their strings are equal.
 *
 */
public final class ScoredWord {
	public float score;
	public String word;

	public ScoredWord(float candidateScore,String candidateWord)
	{
		score=candidateScore; word=candidateWord;	
	}
	/**
	 * Equality compares words only, so two instances with different scores are still equal.
	 */
	public final boolean equals(Object o)
	{
		if(o instanceof ScoredWord)
			return word.equals(((ScoredWord)o).word);
		return false;
	}
	public final int hashCode()
	{
		return word.hashCode();
	}
	public final String toString(){
		return word;
	}
}
