/*
 * A list row that shows one example sentence. The sentence is turned into tokens on the first bind
 * and shown in a furigana view, and tapping a token records the first dictionary hit for it. Each
 * enabled language's translations get their own child view with a speech button. TatoebaRepository
 * fills translationsByLanguage and parsingInfo after construction, and bindView reads them
 * together with highlightQuery and highlightOffsets. Translation views start at child index 1 of
 * the row container, and surplus children from an earlier bind are hidden rather than removed.
 */
package unnamed;

import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivorio.Views.FuriganaViewLegacy;
import com.brivorio.activities.BrivorioActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TatoebaPanel implements ListItem
{
    /**
     * The order of this list sets the order of translation panels in bindView; a language without
     * an entry in translationsByLanguage produces no panel.
     */
    private final List<LanguageInfo> languages;
    /**
     * Stays null until the first bindView fetches the tokens; later binds reuse it without
     * fetching again.
     */
    public ArrayList<Token> wordList;
    public String highlightQuery;
    /**
     * Character offsets of the tokens to highlight, as applyHighlights reads them; they are
     * applied only when wordList is fetched.
     */
    public List<Integer> highlightOffsets;
    public String parsingInfo;
    public final String plainText;
    public final String originalText;
    public int viewType = 0;
    /**
     * Keyed by language short name and filled by TatoebaRepository while it parses the sentence
     * row.
     */
    Map<String, List<String>> translationsByLanguage = new HashMap<>();

    public TatoebaPanel(String originalText, List<LanguageInfo> languages)
    {
        // Zero-width spaces (U+200B) are stripped, so the speech button and plain-text examples
        // get text without them, while originalText keeps them.
        this.plainText = originalText.replaceAll("\u200b", "");
        this.originalText = originalText;
        this.languages = languages;
    }

    /**
     * Sets the highlight on each token whose starting character offset is in offsets. Offsets
     * sum the lengths of earlier surfaces: surfaces "ab", "c", "de" start at 0, 2 and 3. If either
     * argument is null, nothing changes.
     */
    public static void applyHighlights(ArrayList<Token> tokens, List<Integer> offsets)
    {
        if (tokens == null || offsets == null)
            return;
        int index = 0;
        for (Token token: tokens)
        {
            // contains scans the whole offset list for every token, so the cost is tokens times offsets.
            if (offsets.contains(index))
                token.highlighted = true;
            // The offset advances past every token, highlighted or not, so an offset that falls
            // inside a token rather than at its start never matches.
            index += token.surface.length();
        }
    }

    @Override
    public int getViewType()
    {
        // rows whose viewType values differ are never recycled into
        // each other.
        return this.viewType;
    }

    @Override
    public ViewGroup createView(LayoutInflater inflater, ViewGroup root)
    {
        // attachToRoot is false: the caller adds the returned row itself, and root is passed only
        // so the row's layout parameters can be resolved.
        return (ViewGroup) inflater.inflate(
                AppResources.Layouts.tatoeba_container, root, false);
    }

    @Override
    public void bindView(ViewGroup convertView, String searchTerm,
                         LayoutInflater inflater, final BaseFragment dataFragment) throws ResultElement.ElementCancel
    {
        // Once the fragment is detached there is no activity, and bindView leaves the row
        // unchanged.
        BrivorioActivity activity = (BrivorioActivity) dataFragment.getActivity();
        if (activity == null)
            return;

        // Japanese text + rich furigana panel
        try
        {
            // Fetching tokens and looking up tapped tokens both go through the activity's current
            // data fragment, not the fragment passed in.
            final BaseFragment activeFragment = activity.getDataFragment();
            FuriganaViewLegacy sentenceView = (FuriganaViewLegacy) ViewUtils.getFirstChild(
                    convertView, AppResources.Ids.tatoeba_japanese);
            // Tokens are fetched once per panel and highlights are applied right after, so
            // highlightOffsets set after the first bind are never applied.
            if (wordList == null)
            {
                wordList = activeFragment.getLookupSource().createFetcher(activeFragment).fetch(this);
                applyHighlights(wordList, highlightOffsets);
            }
            sentenceView.setWordList(wordList);

            sentenceView.setPopupListener(new PopupListener()
            {
                @Override
                public void showPopup(RectF location, Token t)
                {
                    if (t == null)
                        return;
                    // Only the first result is recorded; when there are no results, or recording
                    // aborts, nothing happens.
                    List<ResultElement> results = activeFragment.getLookupSource().getSearchable().searchByCriteria(activeFragment, t);
                    if (results.isEmpty())
                        return;
                    try
                    {
                        activeFragment.recordResult(results.get(0), true);
                    } catch (AbortException ignored) {}
                }
            });
        }
        catch (ViewNotFoundException | AbortException | DataFragmentProvider.DataFragmentException e)
        {
            // Japanese panel not found or aborted
        }

        // Speech button for the Japanese sentence
        ViewUtils.setOnClick(convertView, AppResources.Ids.text_to_speech_tatoeba_jp_button, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Speaks plainText with no locale given, unlike the translation buttons, which
                // pass their language's locale.
                SpeechPlayer.speak(activity, plainText);
            }
        });

        // Per-language translation panels
        int childIndex = 1;
        // childIndex runs across all languages: two English translations followed by one French
        // translation fill children 1, 2 and 3.
        for (LanguageInfo lang : languages)
        {
            List<String> translations = !translationsByLanguage.containsKey(lang.shortName)
                    ? null : translationsByLanguage.get(lang.shortName);
            if (translations == null)
                continue;
            for (final String translation : translations)
            {
                View translationContainer;
                // Existing children are reused before new ones are inflated, so the container
                // keeps the largest number of children it has had so far.
                if (childIndex < convertView.getChildCount())
                {
                    translationContainer = convertView.getChildAt(childIndex);
                    // An earlier bind with fewer translations may have hidden it.
                    translationContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    translationContainer = inflater.inflate(AppResources.Layouts.translation_container_tatoeba, convertView, false);
                    convertView.addView(translationContainer);
                }
                // The title is the language's flag emoji, a space, and then the translation text.
                String translationTitle = String.format("%s %s", lang.flagEmoji, translation);
                try
                {
                    TextView tatoebaText = (TextView) ViewUtils.getFirstChild(
                            translationContainer, AppResources.Ids.tatoeba_translation_text);
                    if (translationTitle == null || translationTitle.isEmpty())
                    {
                        tatoebaText.setVisibility(View.GONE);
                    }
                    else
                    {
                        tatoebaText.setVisibility(View.VISIBLE);
                        // When a highlightQuery is set, its matches inside the title are
                        // highlighted.
                        if (highlightQuery == null)
                        {
                            tatoebaText.setText(translationTitle);
                        }
                        else
                        {
                            tatoebaText.setText(ResultElement.highlightMatches(translationTitle, highlightQuery));
                        }
                    }
                }
                catch (ViewNotFoundException ignored) {}

                // A final local copy lets the click listener capture this pass's locale.
                final Locale locale = lang.locale;
                ViewUtils.setOnClick(translationContainer, AppResources.Ids.text_to_speech_tatoeba_button, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        SpeechPlayer.speak(activity, translation, locale);
                    }
                });

                childIndex++;
            }
        }

        // Hide any extra translation views left over from previous inflation
        for (int i = childIndex; i < convertView.getChildCount(); i++)
        {
            // Leftover children are hidden rather than removed, so a later bind with more
            // translations can reuse them.
            View leftover = convertView.getChildAt(i);
            if (leftover != null)
                leftover.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelected()
    {
    }
}
