/*
 * Char-array pool that hands out a fresh 2048-char array on each borrow and keeps nothing on
 * release.
 */
package de.obvetec.util.xml.xinclude;

/** 
 * No pooling.
 */
final class NoCharArrayPool extends AbstractNoPool<char[]> implements CharArrayPool
{
	private static final int ARRAY_LENGTH = 2048;
	
	public static final NoCharArrayPool INSTANCE = new NoCharArrayPool();
	
	private NoCharArrayPool() { }

	@Override
	public char[] borrow()
	{
		return new char[ARRAY_LENGTH];
	}
}
