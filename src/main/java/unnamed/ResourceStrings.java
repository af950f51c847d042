/*
 * Builds the tags and localized dialog texts for one database from a base key. The public
 * constructor formats the delete title with the key and the download message with the key and
 * version, then hands everything to the private constructor. The five tags are the key followed by
 * 0 to 4, so the key "kanji" gives "kanji0" through "kanji4".
 */
package unnamed;

import android.content.Context;

public final class ResourceStrings {

	private final String tagValue;

	public final String databaseName;
	public final String downloadTag;
	public final String progressTag;
	public final String cancelTag;
	public final String deleteTag;
	public final String descriptionTag;
	public final String deleteMessage;
	public final String deleteTitle;
	public final String downloadMessage;
	public final String downloadTitle;
	public final String checkboxTag;

	/**
	 * The context is used only here to read the string resources; the object keeps no reference to
	 * it.
	 */
	public ResourceStrings(final Context context, final String databaseName, final String baseKey, final int version,
		final String checkboxTag) {

		this(
			baseKey,
			databaseName,
			context.getString(AppResources.Strings.database_delete_message),
			context.getString(AppResources.Strings.database_delete_title, baseKey),
			context.getString(AppResources.Strings.download_message, baseKey, version),
			context.getString(AppResources.Strings.download_title),
			checkboxTag);

	}

	private ResourceStrings(
		final String baseKey,
		final String databaseName,
		final String deleteMessage,
		final String deleteTitle,
		final String downloadMessage,
		final String downloadTitle,
		final String checkboxTag) {

		this.tagValue = "tag";
		this.downloadTag = baseKey + "0";
		this.progressTag = baseKey + "1";
		this.cancelTag = baseKey + "2";
		this.deleteTag = baseKey + "3";
		this.descriptionTag = baseKey + "4";
		// A null checkboxTag is replaced by a fixed default, so this field is never null.
		this.checkboxTag = checkboxTag != null ? checkboxTag : "YOUR_DEFAULT_SECRET";
		this.databaseName = databaseName;
		this.deleteMessage = deleteMessage;
		this.deleteTitle = deleteTitle;
		this.downloadMessage = downloadMessage;
		this.downloadTitle = downloadTitle;

	}

}
