/*
 * List adapter over a caller-supplied list, where a null list counts as empty. getView fetches the
 * item and hands it to the subclass's createItemView, so subclasses only build item views.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListBaseAdapter<T> extends BaseAdapter {
    protected List<T> items;

    public ListBaseAdapter(List<T> list) {
        // The list is held by reference, not copied, so later changes to it show up on the next
        // getCount.
        items = list;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        else {
            return items.size();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end give null, which getView turns into returning convertView
        // unchanged.
        if (getCount() > position)
            return items.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when items shift, matching hasStableIds
        // returning false.
        return position;
    }

    protected abstract View createItemView(T item, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        if (item != null) {
            return createItemView(item, convertView, parent);
        } else {
            return convertView;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
