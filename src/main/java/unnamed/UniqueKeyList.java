/*
 * Implements List for Keyed items and rejects any item whose getText key is already present. A
 * TreeSet of keys mirrors the ArrayList of items; each mutating method here updates both, and
 * contains checks only the key set. Reads, iteration and sublists are served directly by the item
 * list.
 */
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
	 * Inserts at the position only when no item has the same key; a duplicate is dropped without
	 * notice.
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
	 * Compares keys by natural String order, so a match needs the exact text, and a null key can't
	 * be stored.
	 */
	private final TreeSet<String> keys = new TreeSet<String>();
	private final ArrayList<E> items = new ArrayList<E>();
	// keys holds the identifier of every item, so items stay unique by key
	@Override
	public final void add(int index, Object element) {
		insertIfAbsent(index,(E) element);
	}
	@Override
	public final boolean add(Object element) {
		return addIfAbsent((E) element);
	}
	@Override
	public final boolean addAll(int position, Collection collection) {
		// The index advances only for inserted items, so accepted elements keep their order from
		// position on. At position 2 with keys a, a duplicate b, and c, a lands at 2 and c at 3.
		int index = position;
		for (Object toAdd:collection) {
			if (!contains(toAdd)) insertIfAbsent(index++, (E) toAdd);
		}
		return false;
	}
	@Override
	public final boolean addAll(Collection collection) {
		for (Object toAdd:collection) {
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
	public final boolean contains(Object object) {
		if (object instanceof Keyed) {
			Keyed k = (Keyed) object;
			String key = k.getText();
			return keys.contains(key);
		}
		return false;
	}
	@Override
	public final boolean containsAll(Collection collection) {
		return items.containsAll(collection);
	}
	@Override
	public final Object get(int index) {
		return items.get(index);
	}
	@Override
	public final int indexOf(Object object) {
		return items.indexOf(object);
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
	public final int lastIndexOf(Object object) {
		return items.indexOf(object);
	}
	@Override
	public final ListIterator<E> listIterator() {
		return items.listIterator();
	}
	@Override
	public final ListIterator<E> listIterator(int index) {
		return items.listIterator(index);
	}
	@Override
	public final Object remove(int index) {
		// Frees the removed item's key so that an item with that key can be added again.
		E removed = items.remove(index);
		keys.remove(removed.getText());
		return removed;
	}
	@Override
	public final boolean remove(Object object) {
		if (contains(object)) {
			Keyed k = (Keyed) object;
			String key = k.getText();
			// The key is freed only with an item, so an unequal object of the same key leaves both.
			if (!items.remove(object)) return false;
			keys.remove(key);
			return true;
		}
		return false;
	}
	@Override
	public final boolean removeAll(Collection collection) {
		for (Object toRemove:collection) {
			remove(toRemove);
		}
		return true;
	}
	@Override
	public final boolean retainAll(Collection collection) {
		// Filters items by equals against the collection, then rebuilds the key set from what
		// remains.
		items.retainAll(collection);
		keys.clear();
		for (E k:items) {
			keys.add(k.getText());
		}
		return true;
	}
	@Override
	public final Object set(int index, Object element) {
		E replacement = (E) element;
		E old = items.get(index);
		// A replacement whose identifier belongs to another item is dropped, as add drops it.
		if (!old.getText().equals(replacement.getText()) && contains(replacement)) return old;
		// A replacement with the old key, or with a key no other item uses, is accepted. The old
		// key is removed before the new one is added, so a same-key replacement keeps its key.
		keys.remove(old.getText());
		keys.add(replacement.getText());
		items.set(index, replacement);
		return old;
	}
	@Override
	public final int size() {
		return items.size();
	}
	@Override
	public final List<E> subList(int fromIndex, int toIndex) {
		return items.subList(fromIndex, toIndex);
	}
	@Override
	public final Object[] toArray() {
		return items.toArray();
	}
	@SuppressWarnings("SuspiciousToArrayCall")
	@Override
	public final Object[] toArray(Object[] array) {
		return items.toArray(array);
	}

}
