/*
 * Shows a scrolling wall of pictures through an inner list adapter, with pull-to-refresh, a share
 * button and automatic loading of further pages. onCreateView inflates the layout and attaches the
 * adapter. For a new fragment it then starts loading page 1; otherwise it restores the list and
 * page number that onSaveInstanceState wrote. Loaded pages reach the adapter's onPictures, either
 * directly when paging or through WallRefreshListener on refresh, where they are merged, sorted
 * and the paging flags reset. The adapter's page, hasMore and loading fields ensure scrolling
 * starts at most one next-page request at a time.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.networking.NetworkImageViewWithCallBack;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Wall fragment
 *
 */
public final class WallFragment extends ClosableFragment {

    /**
     * Adapter behind this wall
     */
    final WallPictureAdapter adapter = new WallPictureAdapter();

    @Override
    protected final int getPageType() {
        return BaseFragment.ModeId.WALL;
    }

    @Override
    protected final List<HintItem> getMessages(BrivorioActivity main) {
        List<HintItem> messages = new LinkedList<HintItem>();
        // The list always holds exactly one hint, keyed "hint_wall".
        messages.add(new HintItem(main, "hint_wall", Strings.hint_wall));
        return messages;
    }

    

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // attachToRoot is false because the framework attaches the returned view itself.
        final ViewGroup root = (ViewGroup) inflater.inflate(Layouts.wall, container, false);

        // set adapter
        try {
            // A missing list view is ignored, so the rest of the setup still runs and the wall
            // simply shows no rows.
            ListView listView = ViewUtils.findViewOrThrow(root, Ids.wall_listview);
            listView.setAdapter(adapter);
        } catch (ViewNotFoundException e) {
        }
        
