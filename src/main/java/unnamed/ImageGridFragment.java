/*
 * Shows the device's external images, newest first, as a grid of thumbnails; tapping one asks the
 * hosting Brivorio_main to open that file and shows its menu when that succeeds. onCreateView
 * queries MediaStore for id, path and orientation, keeps the cursor and its column indexes for the
 * adapter, and preloads a map from image id to thumbnail path. The cursor, count and indexes are
 * guarded by a lock on the ImageGridFragment class, which every instance shares; onDestroyView
 * closes the cursor and sets count to 0, so the adapter then reports no items.
 */
package unnamed;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.MediaColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.brivorio.activities.Brivorio_main;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageGridFragment extends MessageFragment {

	@Override
	protected final int getPageType() {
		return BaseFragment.ModeId.IMAGE_SELECTION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.image_selection_layout,
				container, false);

		final String[] projection = { BaseColumns._ID,
				ImageColumns.DATE_ADDED, MediaColumns.DATA,
				ImageColumns.ORIENTATION };
		// Descending DATE_ADDED puts the newest image at position 0.
		final String sortOrder = ImageColumns.DATE_ADDED + " DESC";
		final Cursor cursor = getActivity().getContentResolver().query(
				imageUri, projection, null, null, sortOrder);
		// A null cursor leaves count unchanged, which is 0 on a new fragment, so the grid is
		// empty.
		synchronized (ImageGridFragment.class) {
			this.cursor = cursor;
			if (cursor != null) {
				// getColumnIndexOrThrow throws IllegalArgumentException if a requested column is
				// absent.
				idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
				dataColumnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				orientationColumnIndex = cursor
						.getColumnIndexOrThrow(ImageColumns.ORIENTATION);

				count = cursor.getCount();
			}
		}

		final String[] thumbProjection = { Thumbnails.DATA, Thumbnails.IMAGE_ID };
		// loadThumbnailPaths takes ownership of this cursor and closes it.
		loadThumbnailPaths(getActivity().getContentResolver().query(
				thumbnailUri, thumbProjection, null, null, null));

		// If the layout has no gallery view, the view is returned without an adapter.
		try {
			((GridView) ViewUtils.findViewOrThrow(v,
					AppResources.Ids.gallery)).setAdapter(new ImageAdapter());
		} catch (ViewNotFoundException e) {}

		return v;
	}

	@Override
	public void onDestroyView() {
		synchronized (ImageGridFragment.class) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
				count = 0;
			}
		}

		super.onDestroyView();
	}

	final String dataColumn = MediaColumns.DATA;
	final String dateAddedColumn = ImageColumns.DATE_ADDED;
	final String orientationColumn = ImageColumns.ORIENTATION;
	final String idColumn = BaseColumns._ID;
	final String pathColumn = Thumbnails.DATA;
	final String imageIdColumn = Thumbnails.IMAGE_ID;
	final Uri imageUri = Media.EXTERNAL_CONTENT_URI;
	final Uri thumbnailUri = Thumbnails.EXTERNAL_CONTENT_URI;
	/**
	 * Maps image id to thumbnail file path; it grows as getView finds images whose thumbnail path
	 * was not yet known, and a repeated id overwrites the earlier path.
	 */
	private final Map<Integer, String> thumbnailPaths = new HashMap<Integer, String>();

	// Caches the thumbnail path of every image in the cursor, then closes it.
	private void loadThumbnailPaths(Cursor cursor) {
		if (cursor == null) return;

		// An empty cursor skips the loop but is still closed below.
		if (cursor.moveToFirst()) {
			final int pathColumnIndex = cursor
					.getColumnIndexOrThrow(pathColumn);
			final int imageIdColumnIndex = cursor
					.getColumnIndexOrThrow(imageIdColumn);
			do {
				final int imageId = cursor.getInt(imageIdColumnIndex);
				final String thumbnailPath = cursor
						.getString(pathColumnIndex);
				thumbnailPaths.put(imageId, thumbnailPath);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	/**
	 * Adapter that shows the images of the cursor as thumbnails in the grid.
	 */
	final class ImageAdapter implements ListAdapter {

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public final boolean isEnabled(int position) {
			return false;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			final ImageView imageView = view instanceof ImageView ? (ImageView) view
					: (ImageView) getActivity().getLayoutInflater().inflate(
							AppResources.Layouts.thumbnail, parent, false);

			// Positions outside the cursor yield imageId -1, which skips decoding and clears the
			// image.
			final ImageInfo info = getImageInfo(position);

			final int imageId = info.imageId;
			Bitmap bitmap = null;
			if (imageId != -1) {
				// A known path is decoded straight from file; otherwise MediaStore builds a mini
				// thumbnail and the thumbnail table is queried for this id so later calls find the
				// path in the map.
				if (thumbnailPaths.containsKey(imageId)) {
					final String path = thumbnailPaths.get(imageId);
					bitmap = BitmapFactory.decodeFile(Uri.decode(path));
				} else {
					final int KIND_MINI_THUMBNAIL = MediaStore.Images.Thumbnails.MINI_KIND;
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(
							getActivity().getContentResolver(), imageId,
							KIND_MINI_THUMBNAIL, null);
					final String[] projection = { Thumbnails.DATA,
							Thumbnails.IMAGE_ID };
					final String selection = Thumbnails.IMAGE_ID + " = ?";
					final String[] selectionArgs = { String
							.valueOf(imageId) };
					Cursor cursor = getActivity().getContentResolver()
							.query(thumbnailUri, projection, selection,
									selectionArgs, null);
					loadThumbnailPaths(cursor);
				}
			}

			if (bitmap != null) {
				final int orientation = info.orientation;
				final int width = bitmap.getWidth();
				final int height = bitmap.getHeight();

				final Matrix matrix = new Matrix();
				// Rotates by the stored orientation in degrees; for example, 90 turns a 160x120
				// bitmap into a 120x160 one.
				matrix.preRotate(orientation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
						false);
				imageView.setImageBitmap((bitmap));
			} else {
				imageView.setImageBitmap(null);
			}
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final Brivorio_main activity = (Brivorio_main) getActivity();
					boolean forWall = false;
					// The for_wall argument is passed on to openUri, and defaults to false when
					// the fragment has no arguments.
					final Bundle args = getArguments();
					if (args != null)
						forWall = args.getBoolean("for_wall", false);
					boolean success = activity.openUri(
							Uri.fromFile(new File(info.path)), forWall);
					if (success) activity.showMenu();
				}
			});
			return imageView;
		}

		@Override
		public final int getItemViewType(int position) {
			return 0;
		}

		@Override
		public final int getViewTypeCount() {
			return 1;
		}

		@Override
		public final boolean isEmpty() {
			return getCount() == 0;
		}

		/**
		 * Observers are ignored, so the grid is not told when count drops to 0 in onDestroyView.
		 */
		@Override
		public final void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public final void unregisterDataSetObserver(
				DataSetObserver observer) {}

		@Override
		public final int getCount() {
			synchronized (ImageGridFragment.class) {
				return count;
			}
		}

		@Override
		public final Object getItem(int position) {
			return getImageInfo(position);
		}

		@Override
		public final long getItemId(int position) {
			// Positions double as ids, and hasStableIds reports them as stable.
			return position;
		}

		@Override
		public final boolean hasStableIds() {
			return true;
		}

		private ImageInfo getImageInfo(int position) {
			return new ImageInfo(position);
		}
	}

	final class ImageInfo {
		int imageId;
		String path;
		int orientation;

		/**
		 * The row is read under the class lock so onDestroyView can't close the cursor mid-read;
		 * for out-of-range positions path stays null and orientation 0.
		 */
		public ImageInfo(int position) {
			synchronized (ImageGridFragment.class) {
				if (position >= count || position < 0) {
					imageId = -1;
					return;
				}

				cursor.moveToPosition(position);
				imageId = cursor.getInt(idColumnIndex);
				path = cursor.getString(dataColumnIndex);
				orientation = cursor.getInt(orientationColumnIndex);
			}
		}
	}

	private int idColumnIndex, dataColumnIndex, orientationColumnIndex, count;
	private Cursor cursor;
}
