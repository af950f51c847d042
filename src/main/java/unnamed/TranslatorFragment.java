/*
 * Shows paged lookup results for a query passed in the fragment arguments. onCreateView reads the
 * query and builds a list with a show-more footer bound to ResultAdapter; onResume loads the first
 * page, and each show-more click loads the next. loadResults asks the shared Searchable for a
 * page. updateResults then toggles the show-more button by page size, swaps the adapter's items
 * and query, and falls back to a single element from the TranslateActivity when the page is empty.
 * The Searchable is a static field shared by all instances and is taken from the first data
 * fragment that supplies it.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brivorio.activities.TranslateActivity;
import com.brivorio.activities.BrivorioActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TranslatorFragment extends DataBoundFragment {
    /**
     * Static and never reset, so every later instance keeps the searchable obtained first.
     */
    private static Searchable sharedTranslator;
    private String query;

    /**
     * Creation is checked again under the class lock; if getDataFragment throws, nothing is stored
     * and the next call tries again.
     */
    private Searchable getTranslator()
            throws DataFragmentProvider.DataFragmentException {
        // lazy
        if (sharedTranslator == null)
            synchronized (TranslatorFragment.class) {
                if (sharedTranslator == null)
                    sharedTranslator = getDataFragment()
                            .getLookupSource()
                            .getSearchable();
            }
        return sharedTranslator;
    }

    /**
     * Holds the current page and query; updateResults replaces both and then notifies the list.
     */
    final class ResultAdapter extends BaseAdapter {
        List<ResultElement> items;
        String queryText;

        private View getItemView(final ResultElement element, View convertView,
                ViewGroup parent) {
            final ViewGroup view;
            // Only ViewGroup convert views are reused; null or any other view makes the element
            // build a fresh one.
            if (convertView == null || !(convertView instanceof ViewGroup)) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = element.createView(inflater, parent);
            } else
                view = (ViewGroup) convertView;
            try {
                // A binding failure hides the row with GONE instead of removing it, so the row
                // still counts in getCount but takes no space.
                element.bindView(view, queryText, LayoutInflater.from(getActivity()),
                        getDataFragment());
                view.setVisibility(View.VISIBLE);
            } catch (DataFragmentProvider.DataFragmentException | ResultElement.ElementCancel ignored) {
                view.setVisibility(View.GONE);
            }

            // The listener is set on every bind, so a recycled view opens the element it now
            // shows; an AbortException is passed to the activity's Callback as onFinished when an
            // activity is attached.
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        TranslatorFragment.this.showContent(element);
                    } catch (AbortException e) {
                        BrivorioActivity.Callback parent = (BrivorioActivity.Callback)getActivity();
                        if (parent != null)
                            parent.onFinished();
                    }
                }
            });
            return view;
        }

        @Override public int getCount() {
            if (items == null)
                return 0;
            else
                return items.size();
        }

        @Override public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing; a negative position still
            // throws from get.
            if (items == null || items.size() <= position)
                return null;
            else
                return items.get(position);
        }

        @Override public long getItemId(int position) {
            // Ids are plain positions, and hasStableIds returns false, so they carry no meaning
            // across data changes.
            return position;
        }

        @Override public View getDropDownView(int position, View convertView,
                ViewGroup parent) {
            return null;
        }

        @Override public boolean isEnabled(int position) {
            return true;
        }

        @Override public boolean areAllItemsEnabled() {
            return true;
        }

        @Override public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        @Override public boolean hasStableIds() {
            return false;
        }

        /**
         * For list views, the view passed as a parameter to getView() may be of
         * either of the two view types. That's why, any
         * implementation of getView should check the type of the view.
         */
        @Override public View getView(int position, View convertView,
                ViewGroup parent) {
            // Unlike getItem, this expects items to be set and the position to be valid; a count
            // of zero when items is null keeps the list from asking.
            final ResultElement element = items.get(position);
            return getItemView(element, convertView, parent);
        }

        /**
         * Must return different numbers for each view type.
         */
        @Override public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override public int getViewTypeCount() {
            // Every element's getViewType must be 0 or 1, since Android requires view types below
            // this count.
            return 2;
        }
    }

    /**
     * One adapter per fragment instance, so it outlives view recreation and keeps its last items
     * until the next update.
     */
    private final ResultAdapter adapter = new ResultAdapter();

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(AppResources.Layouts.translator_list_layout, container, false);
        ListView listView;
        try {
            listView = (ListView) ViewUtils.findViewOrThrow(view,
                    AppResources.Ids.translator_listview);
        } catch (ViewNotFoundException e) {
            // Without the list view, no footer or adapter is attached, but the database selector
            // is still set up.
            listView = null;
        }
        if (listView != null) {
            // The footer button loads the next page on each click.
            View showMoreButton = LayoutInflater.from(getActivity()).inflate(
                    AppResources.Layouts.search_fragment_show_more, listView, false);
            if (showMoreButton != null) {
                showMoreButton.setVisibility(View.VISIBLE);
                showMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        loadResults(true);
                    }
                });
            }
            listView.addFooterView(showMoreButton);
            listView.setFooterDividersEnabled(false);
            listView.setAdapter(adapter);
        }
        try {
            // A missing data fragment or selector view leaves the selector as inflated.
            getDataFragment().setupView(ViewUtils.findViewOrThrow(view,
                    AppResources.Ids.database_selector));
        } catch (DataFragmentProvider.DataFragmentException e) {
        } catch (ViewNotFoundException e) {
        }
        return view;
    }

    private void updateResults(List<ResultElement> newItems,
            String newQuery) {
        if (newItems == null)
            return;
        // A full page suggests more results: with a page size of 20, 20 items show the button and
        // 19 hide it. If the count cannot be read, the page size is 0, so any page shows it.
        if (newItems.size() >= getPageSize()) {
            View view = getActivity().findViewById(
                    AppResources.Ids.show_more_button);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        loadResults(true);
                    }
                });
            }
        } else {
            View view = getActivity().findViewById(
                    AppResources.Ids.show_more_button);
            if (view != null)
                view.setVisibility(View.GONE);
        }
        // An empty page becomes a one-element list from the TranslateActivity for the query, which
        // may be null, so the list always has a row after an update. The cast requires that host
        // activity.
        if (newItems != null && !newItems.isEmpty())
            adapter.items = newItems;
        else {
            adapter.items = new LinkedList<>();
            adapter.items.add(((TranslateActivity) getActivity())
                    .getResultElement(newQuery));
        }
        adapter.queryText = newQuery;
        adapter.notifyDataSetChanged();
    }

    private void loadResults(boolean nextPage) {
        // A null or empty query, or an unavailable data fragment, falls through to an empty
        // update, which shows only the fallback element.
        if (query != null && query.length() > 0) {
            try {
                List<ResultElement> results = getTranslator()
                        .searchPaged(getDataFragment(), query, nextPage);
                updateResults(results, query);
                return;
            } catch (DataFragmentProvider.DataFragmentException ignored) {
            }
        }
        updateResults(Collections.EMPTY_LIST, null);
    }

    private int getPageSize() {
        try {
            // Page size is the searchable's count, or zero when the data fragment is unavailable.
            return getTranslator().getCount();
        } catch (DataFragmentProvider.DataFragmentException ignored) {
            return 0;
        }
    }

    @Override protected final int getPageType() {
        return BaseFragment.ModeId.TRANSLATOR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null bundle leaves query as it was, which is null for a new fragment, so loading shows
        // only the fallback element.
        Bundle args = getArguments();
        if (args != null)
            query = args.getString("query");
        return createView(inflater, container);
    }

    @Override
    public void onResume() {
        // Loads the first page (nextPage false); the show-more buttons call loadResults with
        // true.
        loadResults(false);
        super.onResume();
    }
}
