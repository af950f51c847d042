/*
 * Constants for the premium product and the trial length.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * The in-app products of the app and the length of the free trial.
 */
public final class Products {

	/**
	 * Unlocks camera and gallery OCR for good.
	 */
	public static final ProductDetails PREMIUM = new ProductDetails("remove_ads_permanent", null);

	/**
	 * @return the trial length in milliseconds.
	 */
	public static long getTrialDuration() {
		// 7 days is 604,800,000 milliseconds.
		return TimeUnit.DAYS.toMillis(7);
	}
}
