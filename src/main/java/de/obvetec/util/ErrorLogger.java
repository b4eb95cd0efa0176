package de.obvetec.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging facade over java.util.logging. A message may be null.
 */
public class ErrorLogger
{
    private final Logger logger;

    private ErrorLogger(Logger logger)
    {
        this.logger = logger;
    }

    public static ErrorLogger getLogger(Class<?> aClass)
    {
        return new ErrorLogger(Logger.getLogger(aClass.getName()));
    }

    /**
     * Logs an error for a caller without its own logger.
     */
    public static void logError(String msg, Throwable t)
    {
        getLogger(ErrorLogger.class).error(msg, t);
    }

    /**
     * Names this logger as the source, not the facade.
     */
    private void log(Level level, String msg, Throwable t)
    {
        logger.logp(level, logger.getName(), null, msg, t);
    }

    public boolean isDebugEnabled()
    {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled()
    {
        return logger.isLoggable(Level.INFO);
    }

    public void debug(String msg)
    {
        log(Level.FINE, msg, null);
    }

    public void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    public void warn(String msg)
    {
        log(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t)
    {
        log(Level.WARNING, msg, t);
    }

    public void error(String msg)
    {
        log(Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t)
    {
        log(Level.SEVERE, msg, t);
    }

    /**
     * java.util.logging has no level above SEVERE.
     */
    public void fatal(String msg)
    {
        log(Level.SEVERE, "FATAL: " + msg, null);
    }

}
