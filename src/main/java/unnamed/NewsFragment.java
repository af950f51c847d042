/*
 * Shows a pull-to-refresh list of news entries, where each row holds a word, its dictionary lookup
 * result and previews of the articles it came from. onCreateView binds the ListView to the adapter
 * and posts a first load to the SwipeRefreshLayout; a swipe repeats the same request. The request
 * goes out through the plain client from HttpClientProvider, and a NewsListListener hands the
 * parsed entries to NewsAdapter.onLoaded, which replaces the rows and redraws. Rows are built when
 * the list asks for them, and each entry's translation is looked up once and then cached on the
 * entry.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivorio.Views.FuriganaViewLegacy;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.activities.Brivorio_main;
import com.brivorio.networking.NetworkImageViewWithCallBack;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class NewsFragment extends MessageFragment {

    /**
     * Kept as a field so the load callbacks and the ListView share one adapter, and its item list
     * holds the only copy of the loaded entries.
     */
    final NewsAdapter adapter = new NewsAdapter();

    @Override
    protected final int getPageType() {
        return BaseFragment.ModeId.NEWS_LIST;
    }

    @Override
    protected final List<HintItem> getMessages (BrivorioActivity activity) {
        List<HintItem> messageList = new LinkedList<HintItem>();
        messageList.add(new HintItem(activity, "hint_wall", AppResources.Strings.hint_wall));
        return messageList;
    }

    @Override
    public final View onCreateView (final LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflated without attaching, so the container's layout params apply but the fragment
        // framework adds the view itself.
        final ViewGroup root = (ViewGroup) inflater.inflate(AppResources.Layouts.news_list,
                container, false);

        // If the list view is missing, the catch lets the refresh setup below still run; loaded
        // entries then reach the adapter but are never shown.
        try {
            ListView wordListView = ViewUtils.findViewOrThrow(root,
                    AppResources.Ids.word_list_linearlayout);
            wordListView.setAdapter(adapter);
        } catch (ViewNotFoundException e) {
        }

        // Every load starts from this refresh layout, so if it is missing the fragment never
        // requests the news list.
        try {
            final SwipeRefreshLayout refresh = ViewUtils.findViewOrThrow(root,
                    AppResources.Ids.swiperefresh);

            // The spinner is cleared when the list arrives and when its request fails.
            final Response.ErrorListener stopRefreshing = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refresh.setRefreshing(false);
                }
            };
            refresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            Activity activity = getActivity();
                            // A detached fragment has no activity, and the URL and the HTTP client
                            // both need one as a Context, so the swipe is ignored.
                            if (root == null || activity == null) {
                                return;
                            }

                            NewsListQuerier querier = NewsListQuerier.getInstance();

                            WordEntry.Listener listener = new WordEntry.Listener() {
                                @Override
                                public void onLoaded(List<WordEntry> entries) {
                                    adapter.onLoaded(entries);
                                    refresh.setRefreshing(false);
                                }
                            };

                            // The request pairs the querier with the last-list URL, a listener
                            // that forwards parsed entries to the adapter, and the shared error
                            // listener that clears the spinner.
                            NewsListRequest newsRequest = new NewsListRequest(querier,
                                    NewsListQuerier.buildLastListUrl(activity),
                                    new NewsListListener(querier, listener),
                                    stopRefreshing);
                            HttpClientProvider.getInstance()
                                    .getPlainClient(activity).add(newsRequest);
                        }
                    }
            );

            // Posting defers the first load to the view's message queue, so it runs after
            // onCreateView has returned the root; it sends the same request as the swipe handler.
            refresh.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            refresh.setRefreshing(true);
                            Activity activity = getActivity();
                            if (root == null || activity == null) {
                                return;
                            }

                            NewsListQuerier querier = NewsListQuerier.getInstance();

                            WordEntry.Listener listener = new WordEntry.Listener() {
                                @Override
                                public void onLoaded(List<WordEntry> entries) {
                                    adapter.onLoaded(entries);
                                    refresh.setRefreshing(false);
                                }
                            };

                            NewsListRequest newsRequest = new NewsListRequest(querier,
                                    NewsListQuerier.buildLastListUrl(activity),
                                    new NewsListListener(querier, listener),
                                    stopRefreshing);
                            HttpClientProvider.getInstance()
                                    .getPlainClient(activity).add(newsRequest);
                        }
                    }
            );
        } catch (ViewNotFoundException e) {
        }

        return root;
    }

    /**
     * Adapter for the news rows; it also acts as the WordEntry.Listener that receives each loaded
     * list.
     */
    final class NewsAdapter extends ListBaseAdapter implements WordEntry.Listener {

        public NewsAdapter() {
            // Starts empty; rows exist only after onLoaded fills the inherited items list.
            super(new ArrayList<>());
        }

        /**
         * Builds one article preview: the title (with word readings when the article's entries are
         * known), the source host, a click that opens the article, and an optional image.
         */
        private View createPreview (ViewGroup container, final WordEntry.Article article,
                                    LayoutInflater inflater, WordEntry entry,
                                    BaseFragment dataFragment) {
            final View item = inflater.inflate(AppResources.Layouts.news_article_preview, container, false);

            try {
                final View article_title = ViewUtils.findViewOrThrow(item, AppResources.Ids.article_title);
                FuriganaViewLegacy title = ViewUtils.findViewOrThrow(article_title, AppResources.Ids.article_title_furigana);
                // The token is set in both branches; when entries are known the furigana view
                // shows them, otherwise the raw title view is shown and the furigana view hidden
                // until the loader fills it.
                title.setAsyncToken(article.title);
                if (article.entries != null) {
                    title.setWordList(article.entries);
                } else {
                    ViewUtils.setVisibility(article_title, AppResources.Ids.article_title_raw, View.VISIBLE);
                    ViewUtils.setVisibility(article_title, AppResources.Ids.article_title_furigana,
                            View.GONE);

                    ViewUtils.setText(article_title, AppResources.Ids.article_title_raw, article.title);

                    // Only the first preview of an article starts loading its title entries
                    boolean doIt = false;
                    // The flag is set before the loader runs, so a later bind while loading is
                    // still under way shows the raw title without starting a second load.
                    synchronized (article) {
                        if (!article.entriesLoaded) {
                            article.entriesLoaded = true;
                            doIt = true;
                        }
                    }
                    if (doIt) {
                        AsyncTask.execute(
                                new ArticleTitleLoader (article, dataFragment, title, article_title));
                    }
                }
                ((FuriganaViewLegacy) ViewUtils.findViewOrThrow(article_title,
                        AppResources.Ids.article_title_furigana)).setHighlightedId(entry.word);
            } catch (ViewNotFoundException e) {
            }

            // The preview shows only the URL's host as its source, while a click opens the full
            // URL through the host activity, which must be a Brivorio_main for the cast to
            // succeed.
            final Uri uri = Uri.parse(article.url);
            ViewUtils.setText(item, AppResources.Ids.article_source, uri.getHost());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Brivorio_main activity = (Brivorio_main) NewsFragment.this.getActivity();
                    if (activity != null) {
                        activity.openInBrowser(uri);
                    }
                }
            });

            final String imageUrl = article.imageUrl;
            // A null or empty URL hides the whole image container; the image view below is still
            // given that URL.
            if (imageUrl == null || imageUrl.length() == 0) {
                ViewUtils.setVisibility(item, AppResources.Ids.article_image_view_container, View.GONE);
            }

            try {
                final NetworkImageViewWithCallBack view =
                        ViewUtils.findViewOrThrow(item, AppResources.Ids.article_image_view);
                view.setImageUrl(imageUrl,
                        HttpClientProvider.getInstance().getImageLoader(getActivity().getApplicationContext()));
                // The first callback hides the image and shows the progress indicator; the done
                // callback shows the image again and hides the indicator.
                view.setCallback(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.INVISIBLE);
                        ViewUtils.setVisibility(item, AppResources.Ids.article_image_view_progress, View.VISIBLE);
                    }
                });
                view.setDoneCallback(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        ViewUtils.setVisibility(item, AppResources.Ids.article_image_view_progress, View.GONE);
                    }
                });

            } catch (ViewNotFoundException e) {
            }
            return item;
        }

        /**
         * Binds one entry to a row, reusing the recycled view when it is a ViewGroup and inflating
         * a news_list_entry layout otherwise; a null entry gets the bare row.
         */
        private View bindEntry(WordEntry entry, View v, ViewGroup parent) {

            final Activity activity = getActivity();
            final LayoutInflater inflater = activity.getLayoutInflater();

            ViewGroup newsEntryView = (v != null && v instanceof ViewGroup) ? (ViewGroup) v :
                    (ViewGroup) inflater.inflate(AppResources.Layouts.news_list_entry, parent, false);
            if (entry == null) {
                return newsEntryView;
            }

            ViewUtils.setText(newsEntryView, AppResources.Ids.news_list_entry_title, entry.text);
            try {
                FrameLayout contentLayout = ViewUtils.findViewOrThrow(newsEntryView,
                        AppResources.Ids.news_list_entry_content);
                // A recycled row still holds the previous entry's result view, so it is cleared
                // before the new one is added.
                contentLayout.removeAllViews();
                final BaseFragment dataFragment = getDataFragment();
                // The lookup result is stored on the entry, so scrolling back to the same row
                // reuses it instead of searching again.
                if (entry.translation == null) {
                    entry.translation = dataFragment.getLookupSource().getSearchable().lookup(entry.word, dataFragment);
                }
                final ResultElement element = entry.translation;

                ViewGroup container = element.createContainer(inflater, contentLayout);

                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tapping the result records it; an AbortException ends the flow
                            // through the host activity's onFinished.
                            getDataFragment().recordResult(element, true);
                        } catch (DataFragmentProvider.DataFragmentException e) {
                        } catch (AbortException e) {
                            Brivorio_main main = (Brivorio_main) getActivity();
                            if (main != null) {
                                main.onFinished();
                            }
                        }
                    }
                });

                try {
                    // An ElementCancel hides the result container, but it is still added so the
                    // row layout stays the same.
                    element.bindView(container, "", inflater, dataFragment);
                    container.setVisibility(View.VISIBLE);
                } catch (ResultElement.ElementCancel elementCancel) {
                    container.setVisibility(View.GONE);
                }

                contentLayout.addView(container);

                LinearLayout sourcesLayout = ViewUtils.findViewOrThrow(
                        newsEntryView, AppResources.Ids.news_list_entry_sources);
                // One preview per article, added in the entry's article order after clearing
                // previews left by a recycled row.
                sourcesLayout.removeAllViews();
                for (WordEntry.Article article : entry.articles) {
                    View preview = createPreview (sourcesLayout, article, inflater,
                            entry, dataFragment);
                    sourcesLayout.addView(preview);
                }
            } catch (ViewNotFoundException e) {

            } catch (DataFragmentProvider.DataFragmentException e) {
            } catch (AbortException e) {
            } catch (EntryParseException e) {
            } catch (BadKeyException e) {
            }
            return newsEntryView;
        }

        @Override
        protected final View createItemView(Object item, View v, ViewGroup parent) {
            return bindEntry((WordEntry) item, v, parent);
        }

        @Override
        public final void onLoaded(List<WordEntry> entries) {
            // Replaces the rows rather than appending, so each refresh shows only the latest list
            // and an empty list clears the screen.
            items.clear();
            items.addAll(entries);
            notifyDataSetChanged();
        }

        @Override
        public final int getItemViewType(int position) {
            // With a single view type, every recycled view is a news_list_entry row, which the
            // reuse check in bindEntry relies on.
            return 0;
        }

        @Override
        public final int getViewTypeCount() {
            return 1;
        }
    }
}
