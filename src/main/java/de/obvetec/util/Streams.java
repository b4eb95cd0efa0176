package de.obvetec.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. Only the *AndClose methods close the streams they are given.
 */
public class Streams
{
    private static final int BUFFER_SIZE = 8192;

    /**
     * Closes quietly: null is ignored and an IOException only logged.
     */
    public static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                ErrorLogger.getLogger(Streams.class).debug(e.getMessage());
            }
        }
    }

    /**
     * Copies until the end of the input.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Copies until the end of the input, then closes both streams, also on failure.
     */
    public static void copyAndClose(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            copy(in, out);
        }
        finally
        {
            try
            {
                in.close();
            }
            finally
            {
                out.close();
            }
        }
    }

    public static byte[] getAsByteArray(InputStream in) throws IOException
    {
        return getAsByteArray(in, Long.MAX_VALUE);
    }

    /**
     * Reads up to the end of the input, but not more than maxBytes.
     */
    public static byte[] getAsByteArray(InputStream in, long maxBytes) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        long remaining = maxBytes;
        int count;
        while ((remaining > 0) && (count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)
        {
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * Reads the input to its end, dropping the bytes, e.g. for a filtering stream, and closes it.
     */
    public static void readAndClose(InputStream in) throws IOException
    {
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (in.read(buffer) != -1)
            {
            }
        }
        finally
        {
            in.close();
        }
    }

}