        // add listener to upload button
        ViewUtils.setOnClick(root, Ids.wall_share_button, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // getActivity is null once the fragment is detached, so a late click does nothing;
                // the cast assumes the host is Brivorio_main.
                Brivorio_main main = (Brivorio_main) getActivity();
                if (main != null) {
                    main.showImageChooser(true);
                }
            }
        });

        // set swipe refresh layout listener
        try {
            // Pulling down always reloads page 1; WallRefreshListener merges the result and stops
            // the spinner.
            final SwipeRefreshLayout refreshLayout = ViewUtils.findViewOrThrow(root, Ids.wall_swiperefresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    final Activity activity = getActivity();
                    if (root == null || activity == null) {
                        return;
                    }
                    WallApi.loadPictures((Brivorio_main) activity, new WallRefreshListener(WallFragment.this, refreshLayout), 1);
                }
            });

            // load images only if fragment is new, otherwise restore the saved list
            if (savedInstanceState == null) {
                // Posted so the code runs after the layout is attached, letting the spinner show
                // while page 1 loads.
                refreshLayout.post(new Runnable() {
                    @Override
                    public final void run() {
                        refreshLayout.setRefreshing(true);
                        final Activity activity = getActivity();
                        if (root == null || activity == null) {
                            return;
                        }
                        WallApi.loadPictures((Brivorio_main) activity, new WallRefreshListener(WallFragment.this, refreshLayout), 1);
                    }
                });
            } else {
                // Reads back the "pictureList" and "page" keys written by saveState; setPictures
                // sets hasMore to true, so scrolling can request the next page again.
                adapter.setPictures(WallPicture.fromBundleChain(savedInstanceState.getBundle("pictureList")), savedInstanceState.getInt("page"));
            }

        } catch (ViewNotFoundException e) {
        }


        try {
            // Without a host activity, decoration is skipped and the bare layout is returned.
            if (getActivity() == null) {
                return root;
            }

            // Any DataFragmentException or ViewNotFoundException from decoration is swallowed,
            // leaving the layout undecorated.
            BaseFragment provider = getDataFragment();
            provider.getViewDecorator().decorate(root);
        } catch (DataFragmentException e) {
        } catch (ViewNotFoundException e) {
        }
        
        return root;
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The adapter writes its state before the base class saves its own.
        adapter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * This is the adapter used.
     *
     */
    final class WallPictureAdapter extends ListBaseAdapter implements PictureModel.Callback, WallCallbacks.ListListener {
        
        /**
         * Last page number received; it starts at 1, so the first scroll-triggered load asks for
         * page 2.
         */
        private int page = 1;
        /**
         * hasMore mirrors the last server answer; loading is true while a next-page request from
         * loadItemAt is outstanding and is cleared in setPaging.
         */
        boolean hasMore = true;
        boolean loading = false;

        /**
         * Fragment that owns this adapter
         */
        final WallFragment fragment = WallFragment.this;

        /**
         * Create adapter for wall
         */
        public WallPictureAdapter() {
            // Starts with an empty backing list, exposed to the other classes as items.
            super(new ArrayList<WallPicture>());
        }

        @Override
        public final int getViewTypeCount() {
            // Every row uses one layout, so a recycled view can always be rebound as a wall row.
            return 1;
        }

        @Override
        public final int getItemViewType(int position) {
            return 0;
        }

        /**
         * Creates a view for listview
         * @param parent parent view
         * @return new view
         */
        private View createItemView(ViewGroup parent) {
            // Assumes the fragment is attached, because getActivity is dereferenced directly.
            View root = getActivity().getLayoutInflater().inflate(Layouts.wall_picture_preview, parent, false);
            try {
                final NetworkImageViewWithCallBack imageView = ViewUtils.findViewOrThrow(root, Ids.wall_list_image_view);
                // The two callbacks toggle between image and progress indicator: the first hides
                // the image and shows the progress view, and the done callback reverses that.
                imageView.setCallback(new Runnable() {
                    @Override
                    public final void run() {
                        imageView.setVisibility(View.INVISIBLE);
                        ViewUtils.setVisibility(root, Ids.wall_list_image_view_progress, View.VISIBLE);
                    }
                });
                imageView.setDoneCallback(new Runnable() {
                    @Override
                    public final void run() {
                        imageView.setVisibility(View.VISIBLE);
                        ViewUtils.setVisibility(root, Ids.wall_list_image_view_progress, View.GONE);
                    }
                });
            } catch (ViewNotFoundException e) {
            }
            return root;
        }

        /**
         * Binds view to a picture
         * @param picture given picture
         * @param convertView converted view if available
         * @param parentView parent view
         * @return bound view
         */
        private View bindView(WallPicture picture, View convertView, ViewGroup parentView) {
            ViewGroup root;
            // A recycled row is reused as is; otherwise a fresh row is inflated with its image
            // callbacks.
            if (convertView != null && convertView instanceof ViewGroup) {
                root = (ViewGroup) convertView;
            } else {
                root = (ViewGroup) createItemView(parentView);
            }
            // A null picture returns the row unbound, so a recycled row keeps its previous
            // content.
            if (picture == null) {
                return root;
            }
            
            // set image view
            try {
                NetworkImageViewWithCallBack imageView = ViewUtils.findViewOrThrow(root, Ids.wall_list_image_view);
                // Uses the thumbnail URL when present, otherwise the full image URL.
                imageView.setImageUrl(picture.thumbUrl != null ? picture.thumbUrl : picture.imageUrl, HttpClientProvider.getInstance().getImageLoader(getActivity().getApplicationContext()));
            } catch (ViewNotFoundException e) {
            }

            ViewUtils.setText(root, Ids.wall_list_right_panel_comment_number, Integer.toString(picture.comments.size()));
            ViewUtils.setText(root, Ids.wall_list_user_name, picture.getDisplayName());
            
            String tag = picture.tag;
            // The tag is hidden when null or empty, so a recycled row never shows the previous
            // picture's tag.
            if (tag != null && !tag.isEmpty()) {
                ViewUtils.setTextFormatted(root, Ids.wall_list_tag, Strings.tag, tag);
                ViewUtils.setVisibility(root, Ids.wall_list_tag, View.VISIBLE);
            } else {
                ViewUtils.setVisibility(root, Ids.wall_list_tag, View.GONE);
            }
            String comment = picture.getFirstComment();
            if (comment != null && !comment.isEmpty()) {
                ViewUtils.setText(root, Ids.wall_list_first_comment, comment);
                ViewUtils.setVisibility(root, Ids.wall_list_first_comment, View.VISIBLE);
            } else {
                ViewUtils.setVisibility(root, Ids.wall_list_first_comment, View.GONE);
            }
            ViewUtils.setText(root, Ids.wall_list_timestamp, picture.getCreatedAtText());
            try {
                // If the update time fails to parse, the "updated" label is hidden instead of
                // shown.
                ViewUtils.setTextFormatted(root, Ids.wall_picture_updated, Strings.wall_updated, picture.getUpdatedAtText());
                ViewUtils.setVisibility(root, Ids.wall_picture_updated, View.VISIBLE);
            } catch (ParseException e) {
                ViewUtils.setVisibility(root, Ids.wall_picture_updated, View.GONE);
            }

            picture.updateLikeViews(root);
            
            // bind ui elements
            root.setOnClickListener(new WallThumbnailClickListener(this, root, picture));
            // On success, the WallItemRemovedCallback drops this picture from the list; passing
            // the adapter as callback makes model changes reach onModelChanged.
            picture.bindActions((Brivorio_main) getActivity(), root, new WallItemRemovedCallback(this, picture), this);
            picture.bindLikeButton(getActivity(), root);
            return root;
        }

        @Override
        protected final View createItemView(Object item, View convertView, ViewGroup parent) {
            return bindView((WallPicture) item, convertView, parent);
        }

        @Override
        public final void onModelChanged() {
            notifyDataSetChanged();
        }

        public final void saveState(Bundle outState) {
            // Saved as a bundle chain, which onCreateView turns back into a list with
            // fromBundleChain.
            outState.putBundle("pictureList", WallPicture.toBundleChain(items, null));
            outState.putInt("page", page);
        }

        public final void setPictures(List<WallPicture> pictures, int page) {
            // Replaces the whole list rather than merging into it.
            items.clear();
            items.addAll(pictures);
            Collections.sort(items);
            notifyDataSetChanged();
            setPaging(true, page);
        }

        @Override
        public final void onPictures(List<WallPicture> pictures, boolean hasMore, int page) {
            // Removing before adding replaces entries that are equal to incoming ones, so
            // refreshing page 1 updates pictures without duplicating them. For example, A,B plus a
            // page of B',C gives A,B',C after sorting.
            items.removeAll(pictures);
            items.addAll(pictures);
            Collections.sort(items);
            notifyDataSetChanged();
            setPaging(hasMore, page);
        }

        /**
         * Sets paging parameters
         * @param hasMore has more page
         * @param page page number
         */
        private void setPaging(boolean hasMore, int page) {
            // Synchronized with loadItemAt, so hasMore, page and loading always change together.
            synchronized (this) {
                this.hasMore = hasMore;
                this.page = page;
                loading = false;
            }
        }

        /**
         * Returns the item at the given position, loading the next page when close to the end of the list
         * @param i item position
         * @return item at that position
         */
        private WallPicture loadItemAt(int i) {
            synchronized (this) {
                // Triggers within the last 20 positions: with 50 items, any position above 30
                // qualifies; with 10 items, every position does.
                if (i > getCount() - 20 || i >= getCount() - 1) {
                    // The loading flag stops repeated row lookups from firing duplicate requests
                    // for the same page.
                    if (hasMore && !loading) {
                        loading = true;
                        // The adapter itself is the listener, so the next page arrives in
                        // onPictures and advances page.
                        WallApi.loadPictures((Brivorio_main) getActivity(), this, page + 1);
                    }
                }
            }

            return (WallPicture) super.getItem(i);
        }

        @Override
        public final Object getItem(int position) {
            // Every getItem call, including those made while rows are drawn, can start loading the
            // next page.
            return loadItemAt(position);
        }
    }


}
