/*
 * Shows recognized suggestion strings as a horizontally scrolling list. setText swaps the
 * adapter's list under a lock shared with binding, then refreshes every item. A null or empty list
 * shows one blank item. Tapping an item calls listener.insertText with its text, then
 * clearListener.clear() if one is set.
 */
package com.brivorio.drawing;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import unnamed.AppResources;
import unnamed.ClearListener;
import unnamed.SuggestionListener;

public class SuggestionView extends RecyclerView {
    private final SuggestionAdapter adapter = new SuggestionAdapter();
    /**
     * Called on every tap without a null check, so it must be set before items can be tapped.
     */
    SuggestionListener listener;
    /**
     * Optional; when null, a tap only inserts text.
     */
    ClearListener clearListener;
    public SuggestionView(Context context) {
        super(context);
        this.initRecyclerView();
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initRecyclerView();
    }

    public SuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initRecyclerView();
    }

    private void initRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.setLayoutManager(linearLayoutManager);
        this.setAdapter(this.adapter);
    }

    public void setCharactersListener(SuggestionListener charactersListener) {
        this.listener = charactersListener;
    }

    public void setClearListener(ClearListener clearListener) {
        this.clearListener = clearListener;
    }

    public void setText(List<String> characters) {
        SuggestionAdapter suggestionAdapter = this.adapter;
        // Locks on the adapter, as onBindViewHolder does, so a bind checks and reads one and the
        // same list.
        synchronized (suggestionAdapter) {
            suggestionAdapter.suggestions = characters;
        }
        // Rebinds every visible item, including the single blank one when the list becomes null or
        // empty.
        this.adapter.notifyDataSetChanged();
    }

    final class SuggestionAdapter extends RecyclerView.Adapter {
        List<String> suggestions;

        @Override
        public final int getItemCount() {
            // Example: null or an empty list gives 1 item, three strings give 3.
            return suggestions != null && !suggestions.isEmpty() ? suggestions.size() : 1; // one empty item when there are no suggestions
        }

        @Override
        public final int getItemViewType(int position) {
            return 0;
        }

        @Override
        public final long getItemId(int position) {
            return 0L;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(SuggestionView.this.getContext());
            // The parent is passed only for layout params; attachToRoot is false because
            // RecyclerView attaches the holder's view itself.
            TextView textView = (TextView) layoutInflater.inflate(AppResources.Layouts.suggestion_text, parent, false);
            return new SuggestionViewHolder(textView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SuggestionViewHolder suggestionHolder = (SuggestionViewHolder) viewHolder;
            synchronized (this) {
                // The position check skips binds for positions beyond the current list, which can
                // happen after setText shortens it.
                if (suggestionHolder != null && suggestionHolder.textView != null && position < this.getItemCount()) {
                    // The blank placeholder item gets "" as its text.
                    final String suggestionText = this.suggestions != null && !this.suggestions.isEmpty() ? this.suggestions.get(position) : "";
                    suggestionHolder.textView.setText(suggestionText);

                    // clicking on item for further actions:
                    suggestionHolder.textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // Tapping the blank item also calls insertText, with an empty string.
                            SuggestionView.this.listener.insertText(suggestionText);
                            if (SuggestionView.this.clearListener != null) SuggestionView.this.clearListener.clear();
                        }
                    });
                }
            }
        }
        public final class SuggestionViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public SuggestionViewHolder(TextView textView) {
                super(textView);
                this.textView = textView;
            }
        }
    }
}
