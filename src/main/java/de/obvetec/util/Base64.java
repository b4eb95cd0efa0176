package de.obvetec.util;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Base64 encoding (RFC 4648, with padding and without line breaks).
 */
public class Base64
{

    public static String encodeBytes(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Encodes the bytes written to it. The last group and its padding are written on close, which
     * also closes the wrapped stream.
     */
    public static class OutputStream extends FilterOutputStream
    {
        public OutputStream(java.io.OutputStream out)
        {
            super(java.util.Base64.getEncoder().wrap(out));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
        }
    }
}
