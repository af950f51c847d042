package unnamed;

import android.content.Context;

public final class ResourceStrings {

	private final String tagValue;

	public final String databaseName;
	public final String key0;
	public final String key1;
	public final String key2;
	public final String key3;
	public final String key4;
	public final String deleteMessage;
	public final String deleteTitle;
	public final String downloadMessage;
	public final String downloadTitle;
	public final String secret;

	/**
	 * The delete title and download message are formatted with baseKey, and the download message
	 * also with version.
	 */
	public ResourceStrings(final Context context, final String databaseName, final String baseKey, final int version,
		final String secret) {

		this(
			baseKey,
			databaseName,
			context.getString(AppResources.Strings.database_delete_message),
			context.getString(AppResources.Strings.database_delete_title, baseKey),
			context.getString(AppResources.Strings.download_message, baseKey, version),
			context.getString(AppResources.Strings.download_title),
			secret);

	}

	private ResourceStrings(
		final String baseKey,
		final String databaseName,
		final String deleteMessage,
		final String deleteTitle,
		final String downloadMessage,
		final String downloadTitle,
		final String secret) {

		this.tagValue = "tag";
		// Example: baseKey "dict" gives "dict0" to "dict4".
		this.key0 = baseKey + "0";
		this.key1 = baseKey + "1";
		this.key2 = baseKey + "2";
		this.key3 = baseKey + "3";
		this.key4 = baseKey + "4";
		// A null secret is replaced by a fixed default, so this field is never null.
		this.secret = secret != null ? secret : "YOUR_DEFAULT_SECRET";
		this.databaseName = databaseName;
		this.deleteMessage = deleteMessage;
		this.deleteTitle = deleteTitle;
		this.downloadMessage = downloadMessage;
		this.downloadTitle = downloadTitle;

	}

}
