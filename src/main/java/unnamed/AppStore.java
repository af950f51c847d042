/*
 * Opens this app's store listing through a market URI bound to the store app's package; when no
 * activity handles that, it opens the web listing URL in whatever app views links.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class AppStore {

	public static void openStore(final Activity activity) {

		try {
			activity.startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationInfo().packageName))
					.setPackage("com.android.vending"));
		}

		catch (ActivityNotFoundException e) {
			openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getApplicationInfo().packageName);
		}

	}

	public static void openUrl(final Activity activity, final String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

}
