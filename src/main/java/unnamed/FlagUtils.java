package unnamed;

/**
 * FlagUtils encodes a flag in an int by adding 0x10000 to the value.
 */
public final class FlagUtils {

	final static int HIGH_BIT = 0x10000;

	public static int addHighBit(int num, boolean high) {
		return high ? num + HIGH_BIT : num;
	}
	public static boolean isHighBitSet(int num) {
		// Any value of 0x10000 or more counts as flagged, e.g. 5 + 0x10000 = 65541 gives true. So
		// num must stay below 0x10000 before the flag is added.
		return num > (HIGH_BIT - 1);
	}
}
