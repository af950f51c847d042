/*
 * Shows one dictionary entry page. getWordSource resolves the entry id from the arguments once and
 * caches it. onCreateView inflates the layout and hands it to the entry's bind methods and then to
 * the inherited bindView. Any failure to read the entry leaves an empty view instead of ending the
 * page. Each stroke-order panel gets a click handler that loads the character's SVG paths from the
 * strokes database and starts SvgActivity with them.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivorio.auxiliaryActivities.SvgActivity;

/**
 * The page of one dictionary entry, named by the "EntryId" argument: its written forms, pinyin
 * and senses, the stroke order and radicals of a single character, the characters and classifiers
 * of the word (each opens its own entry), an example sentence and the favourite star. Tapping the
 * stroke order plays it in SvgActivity.
 */
public final class EntryDetailsFragment extends TatoebaSection {
    /**
     * Cached lookup result. It is null until getWordSource first succeeds, and stays null when the
     * lookup itself returned null, so the lookup is repeated on the next call.
     */
    private ResultElement entry;

    @Override
    public ResultElement getWordSource() {
        if (entry == null) {
            try {
                BaseFragment dataFragment = getDataFragment();
                entry = dataFragment.getLookupSource().getSearchable().lookup(getArguments().getString("EntryId"), dataFragment);
            } catch (DataFragmentProvider.DataFragmentException e) {
                // A missing data fragment becomes AbortException, which every caller in this class
                // catches.
                throw new AbortException();
            }
        }
        return entry;
    }

    /**
     * Only an entry that can be read can be kept in a word list.
     */
    @Override
    public boolean isFavoriteEnabled() {
        try {
            // This also runs the lookup on first use, so an entry that cannot be read disables the
            // star instead of throwing.
            return getWordSource() != null;
        } catch (EntryParseException | AbortException e) {
            return false;
        }
    }

    @Override
    protected int getPageType() {
        return BaseFragment.ModeId.DICTIONARY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.dictionary_view, container, false);
        try {
            BaseFragment dataFragment = getDataFragment();
            DictionaryEntry dictionaryEntry = (DictionaryEntry) getWordSource();
            dictionaryEntry.bindDictionaryView(dataFragment, view);
            dictionaryEntry.bindCharacters(dataFragment, view, inflater);
            dictionaryEntry.bindClassifiers(dataFragment, view, inflater);
            // Both the simplified and the traditional form get a panel; a null or empty form
            // leaves its panel without a click handler.
            bindStrokeAnimation(dataFragment, view, AppResources.Ids.character_information_layout, dictionaryEntry.simplified);
            bindStrokeAnimation(dataFragment, view, AppResources.Ids.traditional_character_information_layout, dictionaryEntry.traditional);
            bindView(view, dataFragment, inflater);
        } catch (DataFragmentProvider.DataFragmentException | EntryParseException | AbortException e) {
            // The entry cannot be read: the page stays empty.
        }
        return view;
    }

    /**
     * A tap on the stroke order shown in the given panel plays the strokes of character.
     */
    private void bindStrokeAnimation(final BaseFragment dataFragment, View view, int panelId, final String character) {
        View panel = view.findViewById(panelId);
        if (panel == null || character == null || character.isEmpty())
            return;
        ViewUtils.setOnClick(panel, AppResources.Ids.paths, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The paths are fetched on each tap, not when the view is bound, and passed as
                    // the svg_data extra.
                    String paths = CharacterPaths.getPaths(dataFragment.getDatabase("strokes_cn.db"), character);
                    startActivity(new Intent(getActivity(), SvgActivity.class).putExtra("svg_data", paths));
                } catch (AbortException | BadKeyException e) {
                    // no strokes to play
                }
            }
        });
    }
}
