/*
 * Edits an existing wall picture. The picture is rebuilt from the fragment arguments, its image
 * and first comment fill the form, and confirming sends tag, user name and comment to
 * WallApi.editPicture. getPicture builds the picture once and caches it, so onCreate, onCreateView
 * and updateTagViews all see the same instance. A positive server result closes the screen, while
 * any other result shows an error message.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.brivorio.activities.BrivorioActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallPostPhotoFragment extends WallShareBaseFragment {

    /**
     * WallPicture to be displayed, null if no image is loaded
     */
    WallPicture picture;

    /**
     * If the arguments are missing or fail to parse, picture stays null and the parse is retried
     * on the next call.
     */
    private WallPicture getPicture() {
        if (picture == null) {
            Bundle args = getArguments();
            if (args != null) {
                try {
                    picture = new WallPicture(args);
                } catch (PictureModel.WallException e) {
                }
            }
        }
        return picture;
    }

    @Override
    protected final Runnable getConfirmAction() {
        return new Runnable() {

            @Override
            public final void run() {
                // Captured as a final local so the response callback can still show messages
                // through it.
                final BrivorioActivity activity = (BrivorioActivity) getActivity();
                if (activity == null) {
                    return;
                }
                JSONObject data = new JSONObject();
                try {
                    // The tag is always added; JSON errors while filling the request are ignored.
                    data.put("tag", getTagLabel());
                } catch (JSONException e1) {
                }
                String name = saveUserName();
                // A null name leaves the "userName" key out of the request.
                if (name != null) {
                    try {
                        data.put("userName", name);
                    } catch (JSONException e) {}
                }
                String comment = getFieldText(Ids.wall_post_photo_comment);
                if (comment != null) {
                    try {
                        data.put("message", comment);
                    } catch (JSONException e) {}
                }
                // Relies on picture having been set in onCreate; its id selects the picture to
                // edit.
                WallApi.editPicture(activity, data, picture.id, new Response.Listener() {
                    @Override
                    public final void onResponse(Object result) {
                        // This default is kept when "result" is missing or has an unknown value.
                        // For example, 0 or -3 gives the unknown error, -1 means no id and -2
                        // means wrong user.
                        int message = Strings.edit_error_unknown;
                        try {
                            JSONObject obj = (JSONObject) result;
                            int res = obj.getInt("result");
                            if (res > 0) {
                                onShareComplete();
                                return;
                            } else if (res == -1) {
                                message = Strings.edit_error_no_id;
                            } else if (res == -2) {
                                message = Strings.edit_error_wrong_user;
                            }
                        } catch (JSONException e1) {
                        }
                        // The message template is filled with the wall image type string.
                        activity.showTextMessage(activity.getString(Strings.message_edit_error_title), activity.getString(message, activity.getString(Strings.brivorio_wall_image_type)));
                        
                    }
                });
            }
        };
    }

    @Override
    protected final void bindViews(LayoutInflater inflater, View rootView) {
        try {
            // Inflates the image layout directly into the picture container.
            inflater.inflate(Layouts.wall_edit_image_image, (ViewGroup) ViewUtils.findViewOrThrow(rootView, Ids.wall_post_picture_container));
        } catch (ViewNotFoundException e) {
        }
    }
    
    @Override
    protected final void onShareComplete() {
        Activity activity = getActivity();
        if (activity != null) {
            // Closes the screen the same way a back press would.
            activity.onBackPressed();
        }
    }

    @Override
    protected final void updateTagViews() {

        // shared is set only after the image URL is assigned, so the image loads once; a missing
        // view leaves it false, so the next call tries again.
        if (!shared) {
            final Activity activity = getActivity();

            // get image
            WallPicture currentPicture = getPicture();
            if (activity == null || currentPicture == null) {
                return;
            }
            try {
                NetworkImageView pictureView = ViewUtils.findViewOrThrow(getView(), Ids.wall_share_picture);
                pictureView.setImageUrl(currentPicture.imageUrl, HttpClientProvider.getInstance().getImageLoader(activity.getApplicationContext()));
                shared = true;
            } catch (ViewNotFoundException e) {}
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // The picture is parsed before the base class's onCreate runs.
        picture = getPicture();
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        WallPicture picture = getPicture();
        if (picture != null) {
            try {
                EditText text = ViewUtils.findViewOrThrow(view, Ids.wall_post_photo_comment);
                // Prefills the comment box with the picture's first comment.
                text.setText(picture.getFirstComment());
            } catch (ViewNotFoundException e) {
            }
        }
        return view;
    }


}
