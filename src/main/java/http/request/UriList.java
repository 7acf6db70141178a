/*
 * A List of URIs backed by an ArrayList for order and index access and by a HashSet for contains
 * checks; each mutator updates both.
 */
package http.request;

import java.net.URI;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;

public final class UriList extends AbstractList<Object>
{
	private final HashSet	uriSet	= new HashSet();
	private final ArrayList	uriList	= new ArrayList();

	public final void addUri(URI uri)
	{
		uriSet.add(uri);
		uriList.add(uri);
	}

	@Override
	public final void add(int index, Object element)
	{
		uriList.add(index, (URI) element);
		uriSet.add(element);
	}

	public final boolean containsUri(URI uri)
	{
		return uriSet.contains(uri);
	}

	@Override
	public final boolean contains(Object o)
	{
		return uriSet.contains(o);
	}

	@Override
	public final Object get(int index)
	{
		return (URI) uriList.get(index);
	}

	@Override
	public final Object remove(final int index)
	{
		// Removing one copy of a duplicated URI takes it out of the set too, and the size check
		// then refills the set from the list. Example: list [a, a] and set {a}; removing index 0
		// leaves list [a] and set {}, sizes 1 and 0, so a is added back.
		final URI uri = (URI) uriList.remove(index);
		uriSet.remove(uri);
		if (uriList.size() != uriSet.size())
		{
			uriSet.addAll(uriList);
		}
		return uri;
	}

	@Override
	public final Object set(int index, Object element)
	{
		URI uri = (URI) uriList.set(index, (URI) element);
		uriSet.remove(uri);
		uriSet.add(element);
		if (uriList.size() != uriSet.size())
		{
			uriSet.addAll(uriList);
		}
		return uri;
	}

	@Override
	public final int size()
	{
		return uriList.size();
	}
}
