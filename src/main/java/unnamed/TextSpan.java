package unnamed;

/**
 * A substring and its position in another string
 *
 */
public class TextSpan {
	public final String text;
	public final int startIndex, endIndex;
	/**
	 * The indices are stored as given and are not checked against each other or the text.
	 */
	public TextSpan(String s, int start, int end){
		text=s; startIndex=start; endIndex=end;
	}
}
