/*
 * Pool that keeps nothing: it always reports empty and discards released elements.
 */
package de.obvetec.util.xml.xinclude;

/**
 * Dummy Pool
 */
abstract class AbstractNoPool<E> implements Pool<E>
{
	public AbstractNoPool()
	{
	}

	@Override
	public boolean isEmpty()
	{
		return true;
	}
	
	@Override
	public void release(E element)
	{
		
	}
}
