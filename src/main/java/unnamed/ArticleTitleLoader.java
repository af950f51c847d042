/*
 * Tokenises an article title and switches its display to furigana. run analyses the title with the
 * fragment's fallback analyser on whatever thread runs it, wraps each MorphemeNode in a Token and
 * stores the list on the article. The view changes are then posted to the UI thread, because
 * Android views may be changed only there. If tokenising fails or the database is absent, nothing
 * changes and the raw title stays visible. If the fragment has no activity, the entries are stored
 * but the views are left untouched.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.brivorio.Views.FuriganaViewLegacy;

import java.util.ArrayList;
import java.util.List;

public final class ArticleTitleLoader implements Runnable {
    final WordEntry.Article article;
    final BaseFragment fragment;
    final FuriganaViewLegacy furiganaView;
    final View titleView;

    public ArticleTitleLoader(WordEntry.Article article, BaseFragment fragment, FuriganaViewLegacy furiganaView, View titleView) {
        this.article = article;
        this.fragment = fragment;
        this.furiganaView = furiganaView;
        this.titleView = titleView;
    }

    @Override
    public void run() {
        try {
            List<? extends MorphemeNode> result = fragment.getLookupSource().createFallbackAnalyser(fragment).analyseForDisplay(article.title);
            ArrayList<Token> entries = new ArrayList<>(result.size());
            for (MorphemeNode node: result) {
                entries.add(new Token(node));
            }
            article.entries = entries;
        } catch (TokenizeException | AbortException e) {
            return;
        }

        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    furiganaView.setWordList(article.entries, article.title);

                    ViewUtils.setVisibility(titleView, AppResources.Ids.article_title_raw, View.GONE);
                    ViewUtils.setVisibility(titleView, AppResources.Ids.article_title_furigana, View.VISIBLE);
                }
            });
        }
    }
}
