/*
 * Builds an ACTION_SEND intent and shows it through a chooser; every public entry point ends in
 * the five-argument send. The feedback variants fill in the contact address and a subject made of
 * the app label and subtitle, with an empty body.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.brivorio.activities.BaseApplication;

/**
 * Opens the user's e-mail app: feedback to the contact address, or a text with an optional
 * attachment (word list export).
 */
public final class EmailSender {

	/**
	 * Feedback mail to the contact address; the subject names the app and its version.
	 */
	public static void send(Activity activity) {
		String subject = activity.getString(activity.getApplicationInfo().labelRes) + " "
				+ ((BaseApplication) activity.getApplication()).getAppContainer().getSubtitle();
		send(activity, activity.getString(AppResources.Strings.contact_email), subject, "", null);
	}

	public static void sendEmail(Activity activity) {
		send(activity);
	}

	public static void sendContactEmail(Activity activity) {
		send(activity);
	}

	/**
	 * @param to         the address, or "" to let the user choose
	 * @param attachment a content Uri the mail app may read, or null
	 */
	public static void send(Activity activity, String to, String subject, String body, Uri attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 narrows the chooser to mail apps; with an attachment a generic binary
		// type is used, so apps that accept files are offered too.
		intent.setType(attachment == null ? "message/rfc822" : "application/octet-stream");
		// A null or empty address adds no recipient, so the user enters one in the mail app.
		if (to != null && !to.isEmpty()) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			// Without this grant the receiving app could not open the content Uri.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(AppResources.Strings.contact_us)));
		} catch (ActivityNotFoundException e) {
			// no e-mail app: nothing to open
		}
	}
}
