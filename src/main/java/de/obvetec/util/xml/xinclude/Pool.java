package de.obvetec.util.xml.xinclude;

/**
 * Pool of reusable elements.
 */
interface Pool<E>
{
	/**
	 * An element taken by borrow can be given back through release for later reuse.
	 */
	public E borrow();

	public void release(E e);

	public boolean isEmpty();
}
