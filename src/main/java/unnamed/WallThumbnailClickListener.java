/*
 * Opens a tapped wall picture. It stores the bitmap shown in the row's thumbnail under a fixed
 * file name, then asks the host activity to show that picture. The stored full picture file is
 * always deleted first.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.activities.Brivorio_main;
import com.brivorio.networking.NetworkImageViewWithCallBack;

final class WallThumbnailClickListener implements View.OnClickListener {
    final WallFragment.WallPictureAdapter adapter;
    final ViewGroup group;
    final WallPicture picture;
    WallThumbnailClickListener(
            WallFragment.WallPictureAdapter wallPictureAdapter, ViewGroup root,
            WallPicture picture) {
        this.adapter = wallPictureAdapter;
        this.group = root;
        this.picture = picture;
    }
    @Override
    public final void onClick(View v) {
        Brivorio_main main = (Brivorio_main) adapter.fragment.getActivity();
        // A click arriving after the fragment is detached is ignored.
        if (main == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = ((NetworkImageViewWithCallBack) ViewUtils.findViewOrThrow(group, Ids.wall_list_image_view)).getBitmap();
        } catch (ViewNotFoundException e) {
        }
        ImageStorage.deleteImage(main, "wall_picture.png");
        // With no bitmap shown yet, the old thumbnail file is deleted, so no earlier picture's
        // thumbnail is left behind.
        if (bitmap == null) {
            ImageStorage.deleteImage(main, "wall_thumbnail.png");
        } else {
            ImageStorage.writeImage(main, bitmap, "wall_thumbnail.png");
        }
        main.showWallPictureFragment(picture);
    }
}
