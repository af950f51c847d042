package unnamed;

/**
 * A span without text
 *
 */
public final class NullTextSpan extends TextSpan {
	/**
	 * The text is null and both indices are zero, so readers must check text before using it.
	 */
	protected NullTextSpan(){ super(null,0,0); }
}
