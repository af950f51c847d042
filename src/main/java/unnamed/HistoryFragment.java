/*
 * Supplies the history list to the word-list export screen and opens an entry through the data
 * fragment's recordResult.
 */
package unnamed;

import com.brivorio.activities.BaseApplication;

import org.json.JSONException;

public class HistoryFragment extends WordlistExportFragment {

    /**
     * A failure to open the entry leaves the current screen unchanged.
     */
    @Override
    protected final void showContent (ResultElement entry) {
        try {
            getDataFragment().recordResult(entry, false);
        } catch (DataFragmentProvider.DataFragmentException e) {
            // The catch bodies have no effect; the exception is simply discarded, as it is in the
            // next catch.
            HistoryFragment.class.getName();
        } catch (AbortException e) {
            HistoryFragment.class.getName();
        }
    }

    @Override
    protected final void loadWordlist() {
        try {
            // On JSONException wordList keeps its previous value. getActivity() must be non-null
            // here.
            wordList = WordListManager.getInstance().getHistory((BaseApplication) getActivity().getApplication());
        } catch (JSONException e) {
            // Only the stack trace is printed; the caller sees no error.
            e.printStackTrace();
        }
    }
}
