package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

/**
 * List that will not allow the addition of an item if another is found with the same key
 */
public final class UniqueKeyList<E extends Keyed> implements List {
	/**
	 * Items are unique by getIdentifier; a duplicate is dropped without notice.
	 */
	private void insertIfAbsent(int position, E toAdd)
	{
		if(!contains(toAdd))
		{
			keys.add(toAdd.getText());
			items.add(position, toAdd);
		}
	}
	private boolean addIfAbsent(E toAdd)
	{
		if (!contains(toAdd)) {
			keys.add(toAdd.getText());
			return items.add(toAdd);
		} else return false;
	
	}
	/**
	 * keys holds exactly the identifiers of items, and every change must update both.
	 */
	private final TreeSet<String> keys = new TreeSet<String>();
	private final ArrayList<E> items = new ArrayList<E>();
	// keys holds the identifier of every item, so items stay unique by key
	@Override
	public final void add(int arg0, Object arg1) {
		insertIfAbsent(arg0,(E) arg1);
	}
	@Override
	public final boolean add(Object arg0) {
		return addIfAbsent((E) arg0);
	}
	@Override
	public final boolean addAll(int arg0, Collection arg1) {
		int index = arg0;
		for (Object toAdd:arg1) {
			if (!contains(toAdd)) insertIfAbsent(index++, (E) toAdd);
		}
		return false;
	}
	@Override
	public final boolean addAll(Collection arg0) {
		for (Object toAdd:arg0) {
			addIfAbsent((E) toAdd);
		}
		return true;
	}
	@Override
	public final void clear() {
		keys.clear();
		items.clear();
	}
	@Override
	public final boolean contains(Object arg0) {
		// Lookup goes by key only, so any object with the same identifier counts as contained.
		// Non-Keyed objects never do.
		if (arg0 instanceof Keyed) {
			Keyed k = (Keyed) arg0;
			String key = k.getText();
			return keys.contains(key);
		}
		return false;
	}
	@Override
	public final boolean containsAll(Collection arg0) {
		// containsAll and indexOf use the elements' equals, not the key set.
		return items.containsAll(arg0);
	}
	@Override
	public final Object get(int arg0) {
		return items.get(arg0);
	}
	@Override
	public final int indexOf(Object arg0) {
		return items.indexOf(arg0);
	}
	@Override
	public final boolean isEmpty() {
		return items.isEmpty();
	}
	@Override
	public final Iterator<E> iterator() {
		return items.iterator();
	}
	@Override
	public final int lastIndexOf(Object arg0) {
		return items.indexOf(arg0);
	}
	@Override
	public final ListIterator<E> listIterator() {
		return items.listIterator();
	}
	@Override
	public final ListIterator<E> listIterator(int arg0) {
		return items.listIterator(arg0);
	}
	@Override
	public final Object remove(int arg0) {
		E removed = items.remove(arg0);
		// The removed item's key is freed, so an item with that key can be added again.
		keys.remove(removed.getText());
		return removed;
	}
	@Override
	public final boolean remove(Object arg0) {
		if (contains(arg0)) {
			Keyed k = (Keyed) arg0;
			String key = k.getText();
			// The key is freed only with an item, so an unequal object of the same key leaves both.
			if (!items.remove(arg0)) return false;
			keys.remove(key);
			return true;
		}
		return false;
	}
	@Override
	public final boolean removeAll(Collection arg0) {
		for (Object toRemove:arg0) {
			remove(toRemove);
		}
		return true;
	}
	@Override
	public final boolean retainAll(Collection arg0) {
		// The keys are rebuilt from the surviving items so the two stay in step.
		items.retainAll(arg0);
		keys.clear();
		for (E k:items) {
			keys.add(k.getText());
		}
		return true;
	}
	@Override
	public final Object set(int arg0, Object arg1) {
		E replacement = (E) arg1;
		E old = items.get(arg0);
		// A replacement whose identifier belongs to another item is dropped, as add drops it.
		if (!old.getText().equals(replacement.getText()) && contains(replacement)) return old;
		// Removing the old key first lets a replacement with the same identifier keep its key.
		keys.remove(old.getText());
		keys.add(replacement.getText());
		items.set(arg0, replacement);
		return old;
	}
	@Override
	public final int size() {
		return items.size();
	}
	@Override
	public final List<E> subList(int arg0, int arg1) {
		// Changes made through this view or the iterators do not update keys.
		return items.subList(arg0, arg1);
	}
	@Override
	public final Object[] toArray() {
		return items.toArray();
	}
	@SuppressWarnings("SuspiciousToArrayCall")
	@Override
	public final Object[] toArray(Object[] arg0) {
		return items.toArray(arg0);
	}

}
