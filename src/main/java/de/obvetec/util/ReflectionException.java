package de.obvetec.util;

import java.lang.reflect.Member;

/**
 * A failed reflection call. The cause is the exception the call gave; the message names the
 * member and the target, where they are known.
 */
public class ReflectionException extends Exception
{

    public ReflectionException(Throwable cause)
    {
        super(cause);
    }

    public ReflectionException(Throwable cause, Member member)
    {
        super(member + ": " + cause, cause);
    }

    public ReflectionException(Throwable cause, Member member, Object target)
    {
        super(member + " on " + target + ": " + cause, cause);
    }
}
