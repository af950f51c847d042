/*
 * A row of a sectioned list: it gives its view type, inflates and binds its view, and handles
 * selection.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface ListItem {

    int getViewType();

    ViewGroup createView(LayoutInflater viewInflater, ViewGroup parent);

    void onSelected();

    void bindView(ViewGroup view, String searchHint, LayoutInflater viewInflater, BaseFragment page) throws ResultElement.ElementCancel;
}
