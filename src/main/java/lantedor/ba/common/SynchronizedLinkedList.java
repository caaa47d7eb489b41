/*
 * Wraps a LinkedList and locks on it in every method, so each single call is atomic across
 * threads; get, getLast and remove return null past the end rather than throwing, while
 * removeFirst throws on an empty list.
 */
package lantedor.ba.common;

import java.util.Iterator;
import java.util.LinkedList;

public class SynchronizedLinkedList<T> implements Iterable<T> {
	private LinkedList<T> list = new LinkedList<T>();

	/**
	 * The iterator is used outside the lock, so another thread changing the list during iteration
	 * can cause ConcurrentModificationException.
	 */
	public Iterator<T> iterator() {
		synchronized (list) {
			return list.iterator();
		}
	}

	public boolean add(T item) {
		synchronized (list) {
			return list.add(item);
		}
	}

	public void addFirst(T item) {
		synchronized (list) {
			list.add(0, item);
		}
	}

	/**
	 * Drops the oldest items from the front: size 10 with max 4 removes 6.
	 */
	public void ClearToMaxSize(int max) {
		synchronized (list) {
			while (list.size() > max)
				list.removeFirst();
		}
	}

	public T get(int i) {
		synchronized (list) {
			T value = null;
			if (i < list.size())
				value = list.get(i);
			return value;
		}
	}

	public T getLast() {
		synchronized (list) {
			T value = null;
			if (list.size() > 0)
				value = list.get(list.size() - 1);
			return value;
		}
	}

	public T remove(int i) {
		synchronized (list) {
			T value = null;
			if (i < list.size())
				value = list.remove(i);
			return value;
		}
	}

	public int size() {
		synchronized (list) {
			return list.size();
		}
	}

	public boolean isEmpty() {
		synchronized (list) {
			return list.isEmpty();
		}
	}

	public T removeFirst() {
		synchronized (list) {
			return list.removeFirst();
		}
	}

	public void add(T[] items) {
		synchronized (list) {
			for (int i = 0; i < items.length; i++)
				list.add(items[i]);
		}
	}

	public void clear() {
		synchronized (list) {
			list.clear();
		}
	}
}
