package unnamed;

import android.view.View;

import com.brivorio.drawing.DrawInputView;

final class UndoClickListener implements View.OnClickListener {
    final SearchFragment fragment;
    final DrawInputView inputView;

    UndoClickListener(SearchFragment fragment, DrawInputView inputView) {
        this.fragment = fragment;
        this.inputView = inputView;
    }

    @Override
    public void onClick(View v) {
        // Drop the last stroke and redraw
        // Each click removes one stroke, newest first. The redraw and the change notice run even
        // when nothing was removed.
        inputView.paths.pollLast();
        inputView.invalidate();
        inputView.recognize();
    }
}
