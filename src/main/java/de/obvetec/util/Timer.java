package de.obvetec.util;

/**
 * Time source for measuring run times.
 */
public class Timer
{
    public static long currentMillis()
    {
        return System.currentTimeMillis();
    }

}
