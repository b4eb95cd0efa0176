package de.obvetec.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Finds class path resources beside a class and watches those that have callbacks: when the file
 * of such a resource changes, its callbacks are called in the order they were added. Resources
 * inside a jar are not watched.
 */
public class ResourceLoader
{

    /**
     * Told when a watched resource has changed.
     */
    public interface ResourceCallback
    {
        void resourceChanged(String resource);
    }

    private static final ErrorLogger logger = ErrorLogger.getLogger(ResourceLoader.class);

    /** Milliseconds between two looks at the watched files. */
    private static final long CHECK_INTERVAL = 1000;

    private final Class<?> base;

    private final Map<String, Long> lastModified = new HashMap<String, Long>();

    private final Map<String, List<ResourceCallback>> callbacks = new HashMap<String, List<ResourceCallback>>();

    private java.util.Timer timer;

    /**
     * @param base the class that resources are looked up with, as by Class.getResource
     */
    protected ResourceLoader(Class<?> base)
    {
        this.base = base;
    }

    /**
     * @return the resource's URL, or null when it is missing
     */
    URL getResource(String resource)
    {
        return base.getResource(resource);
    }

    public synchronized void addCallback(String resource, ResourceCallback callback)
    {
        List<ResourceCallback> resourceCallbacks = callbacks.get(resource);
        if (resourceCallbacks == null)
        {
            resourceCallbacks = new ArrayList<ResourceCallback>();
            callbacks.put(resource, resourceCallbacks);
            lastModified.put(resource, getLastModified(resource));
        }
        resourceCallbacks.add(callback);
        if (timer == null)
        {
            timer = new java.util.Timer(getClass().getSimpleName(), true);
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    checkResources();
                }
            }, CHECK_INTERVAL, CHECK_INTERVAL);
        }
    }

    /**
     * 0 for a missing resource or one that is no file.
     */
    private long getLastModified(String resource)
    {
        URL url = getResource(resource);
        try
        {
            return (url != null && "file".equals(url.getProtocol())) ? new File(url.toURI()).lastModified() : 0;
        }
        catch (URISyntaxException e)
        {
            return 0;
        }
    }

    /**
     * Calls the callbacks of each changed resource, outside the lock so that they may add
     * callbacks themselves.
     */
    private void checkResources()
    {
        Map<String, List<ResourceCallback>> changed = new HashMap<String, List<ResourceCallback>>();
        synchronized (this)
        {
            for (Map.Entry<String, Long> entry : lastModified.entrySet())
            {
                long modified = getLastModified(entry.getKey());
                if (modified != entry.getValue())
                {
                    entry.setValue(modified);
                    changed.put(entry.getKey(), new ArrayList<ResourceCallback>(callbacks.get(entry.getKey())));
                }
            }
        }
        for (Map.Entry<String, List<ResourceCallback>> entry : changed.entrySet())
        {
            logger.info("resource " + entry.getKey() + " changed");
            for (ResourceCallback callback : entry.getValue())
            {
                try
                {
                    callback.resourceChanged(entry.getKey());
                }
                catch (RuntimeException e)
                {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }
}
