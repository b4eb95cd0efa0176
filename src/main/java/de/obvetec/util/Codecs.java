package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Codecs
{
    public static final String DIGEST_MD5 = "MD5";

    public static final String DIGEST_SHA1 = "SHA1";

    private static final ErrorLogger logger = ErrorLogger.getLogger(Codecs.class);

    /**
     * A missing MD5 fails class initialisation. A missing SHA1 only leaves sha1 null, which
     * calculateSHA1 checks on every call.
     */
    private static final MessageDigest md5 = createDigest(DIGEST_MD5, true);

    private static final MessageDigest sha1 = createDigest(DIGEST_SHA1, false);

    private static MessageDigest createDigest(String algorithm, boolean throwExc)
    {
        MessageDigest instance = null;
        try
        {
            instance = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error(buildMsg(algorithm), e);
            if (throwExc)
            {
                throw new RuntimeException(buildMsg(algorithm), e);
            }
        }
        return instance;
    }

    private static String buildMsg(String algorithm)
    {
        return "could not load " + algorithm + " digester";
    }

    /**
     * Calculates the MD5 for the given bytes
     * 
     * @param data
     *                 this data to calculate the MD5 for
     * @return the MD5 digest
     */
    public static byte[] calculateMD5(byte[] data)
    {
        // The MessageDigest instance is shared and not thread-safe, so every use locks on it.
        // digest() also resets it for the next caller.
        synchronized (md5)
        {
            return md5.digest(data);
        }
    }

    public static byte[] calculateMD5(String text)
    {
        return calculateMD5(getBytesUTF8(text));
    }

    /**
     * Calculates the MD5 for the given stream.
     * 
     * This method is very fast for performance reasons It does not try to
     * reset the inStream.
     * 
     * @param dataStream
     *                the Stream to calculate the digest for
     * @return the digest for the given stream
     * @throws IOException
     *                 if the stream can not be read
     */
    public static byte[] calculateMD5(InputStream dataStream) throws IOException
    {
        // The lock is held while the whole stream is read, so a slow stream blocks all other MD5
        // calls.
        synchronized (md5)
        {
            return calculateDigest(md5, dataStream);
        }
    }

    public static byte[] calculateMD5(InputStream dataStream, long maxBytes) throws IOException
    {
        synchronized (md5)
        {
            // The stream content is first read into a byte array, then hashed in one step.
            return md5.digest(Streams.getAsByteArray(dataStream, maxBytes));
        }
    }

    public static byte[] calculateSHA1(byte[] data)
    {
        if (sha1 == null)
        {
            throw new RuntimeException(buildMsg(DIGEST_SHA1));
        }
        synchronized (sha1)
        {
            return sha1.digest(data);
        }
    }

    /**
     * Calculates the SHA1 for the UTF-8 bytes of the given text
     * 
     * @param text
     *                 this text to calculate the SHA1 for
     * @return the SHA1 digest
     */
    public static byte[] calculateSHA1(String text)
    {
        return calculateSHA1(getBytesUTF8(text));
    }

    /**
     * Takes no lock. A caller passing a shared digest must synchronize on it, as the MD5 methods
     * do.
     */
    public static byte[] calculateDigest(MessageDigest digest, InputStream inStream) throws IOException
    {
        DigestInputStream digestInputStream = new DigestInputStream(inStream, digest);
        try
        {
            Streams.readAndClose(digestInputStream);
        }
        catch (IOException e)
        {
            // The part read so far must not stay in the digest for its next use.
            digest.reset();
            throw e;
        }
        return digest.digest();
    }

    private static byte[] getBytesUTF8(String text)
    {
        try
        {
            // Null text gives null bytes rather than an exception.
            return (text == null) ? null : text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String toHexString(byte[] bytes)
    {
        // Each byte becomes exactly two hex characters. Masking with 0xFF stops sign extension, so
        // byte -1 becomes "ff" rather than "ffffffff". 0x0A gives "a", which is padded to "0a".
        StringBuilder sb = new StringBuilder(bytes.length << 1);
        for (byte b : bytes)
        {
            String hexString = Integer.toHexString(b & 0xFF);
            if (hexString.length() == 1)
            {
                sb.append("0");
            }
            sb.append(hexString);
        }
        return sb.toString();
    }

}
