/*
 * Checks the Codecs digest and hex helpers. MD5 of text, of bytes and of streams must all agree, a
 * length-limited stream digests only its first bytes, and a stream that fails midway must not
 * disturb the next digest.
 */
package de.obvetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class CodecsTest
{

    @Test
    public void digestsBytesTextAndStreams() throws Exception
    {
        String md5 = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(md5, Codecs.toHexString(Codecs.calculateMD5("abc")));
        assertEquals(md5, Codecs.toHexString(Codecs.calculateMD5("abc".getBytes("UTF-8"))));
        assertEquals(md5, Codecs.toHexString(Codecs.calculateMD5(new ByteArrayInputStream("abc".getBytes("UTF-8")))));
        // With the limit 3, only "abc" of "abcdef" is digested, so the same hex comes out as
        // above.
        assertEquals(md5, Codecs.toHexString(Codecs.calculateMD5(new ByteArrayInputStream("abcdef".getBytes("UTF-8")), 3)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Codecs.toHexString(Codecs.calculateSHA1("abc")));
        // Each byte becomes two lowercase hex digits: 0 gives 00, -1 gives ff and 10 gives 0a.
        assertEquals("00ff0a", Codecs.toHexString(new byte[] { 0, -1, 10 }));
    }

    @Test
    public void aFailedStreamLeavesNothingForTheNextDigest() throws Exception
    {
        // The sequence yields "abc" and then a stream whose read throws, so the digest fails after
        // some bytes were already consumed.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes("UTF-8")), new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("broken");
            }
        });
        try
        {
            Codecs.calculateMD5(failing);
            fail();
        }
        catch (IOException expected)
        {
        }
        // The same expected hex as before shows that bytes read before the failure do not carry
        // into a later call.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Codecs.toHexString(Codecs.calculateMD5("abc")));
    }
}
