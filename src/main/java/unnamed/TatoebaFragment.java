/*
 * Loads one dictionary entry from the fragment arguments, turns each of its example sentence ids
 * into a panel, and shows the panels in a list whose adapter reads the same panels field.
 * Sentences that fail to load are dropped, and the list scrolls to the panel whose id equals the
 * shown id argument. Every lookup happens inside onCreateView, before the list is returned.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brivorio.activities.BrivorioActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * All example sentences of the entry named by the "EntryId" argument, scrolled to the one the entry
 * page showed ("tatoeba_string"). Tapping a word of a sentence opens its entry.
 */
public final class TatoebaFragment extends DataBoundFragment {
    private final List<TatoebaPanel> panels = new ArrayList<>();

    @Override
    protected int getPageType() {
        return BaseFragment.ModeId.DICTIONARY;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(AppResources.Layouts.tatoeba_list, container, false);
        // Stays 0, the first row, when no id matches or tatoeba_string is absent.
        int shown = 0;
        try {
            final BaseFragment dataFragment = getDataFragment();
            ResultElement entry = dataFragment.getLookupSource().getSearchable().lookup(getArguments().getString("EntryId"), dataFragment);
            LanguageConfig config = TatoebaRepository.buildLanguageConfig((BrivorioActivity) getActivity());
            String shownId = getArguments().getString("tatoeba_string");
            // Cleared first so that a recreated view does not append the same sentences again.
            panels.clear();
            for (int id : TatoebaRepository.findManyTatoebaIds(dataFragment, entry)) {
                try {
                    panels.add(TatoebaRepository.loadSentence(dataFragment, Integer.toString(id), config));
                    // Set after add, so dropped sentences never shift it; ids 4, 8, 15 with 8
                    // failing and a shown id of 15 give shown = 1.
                    if (Integer.toString(id).equals(shownId))
                        shown = panels.size() - 1;
                } catch (BadKeyException e) {
                    // a sentence without text is left out
                }
            }
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return panels.size();
                }

                @Override
                public Object getItem(int position) {
                    return panels.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TatoebaPanel panel = panels.get(position);
                    // A new row is built on every call; convertView is never reused.
                    ViewGroup view = panel.createView(inflater, parent);
                    try {
                        panel.bindView(view, "", inflater, dataFragment);
                    } catch (ResultElement.ElementCancel e) {
                        // The panel stays in the list with its row hidden, so positions and the
                        // count stay as they were.
                        view.setVisibility(View.GONE);
                    }
                    return view;
                }
            });
            // Reached only when nothing above threw, so the selection always refers to rows this
            // adapter holds.
            listView.setSelection(shown);
        } catch (DataFragmentProvider.DataFragmentException | EntryParseException | BadKeyException | AbortException e) {
            // no entry or no example database: the list stays empty
        }
        return listView;
    }
}
