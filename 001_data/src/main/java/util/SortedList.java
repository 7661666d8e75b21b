package util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * 
 * A sorted list with the corresponding comparator. Elements are kept in order and can be accessed and removed
 *
 * @param <E>
 */
public class SortedList<E> extends AbstractList<E> {
	private ArrayList<E> internalList = new ArrayList<E>();
	/**
	 * This is null after the no-argument constructor, so add then throws NullPointerException once
	 * the list holds an element.
	 */
	private Comparator<E> comparator;

	public SortedList() {
		super();
	}

	public SortedList(Comparator<E> comp) {
		this();
		comparator = comp;
	}

	@Override
	public E get(int index) {
		return internalList.get(index);
	}

	@Override
	public int size() {
		return internalList.size();
	}

	@Override
	public boolean add(E elem) {
		// Nulls are refused with false rather than an exception.
		if (elem == null) {
			return false;
		}
		// Binary search keeps the list sorted in O(log n) comparisons; the insertion itself shifts
		// elements.
		if (!internalList.isEmpty()) {
			// Binary search for the right position
			int low = 0;
			int high = internalList.size();
			while (low < high) {
				int mid = (low + high) / 2;
				int cmp = comparator.compare(elem, internalList.get(mid));

				if (cmp < 0) {
					high = mid;
				} else if (cmp > 0) {
					low = mid + 1;
				} else {
					// When an equal element is found, the new one goes just before that match, not
					// necessarily before or after every equal element.
					low = mid;
					break;
				}
			}
			internalList.add(low, elem);
			return true;
		} else {
			internalList.add(elem);
			return true;
		}
	}

	@Override
	public E remove(int pos) {
		return internalList.remove(pos);
	}

}
