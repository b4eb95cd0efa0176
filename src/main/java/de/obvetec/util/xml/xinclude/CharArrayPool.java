package de.obvetec.util.xml.xinclude;

/**
 * Pool of char buffers.
 */
interface CharArrayPool extends Pool<char[]>
{
}
