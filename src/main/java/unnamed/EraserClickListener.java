/*
 * On click, calls clear on the handwriting drawing view given at construction; no other fragment
 * state is touched here.
 */
package unnamed;

import android.view.View;

import com.brivorio.drawing.DrawInputView;

final class EraserClickListener implements View.OnClickListener {
    final SearchFragment fragment;
    final DrawInputView inputView;

    EraserClickListener(SearchFragment fragment, DrawInputView inputView) {
        this.fragment = fragment;
        this.inputView = inputView;
    }

    @Override
    public void onClick(View v) {
        inputView.clear();
    }
}
