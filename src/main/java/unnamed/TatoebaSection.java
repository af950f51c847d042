/*
 * Shows one Tatoeba example sentence for the current word inside a dictionary view, or a button
 * offering the Tatoeba download. bindView looks up the word's example IDs and keeps only the
 * first, then either renders that sentence with the word highlighted plus a link to the full
 * TatoebaFragment, or, when the lookup aborted, hides the example slot and turns the same link
 * view into the download button. The whole bind runs while holding the lock on this object, so
 * exampleIds and loaded are set together; the link's click handler reads exampleIds later, at
 * click time.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivorio.Views.FuriganaViewLegacy;
import com.brivorio.activities.BrivorioActivity;
import com.brivorio.hanyou.R;

public abstract class TatoebaSection extends FavoriteWordFragment {

    /**
     * True when the ID lookup finished, whether or not it found an example; false when it was
     * aborted, which selects the download branch.
     */
    private boolean loaded;

    /**
     * Holds at most one ID; empty when the word has no example.
     */
    private int[] exampleIds;

    /**
     * Throws BadKeyException when no example ID is held, which the bind and the link click treat
     * as "no example".
     */
    public final long getExampleId() throws BadKeyException {
        if (exampleIds == null || exampleIds.length <= 0) {
            throw new BadKeyException();
        }
        return exampleIds[0];
    }

    protected final void bindView (View view, BaseFragment hostFragment,
                                   LayoutInflater inflater) {
        synchronized (this) {
            try {
                // Only the first ID found is kept.
                exampleIds = new int[] {TatoebaRepository.findTatoebaIds(hostFragment, getWordSource()).get(0) };
                loaded = true;
            } catch (BadKeyException e) {
                // A word without examples still counts as loaded: getExampleId then throws below
                // and the whole Tatoeba container is hidden.
                exampleIds = new int[0];
                loaded = true;
            } catch (AbortException e) {
                loaded = false;
            }


            final ViewGroup tatoebaContainer;
            try {
                tatoebaContainer = (ViewGroup) ViewUtils.findViewOrThrow(view,
                        AppResources.Ids.dictionary_view_tatoeba_layout);
            } catch (ViewNotFoundException e) {
                return;
            }

            // Example: a word with no examples gives exampleIds of length zero, getExampleId
            // throws BadKeyException, and the container is set to GONE; an aborted lookup instead
            // reaches the else branch.
            if (loaded) {
                final long exampleId;
                final BaseFragment dataFragment;
                final TatoebaPanel panel;
                final LanguageConfig config;
                try {
                    exampleId = getExampleId();
                    dataFragment = getDataFragment();
                    BrivorioActivity activity = (BrivorioActivity) getActivity();
                    // A detached fragment returns before any view is changed.
                    if (activity == null) {
                        return;
                    }
                    config = TatoebaRepository.buildLanguageConfig(activity);
                } catch (DataFragmentProvider.DataFragmentException e) {
                    return;
                } catch (BadKeyException e) {
                    tatoebaContainer.setVisibility(View.GONE);
                    return;
                }
                try {
                    // The sentence is looked up by the example ID in string form.
                    panel = TatoebaRepository.loadSentence(dataFragment, Long.toString(exampleId), config);
                } catch (AbortException e) {
                    return;
                } catch (BadKeyException e) {
                    return;
                }
                // Shown again when an earlier bind, for a word without an example, hid it.
                tatoebaContainer.setVisibility(View.VISIBLE);

                try {

                    ViewGroup exampleView = panel.createView(inflater, tatoebaContainer);
                    try {
                        FrameLayout exampleSlot = (FrameLayout) ViewUtils.findViewOrThrow(tatoebaContainer,
                                AppResources.Ids.dictionary_view_tatoeba_example);
                        exampleSlot.removeAllViews();
                        exampleSlot.addView(exampleView);
                        // Shown again when an earlier bind offered the download instead.
                        exampleSlot.setVisibility(View.VISIBLE);
                        panel.bindView(exampleView, "", inflater, dataFragment);

                        // The word's text is highlighted in the first Japanese sentence view
                        // inside the example slot.
                        FuriganaViewLegacy japaneseTextView = (FuriganaViewLegacy)
                                ViewUtils.getFirstChild(exampleSlot, AppResources.Ids.tatoeba_japanese);
                        japaneseTextView.setHighlightedId(getWordSource().getText());
                    } catch (ViewNotFoundException ignored) {
                    } catch (ResultElement.ElementCancel ignored) {
                    }
                    try {
                        // This is the same view the download branch uses, so each bind overwrites
                        // its text and click handler.
                        TextView moreLink = (TextView) ViewUtils.findViewOrThrow(tatoebaContainer,
                                AppResources.Ids.dictionary_view_download_tatoeba);
                        moreLink.setText(AppResources.Strings.show_all_tatoeba);
                        moreLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    final BaseFragment hostFragment = getHostActivity()
                                            .getDataFragment();
                                    final String entryId = getWordSource().getText();
                                    // The ID is read again when the link is clicked, so it
                                    // reflects the latest bind.
                                    final String exampleId = Long.toString(getExampleId());
                                    TatoebaFragment tatoebaFragment = new TatoebaFragment();
                                    Bundle arguments = new Bundle();
                                    arguments.putString("EntryId", entryId);
                                    arguments.putString("tatoeba_string", exampleId);
                                    tatoebaFragment.setArguments(arguments);

                                    try {
                                        // Keep-screen-on is cleared before switching to the full
                                        // example list; without an activity the switch still goes
                                        // ahead.
                                        hostFragment.getHostActivity().getWindow().clearFlags(WindowManager
                                                .LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    } catch (ActivityFragment.NoActivityException ignored) {
                                    }

                                    hostFragment.replaceFragment(tatoebaFragment);
                                } catch (BadKeyException e) {
                                } catch (ActivityFragment.NoActivityException e) {
                                } catch (DataFragmentProvider.DataFragmentException e) {
                                }
                            }
                        });
                    } catch (ViewNotFoundException e) {
                    }
                } catch (BadKeyException e) {
                    // A BadKeyException from building the example view hides the whole container.
                    tatoebaContainer.setVisibility(View.GONE);
                }
            } else {
                // No examples available: offer the Tatoeba download instead
                ViewUtils.setVisibility(tatoebaContainer, AppResources.Ids.dictionary_view_tatoeba_example,
                        View.GONE);
                try {
                    Resources resources = getResources();
                    getDataFragment().getLookupSource();
                    // The button text includes the database size in megabytes from resources; if
                    // getDataFragment throws, the text is left unchanged, but the click handler
                    // below is still set.
                    ViewUtils.setTextFormatted(tatoebaContainer, AppResources.Ids.dictionary_view_download_tatoeba,
                            AppResources.Strings.download_tatoeba_button_with_size,
                            resources.getInteger(R.integer.tatoeba_database_size_in_mb)
                                    + "");
                } catch (DataFragmentProvider.DataFragmentException e) {
                }
                ViewUtils.setOnClick(tatoebaContainer, AppResources.Ids.dictionary_view_download_tatoeba,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // The host activity must implement BrivorioActivity.Callback,
                                    // otherwise the cast throws ClassCastException. A detached
                                    // fragment ignores the click.
                                    final BrivorioActivity.Callback callback =
                                            (BrivorioActivity.Callback) getHostActivity();
                                    callback.onFinished();
                                } catch (ActivityFragment.NoActivityException e) {
                                }
                            }
                        });
            }
        }

    }
}
