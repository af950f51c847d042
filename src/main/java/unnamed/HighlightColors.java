package unnamed;

/**
 * The values are ARGB ints; the top byte 0xff makes them fully opaque.
 */
public final class HighlightColors {

	//static data for all styled strings
	public static int redColor = 0xffff0000;
	public static int cyanColor =0xff00ffff;
	
}
