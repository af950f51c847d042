/*
 * Shows one wall picture with its author, timestamps, likes, accepted answer and comments, and
 * lets the user post comments, pull to refresh, and (when the picture is theirs) accept or discard
 * an answer. onCreateView rebuilds the picture from the saved state or the arguments and binds it.
 * Later changes go through WallApi.loadPicture, whose result reaches onPicture and is redrawn by
 * bindPicture. The picture field is the model shared by every bind method, and onSaveInstanceState
 * saves it. The full image is cached under a fixed file name, so later binds read it from storage
 * instead of the network.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.auxiliaryActivities.ZoomableImageActivity;
import com.brivorio.misc.TintImageButton;
import com.brivorio.networking.NetworkImageViewWithCallBack;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

public final class WallPictureFragment extends MessageFragment implements PictureModel.Callback, WallCallbacks.PictureListener {
	/**
	 * Set in onCreateView before the first bind and replaced in onPicture; every bind method reads
	 * it, so it must be set before any bind runs.
	 */
	WallPicture picture;

	/**
	 * Inflated without attaching to the container, so the caller decides where it goes:
	 * bindPicture appends it to the answers list, and bindAcceptedAnswer puts it into the
	 * accepted-answer slot.
	 */
	private static ViewGroup createCommentView(LayoutInflater inflater, ViewGroup container) {
		return (ViewGroup) inflater.inflate(R.layout.wall_picture_comment, container, false);
	}

	@Override protected int getPageType() { return BaseFragment.ModeId.WALL_POSTS; }

	/**
	 * Returns early when the fragment has no activity or no view, because there is nothing to draw
	 * into then.
	 */
	@Override public void onModelChanged() {
		Activity activity = getActivity();
		View view = getView();
		if(view == null || activity == null) return;
		bindPicture(view, LayoutInflater.from(activity));
	}
	/**
	 * May run many times on the same view, so each optional part is set both ways (shown or gone)
	 * rather than relying on its state from the layout or from the last bind.
	 */
	void bindPicture(View view, LayoutInflater inflater) {
		String tag = picture.tag;
		// The title is only replaced when the tag differs from the "none" placeholder string;
		// otherwise the layout's own title stays.
		if(tag != null && !tag.equals(getResources().getString(R.string.wall_post_photo_tag_none))) {
			ViewUtils.setText(view, R.id.fragment_title, tag);
		}
		WallPicture p = picture;
		ViewUtils.setText(view, R.id.wall_picture_user_name, p.getDisplayName());
		ViewUtils.setText(view, R.id.wall_picture_timestamp, p.getCreatedAtText());
		try {
			// If getUpdatedAtText throws ParseException, the "updated" line is hidden instead of
			// being shown partly filled.
			ViewUtils.setTextFormatted(view, R.id.wall_picture_updated,
					R.string.wall_updated, p.getUpdatedAtText());
			ViewUtils.setVisibility(view, R.id.wall_picture_updated, View.VISIBLE);
		} catch(ParseException e) {
			ViewUtils.setVisibility(view, R.id.wall_picture_updated, View.GONE);
		}
		String firstComment = p.firstComment != null ? p.firstComment.comment : null;
		if(firstComment != null) {
			ViewUtils.setText(view, R.id.wall_picture_first_comment, firstComment);
			ViewUtils.setVisibility(view, R.id.wall_picture_first_comment, View.VISIBLE);
		} else {
			ViewUtils.setVisibility(view, R.id.wall_picture_first_comment, View.GONE);
		}
		try {
			ViewGroup header = ViewUtils.findViewOrThrow(view, R.id.wall_picture_view_header);
			p.updateLikeViews(header);
			p.bindLikeButton(getActivity(), header);
			// The listener reads the activity again when the response arrives, since the fragment
			// may have been detached by then.
			p.bindActions((Brivorio_main) getActivity(), header, new Response.Listener() {
				@Override public void onResponse(Object response) {
					Brivorio_main activity = (Brivorio_main) getActivity();
					if(activity != null) {
						activity.handleIntent();
					}
				}
			}, this);
		} catch(ViewNotFoundException e) {
			e.printStackTrace();
		}
		ViewUtils.setSelected(view, R.id.wall_like_icon, p.liked);
		ViewUtils.setText(view, R.id.wall_like_number, Integer.toString(p.likeCount));
		bindAcceptedAnswer(view, inflater);

		final List<Comment> comments = picture.comments;
		if(comments != null) {
			ViewUtils.setText(view, R.id.wall_picture_answers_title,
					getResources().getString(R.string.wall_answers_title, comments.size()));
			try {
				final LinearLayout list =
						ViewUtils.findViewOrThrow(view, R.id.wall_picture_answers_container);
				// Rows are reused by index and only missing ones are inflated. With 5 existing
				// rows and 3 comments, rows 0 to 2 are rebound and rows 3 and 4 are hidden by the
				// next loop; with 2 rows and 4 comments, 2 new rows are added.
				for(int i = 0; i < comments.size(); i++) {
					View commentView;
					if(i < list.getChildCount()) {
						commentView = list.getChildAt(i);
					} else {
						commentView = createCommentView(inflater, list);
						list.addView(commentView);
					}
					commentView.setVisibility(View.VISIBLE);
					bindComment((ViewGroup) commentView, comments.get(i));
				}
				// Surplus rows are hidden, not removed, so a later bind with more comments can
				// reuse them.
				for(int i = comments.size(); i < list.getChildCount(); i++) {
					list.getChildAt(i).setVisibility(View.GONE);
				}
			} catch(ViewNotFoundException e) {
			}
		} else {
			ViewUtils.setVisibility(view, R.id.wall_picture_answers_container, View.GONE);
			ViewUtils.setVisibility(view, R.id.wall_picture_answers_title, View.GONE);
		}
		try {
			final NetworkImageViewWithCallBack imageView =
					ViewUtils.findViewOrThrow(view, R.id.wall_picture_imageview);
			// A one-element array, so the anonymous listener and callbacks can share and change
			// the flag; clicks are ignored until a bitmap is shown.
			final boolean[] loaded = {false};
			// Kept invisible until a bitmap is available; until then the thumbnail and progress
			// views stand in its place.
			imageView.setVisibility(View.INVISIBLE);
			View.OnClickListener startFullscreen = new View.OnClickListener() {
				@Override public void onClick(View clicked) {
					if(loaded[0] == false) return;
					Activity activity = getActivity();
					if(activity != null) {
						Brivorio_main root = (Brivorio_main) activity;
						root.startActivity(new Intent(root, ZoomableImageActivity.class));
					}
				}
			};
			imageView.setOnClickListener(startFullscreen);
			try {
				// A missing cache file raises FileNotFoundException, which switches to the network
				// download below.
				Bitmap bitmap = ImageStorage.readImage(getActivity(), "wall_picture.png");
				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				ViewUtils.setVisibility(view, R.id.wall_picture_thumbnail, View.GONE);
				ViewUtils.setVisibility(view, R.id.wall_picture_imageview_progress, View.GONE);
				loaded[0] = true;
			} catch(FileNotFoundException e) {
				// The Runnable given to setCallback shows the progress view; the one given to
				// setDoneCallback swaps the thumbnail and progress for the loaded image.
				imageView.setCallback(new Runnable() { @Override public void run() {
					ViewUtils.setVisibility(view, R.id.wall_picture_imageview_progress, View.VISIBLE);
				}});
				imageView.setDoneCallback(new Runnable() { @Override public void run() {
					imageView.setVisibility(View.VISIBLE);
					ViewUtils.setVisibility(view, R.id.wall_picture_thumbnail, View.GONE);
					ViewUtils.setVisibility(view, R.id.wall_picture_imageview_progress, View.GONE);
					// The downloaded bitmap is written under the same file name read above, so the
					// next bind takes the cached path and skips the network. A rebind in between
					// (setImageUrl) has cleared the view's bitmap: nothing is written then.
					if(imageView.getBitmap() != null) {
						ImageStorage.writeImage(getActivity(), imageView.getBitmap(), "wall_picture.png");
						loaded[0] = true;
					}
				}});
				// The loader is fetched with the application context, so it does not hold on to
				// the activity.
				imageView.setImageUrl(picture.imageUrl, HttpClientProvider.getInstance()
						.getImageLoader(getActivity().getApplicationContext()));
			}
		} catch(ViewNotFoundException e) {
			/* no image view */
		}
	}

	/**
	 * Called with the result of WallApi.loadPicture. It redraws through onModelChanged and then stops the
	 * refresh spinner started by the caller.
	 */
	@Override public void onPicture(WallPicture picture) {
		this.picture = picture;
		onModelChanged(); /* reuse existing code to draw UI */
		setRefreshing(false);
	}

	@Override public View onCreateView(LayoutInflater inflater,
	                                   ViewGroup container,
	                                   Bundle savedInstanceState)
	{
		// Order matters here: the swiper and thumbnail are set up first, then the picture is
		// parsed and bound, then the comment form is wired.
		View view = inflater.inflate(R.layout.wall_picture, container, false);
		try {
			SwipeRefreshLayout swiper =
					ViewUtils.findViewOrThrow(view, R.id.wall_picture_swiper);
			swiper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override public void onRefresh() {
					// The spinner started here is stopped in onPicture when the reload arrives.
					setRefreshing(true);
					Activity activity = getActivity();
					if(activity != null) {
						WallApi.loadPicture(activity.getApplicationContext(),
								WallPictureFragment.this,
								parsePicture(null).id);
					}
				}
			});
		} catch(ViewNotFoundException e) { /* no swiper, refreshing is disabled */ }

		try {
			ImageView thumbnail = ViewUtils.findViewOrThrow(view, R.id.wall_picture_thumbnail);
			Activity activity = getActivity();
			if(activity != null) {
				// The stored thumbnail stands in for the full image while it loads; any
				// IOException, including a missing file, leaves the layout's default image.
				Bitmap bitmap = ImageStorage.readImage(activity, "wall_thumbnail.png");
				thumbnail.setImageBitmap(bitmap);
			}
		} catch(IOException | ViewNotFoundException e) { /* IGNORE */ }

		picture = parsePicture(savedInstanceState);
		bindPicture(view, inflater);
		bindAcceptedAnswer(view, inflater);

		Context context = inflater.getContext();
		// A name saved by an earlier post is filled in so the user need not type it again.
		String username = WallApi.getSavedUsername(context.getApplicationContext());
		if(username != null && !username.isEmpty()) {
			try {
				EditText nameEdit =
						ViewUtils.findViewOrThrow(view, R.id.wall_picture_post_comment_user_name);
				nameEdit.setText(username);
			} catch(ViewNotFoundException e) { /* give up */ }
		}
		ViewUtils.setOnClick(view, R.id.wall_picture_post_comment_button, new View.OnClickListener() {
			@Override public void onClick(View clicked) {
				final WallPictureFragment fragment = WallPictureFragment.this;
				View view = fragment.getView();
				if(view == null) return;
				String username = null;
				try {
					EditText nameEdit =
							ViewUtils.findViewOrThrow(view, R.id.wall_picture_post_comment_user_name);
					username = nameEdit.getText().toString();
					// The name is saved on every click, even when it is empty or the comment text
					// turns out empty below.
					WallApi.saveUsername(view.getContext().getApplicationContext(), username);
				} catch(ViewNotFoundException e) { /* do nothing */ }
				String commentText = null;
				try {
					EditText commentEdit =
							ViewUtils.findViewOrThrow(view, R.id.wall_picture_post_comment_comment);
					commentText = commentEdit.getText().toString();
				} catch(ViewNotFoundException e) { }
				// Nothing is posted when the comment field is missing or empty, though the name
				// was already saved above.
				if(commentText == null) {
					return;
				}
				if(commentText.isEmpty()) {
					return;
				}

				Comment comment = null;
				// Only the local copy shows the guest string; the server receives the name as
				// typed, which may be empty or null.
				if(username == null || username.isEmpty()) {
					String guest = fragment.getResources().getString(R.string.guest);
					comment = new Comment(guest, commentText);
				} else {
					comment = new Comment(username, commentText);
				}

				// The comment is added and drawn locally before the server answers, so it shows at
				// once. The reload after postComment then replaces the whole picture through
				// onPicture.
				fragment.picture.comments.add(comment);
				// The view is read again before redrawing, and drawing is skipped if the fragment
				// has lost its view.
				view = fragment.getView();
				if(view != null) {
					fragment.bindPicture(view, LayoutInflater.from(view.getContext()));
				}

				Activity activity = fragment.getActivity();
				if(activity != null) {
					WallApi.postComment(activity.getApplicationContext(), username, commentText,
							fragment.picture.id, new Response.Listener() { @Override public void onResponse(Object response) {
								// Once the server accepts the comment, the spinner starts and the
								// full picture is reloaded, which ends in onPicture.
								fragment.setRefreshing(true);
								Activity activity = fragment.getActivity();
								if(activity != null) {
									WallApi.loadPicture(activity.getApplicationContext(),
											fragment,
											parsePicture(null).id);
								}
							}
					});
				}

				try {
					EditText commentEdit =
							ViewUtils.findViewOrThrow(view, R.id.wall_picture_post_comment_comment);
					// Only the comment text is cleared; the name stays for the next post.
					commentEdit.setText("");
				} catch(ViewNotFoundException e) { /* do nothing */ }
			}
		});
		return view;
	}

	/* restore the current picture from a saved bundle, or else from the arguments */
	private WallPicture parsePicture(Bundle savedInstanceState) {
		// The saved bundle wins over the arguments. If the chosen bundle fails to parse, the
		// arguments are tried, and null comes back when both fail.
		if(savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		try {
			return new WallPicture(savedInstanceState);
		} catch(PictureModel.WallException e) {
			Bundle arguments = getArguments();
			try {
				return new WallPicture(arguments);
			} catch(PictureModel.WallException e2) {
				return null;
			}
		}
	}

	/**
	 * Looks up the swiper in the current view each time, so it works after the view has been
	 * recreated.
	 */
	private void setRefreshing(boolean refreshing) {
		try {
			SwipeRefreshLayout swiper =
					ViewUtils.findViewOrThrow(getView(), R.id.wall_picture_swiper);
			swiper.setRefreshing(refreshing);
		} catch(ViewNotFoundException e) { /* no swiper, refreshing is disabled */ }
	}

	/**
	 * Scans the comments for the first whose id equals acceptedAnswerId and draws a fresh copy of
	 * it into the accepted-answer slot, replacing the earlier one. With acceptedAnswerId 42 and
	 * comment ids 7 and 42, the second comment is shown; with no match the container is hidden.
	 */
	private void bindAcceptedAnswer(View view, LayoutInflater inflater) {
		final int acceptedId = picture.acceptedAnswerId;
		boolean found = false;
		for(Comment comment: picture.comments) {
			if(comment.commentId == acceptedId) {
				ViewGroup list = null;
				try {
					list =
							ViewUtils.findViewOrThrow(view, R.id.wall_picture_accepted_answer);
				} catch(ViewNotFoundException e) {
					// Returning here leaves the container's visibility as it was.
					return;
				}
				ViewGroup container = createCommentView(inflater, list);
				bindComment(container, comment);
				list.removeAllViews();
				list.addView(container);
				found = true;
				break;
			}
		}
		int visibility = found ? View.VISIBLE : View.GONE;
		ViewUtils.setVisibility(view, R.id.wall_picture_accepted_answer_container, visibility);
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		if(picture != null) {
			// The picture's fields are merged into outState so that parsePicture can rebuild it
			// after the fragment is recreated.
			outState.putAll(picture.toBundle());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills one comment row: text, timestamps, like views, actions, accept state, and, for the
	 * owner, the accept or discard button.
	 */
	private void bindComment(final ViewGroup view, Comment comment) {
		ViewUtils.setText(view, R.id.wall_comment_user_name, comment.getDisplayName());
		ViewUtils.setText(view, R.id.wall_comment_comment, comment.comment);
		ViewUtils.setText(view, R.id.wall_comment_timestamp, comment.getCreatedAtText());
		try {
			ViewUtils.setTextFormatted(view, R.id.wall_comment_updated,
					R.string.wall_updated, comment.getUpdatedAtText());
			ViewUtils.setVisibility(view, R.id.wall_comment_updated, View.VISIBLE);
		} catch(ParseException e) {
			ViewUtils.setVisibility(view, R.id.wall_comment_updated, View.GONE);
		}
		comment.updateLikeViews(view);
		comment.bindLikeButton(getActivity(), view);
		final int commentId = comment.commentId;
		comment.bindActions((Brivorio_main) getActivity(), view, new Response.Listener() {
			@Override public void onResponse(Object response) {
				setRefreshing(true);
				Activity activity = getActivity();
				if(activity != null) {
					WallApi.loadPicture(activity.getApplicationContext(),
							WallPictureFragment.this,
							parsePicture(null).id);
				}
			}
		}, this);
		// Marks this row as accepted or not, using the picture's accepted id and time.
		comment.updateAcceptedView(view, picture.acceptedAnswerId, picture.acceptedTime);
		// only the owner of the picture may accept or discard an answer
		if(picture.fromUser) {
			// Copied into finals so the click listeners keep the values from this bind, not later
			// changes to the picture field.
			final int acceptedId = picture.acceptedAnswerId;
			final int pictureId = picture.id;
			final Response.Listener reloadCallback = new Response.Listener() {
				@Override public void onResponse(Object response) {
					setRefreshing(true);
					Activity activity = getActivity();
					if(activity != null) {
						WallApi.loadPicture(activity.getApplicationContext(),
								WallPictureFragment.this,
								parsePicture(null).id);
					}
				}
			};
			ViewGroup accept;
			try {
				accept = ViewUtils.findViewOrThrow(view, R.id.accept_button_container);
			} catch(ViewNotFoundException e) {
				return;
			}
			accept.setVisibility(View.VISIBLE);
			View.OnClickListener listener;
			// For the accepted comment the button discards, sending a null answer id; for any
			// other comment it accepts, sending that comment's id. With acceptedId 42, the row for
			// comment 42 shows discard and the row for comment 7 shows accept.
			if(acceptedId == commentId) {
				try {
					ViewUtils.setTextRes(view, R.id.accept_button_text, R.string.discard_answer);
					TintImageButton acceptButton =
							ViewUtils.findViewOrThrow(accept, R.id.accept_button);
					acceptButton.setImageResource(R.drawable.ic_clear);
					acceptButton.setSelected(true);
				} catch(ViewNotFoundException e) { }
				listener = new View.OnClickListener() { @Override public void onClick(View clicked) {
					// The button is swapped for a progress view until the reload rebinds the row.
					ViewUtils.setVisibility(view, R.id.accept_button, View.GONE);
					ViewUtils.setVisibility(view, R.id.accept_button_progress, View.VISIBLE);
					WallApi.acceptAnswer(getActivity(), pictureId, null, reloadCallback);
				}};
			} else {
				try {
					ViewUtils.setTextRes(view, R.id.accept_button_text, R.string.accept_answer);
					TintImageButton acceptButton =
							ViewUtils.findViewOrThrow(accept, R.id.accept_button);
					acceptButton.setImageResource(R.drawable.ic_accept);
					acceptButton.setSelected(false);
				} catch(ViewNotFoundException e) { }
				listener = new View.OnClickListener() { @Override public void onClick(View clicked) {
					ViewUtils.setVisibility(view, R.id.accept_button, View.GONE);
					ViewUtils.setVisibility(view, R.id.accept_button_progress, View.VISIBLE);
					WallApi.acceptAnswer(getActivity(), pictureId, commentId, reloadCallback);
				}};
			}
			accept.setOnClickListener(listener);
			// A rebind resets the button and hides any progress left from an earlier click on this
			// reused row.
			ViewUtils.setVisibility(view, R.id.accept_button_progress, View.GONE);
			ViewUtils.setVisibility(view, R.id.accept_button, View.VISIBLE);
		}
	}
}
