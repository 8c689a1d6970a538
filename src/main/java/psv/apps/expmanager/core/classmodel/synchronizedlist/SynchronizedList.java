/*
 * Wraps a backing list so that each single call runs while holding a lock on the wrapper itself,
 * in the manner of Collections.synchronizedList. iterator, listIterator and iteration take no
 * lock. subList returns a new wrapper over the backing view that locks on the new wrapper, not on
 * this one.
 */
package psv.apps.expmanager.core.classmodel.synchronizedlist;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Every call locks mutex, which is this list; iterators must be used under synchronized (list).
 */
public class SynchronizedList<E> implements List<E>, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The backing list is not copied; code holding a direct reference to it goes around the lock.
	 */
	protected final List<E> list;
	protected final Object mutex;
	
	public SynchronizedList(List<E> list)
	{
		this.list = list;
		// Locking on the wrapper lets callers use synchronized (list) to make a run of calls
		// atomic, such as a contains check followed by add.
		mutex = this;
	}
	
	public int size()
	{
		synchronized (mutex)
		{
			return list.size();
		}
	}
	
	public boolean isEmpty()
	{
		synchronized (mutex)
		{
			return list.isEmpty();
		}
	}
	
	public boolean contains(Object o)
	{
		synchronized (mutex)
		{
			return list.contains(o);
		}
	}
	
	public Iterator<E> iterator()
	{
		// No lock is taken. With a fail-fast backing list such as ArrayList, another thread's
		// change during iteration can throw ConcurrentModificationException.
		return list.iterator();
	}
	
	public Object[] toArray()
	{
		synchronized (mutex)
		{
			return list.toArray();
		}
	}
	
	public <T> T[] toArray(T[] a)
	{
		synchronized (mutex)
		{
			// As with List.toArray(T[]), an array that is large enough is filled and returned;
			// otherwise a new array of the same type is created.
			return list.toArray(a);
		}
	}
	
	public boolean add(E e)
	{
		synchronized (mutex)
		{
			return list.add(e);
		}
	}
	
	public boolean remove(Object o)
	{
		synchronized (mutex)
		{
			return list.remove(o);
		}
	}
	
	public boolean containsAll(Collection<?> c)
	{
		synchronized (mutex)
		{
			return list.containsAll(c);
		}
	}
	
	public boolean addAll(Collection<? extends E> c)
	{
		synchronized (mutex)
		{
			return list.addAll(c);
		}
	}
	
	public boolean addAll(int index, Collection<? extends E> c)
	{
		synchronized (mutex)
		{
			return list.addAll(index, c);
		}
	}
	
	public boolean removeAll(Collection<?> c)
	{
		synchronized (mutex)
		{
			return list.removeAll(c);
		}
	}
	
	public boolean retainAll(Collection<?> c)
	{
		synchronized (mutex)
		{
			return list.retainAll(c);
		}
	}
	
	public void clear()
	{
		synchronized (mutex)
		{
			list.clear();
		}
	}
	
	public E get(int index)
	{
		synchronized (mutex)
		{
			return list.get(index);
		}
	}
	
	public E set(int index, E element)
	{
		synchronized (mutex)
		{
			return list.set(index, element);
		}
	}
	
	public void add(int index, E element)
	{
		synchronized (mutex)
		{
			list.add(index, element);
		}
	}
	
	public E remove(int index)
	{
		synchronized (mutex)
		{
			return list.remove(index);
		}
	}
	
	public int indexOf(Object o)
	{
		synchronized (mutex)
		{
			return list.indexOf(o);
		}
	}
	
	public int lastIndexOf(Object o)
	{
		synchronized (mutex)
		{
			return list.lastIndexOf(o);
		}
	}
	
	public ListIterator<E> listIterator()
	{
		return list.listIterator();
	}
	
	public ListIterator<E> listIterator(int index)
	{
		return list.listIterator(index);
	}
	
	public List<E> subList(int fromIndex, int toIndex)
	{
		synchronized (mutex)
		{
			// The new wrapper's mutex is itself, so its calls and this list's calls do not exclude
			// each other.
			return new SynchronizedList<E>(list.subList(fromIndex, toIndex));
		}
	}
	
	@Override
	public boolean equals(Object o)
	{
		// The identity check is made without taking the lock.
		if (this == o)
			return true;
		synchronized (mutex)
		{
			// The backing list is compared with o, so the wrapper equals any list holding the same
			// elements in the same order.
			return list.equals(o);
		}
	}
	
	@Override
	public int hashCode()
	{
		synchronized (mutex)
		{
			return list.hashCode();
		}
	}
	
	@Override
	public String toString()
	{
		synchronized (mutex)
		{
			return list.toString();
		}
	}
}
