/*
 * Chinese page for the shared BaseFragment flow. It hands out one Chinese LookupSource plus a new
 * comment sender and view decorator on each call, and hides the database selector. It builds the
 * radical-search input panel for a SearchFragment and opens an entry-details page for a chosen
 * result. It also lists the one optional download, the Tatoeba sentence database. Building views
 * needs the radical database from the search fragment's data fragment. Building download items
 * needs an attached activity.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brivorio.auxiliaryActivities.DatabasesActivity;
import com.brivorio.drawing.SuggestionView;
import com.brivorio.hanyou.R;
import com.brivorio.radicals.RadicalSearchView;

import java.util.Arrays;

import android.database.sqlite.SQLiteDatabase;

/**
 * The Chinese version of {@link BaseFragment}.
 *
 */
public final class ChineseDatabasesPage extends BaseFragment {
    /**
     * One instance per fragment, returned by every getLookupSource call.
     */
    private final LookupSource languageSupport = new ChineseLanguageSupport();

    @Override
    public LookupSource getLookupSource() {
        return languageSupport;
    }

    @Override
    public CommentSender getCommentSender() {
        // A new sender is made on every call, so no state is shared between reports.
        return new SuperReportSender();
    }

    @Override
    public ViewDecorator getViewDecorator() {
        return new WallSettingsHider();
    }

    @Override
    public void onDataReady() {
        // Nothing to do.
    }

    @Override
    public void setupView(View mainView) {
        // INVISIBLE, not GONE, so the selector keeps its layout space while hidden.
        ViewUtils.setVisibility(mainView, R.id.database_selector_container, View.INVISIBLE);
    }

    @Override
    public void showResult(ResultElement element) {
        // Leaving the search screen drops the keep-screen-on flag set on the window. getActivity
        // must be non-null here.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The element's text becomes the entry id handed to the details page under the "EntryId"
        // key.
        String id = element.getText();

        EntryDetailsFragment fragment = new EntryDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("EntryId", id);
        fragment.setArguments(bundle);

        replaceFragment(fragment);
    }

    @Override
    public void createViews(final SearchFragment searchFragment,
                                 LayoutInflater inflater,
                                 ViewGroup container)
        throws DataFragmentProvider.DataFragmentException, ViewNotFoundException {
        // The radical database is fetched before any view is inflated, so a DataFragmentException
        // leaves the container untouched.
        final SQLiteDatabase kanjiRadicalDb = searchFragment.getDataFragment().getDatabase("rad_cn.db");

        // Inflated without attaching (false) and then added by hand on the next line, so the
        // layout's own parameters are applied under this container.
        View view = inflater.inflate(R.layout.radical_search, container, false);
        container.addView(view);

        SuggestionView suggestionView = (SuggestionView) ViewUtils.findViewOrThrow(view, R.id.radical_suggestion_view);
        // findViewOrThrow raises ViewNotFoundException when the layout lacks either view, which
        // aborts the rest of the wiring.
        final RadicalSearchView radicalInput = (RadicalSearchView) ViewUtils.findViewOrThrow(view, R.id.radical_input_view);

        radicalInput.setSuggestionView(suggestionView);
        // Radical lookups use the RadicalLookup singleton together with the rad_cn.db handle
        // fetched above.
        radicalInput.setKradDatabase(RadicalLookup.getInstance(), kanjiRadicalDb);

        // Characters picked in the suggestion strip go to the search fragment; clearing the strip
        // clears the radical input.
        suggestionView.setCharactersListener(searchFragment);
        suggestionView.setClearListener(radicalInput);

        // The eraser resets only the radical input. The delete button below removes a character
        // from the search fragment's query instead.
        ViewUtils.setOnClick(view, R.id.radical_eraser, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radicalInput.clear();
            }
        });

        ViewUtils.setOnClick(view, R.id.radical_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFragment.deleteCharacter();
            }
        });
    }

    @Override
    public DownloadItem[] getDownloadItems() {
        Activity activity = getActivity();
        // A detached fragment has no activity, and getString and getResources need one, so an
        // empty array is returned rather than building items.
        if (activity == null) {
            return new DownloadItem[0];
        }

        // One Tatoeba item. The archive path is formatted with the language code, so "zh" from
        // ChineseLanguageSupport gives a name ending in tatoeba_zh.zip. The lower-cased database
        // name fills both the description entry and the downloaded message.
        return new DownloadItem[]{
                new DownloadItem(new ResourceStrings(activity,
                        getString(Strings.tatoeba_database_description),
                        getString(Strings.tatoeba_database).toLowerCase(),
                        getResources().getInteger(R.integer.tatoeba_database_size_in_mb),
                        null),
                        Arrays.asList(TatoebaRepository.databaseFileName(this)),
                        "Tatoeba database downloaded",
                        getString(Strings.tatoeba_database),
                        String.format("version_3.6.3/tatoeba_%s.zip", getLookupSource().getLanguageCode()),
                        DatabasesActivity.getCachePath(activity, "downloadCacheTat"),
                        getString(Strings.names_downloaded_message, getString(Strings.tatoeba_database).toLowerCase()),
                        TatoebaRepository.buildVersionPreference(this))
        };
    }

    @Override
    public void reloadData() {
        // Nothing to do
    }
}
