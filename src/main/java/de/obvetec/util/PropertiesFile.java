package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The properties of a class path resource, kept in file order. When the resource's file changes,
 * they are loaded again into the same Properties, so groups taken from them see the new values.
 * A missing resource gives no properties.
 */
public class PropertiesFile
{

    private static final ErrorLogger logger = ErrorLogger.getLogger(PropertiesFile.class);

    private final String resource;

    private final ResourceLoader loader;

    private final OrderedProperties properties = new OrderedProperties();

    public PropertiesFile(String resource, ResourceLoader loader)
    {
        this.resource = resource;
        this.loader = loader;
        loader.addCallback(resource, new ResourceLoader.ResourceCallback()
        {
            public void resourceChanged(String resource)
            {
                load();
            }
        });
        load();
    }

    /**
     * Keeps the old properties when the resource cannot be read.
     */
    private void load()
    {
        OrderedProperties loaded = new OrderedProperties();
        URL url = loader.getResource(resource);
        if (url != null)
        {
            InputStream in = null;
            try
            {
                in = url.openStream();
                loaded.load(in);
            }
            catch (IOException e)
            {
                logger.error("cannot read " + resource, e);
                return;
            }
            finally
            {
                Streams.close(in);
            }
        }
        else
        {
            logger.warn("resource " + resource + " not found");
        }
        synchronized (properties)
        {
            properties.clear();
            for (Map.Entry<Object, Object> entry : loaded.entrySet())
            {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        reload();
    }

    /**
     * Called after each load of the file, the first one included.
     */
    protected void reload()
    {
    }

    public PropertiesGroup getPropertiesGroup(String prefix)
    {
        return new PropertiesGroup(properties, prefix);
    }

    public List<String> getKeyList() throws IOException
    {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
            keys.add((String) entry.getKey());
        }
        return keys;
    }

    /**
     * Properties whose entrySet keeps the order in which the keys were put.
     */
    private static class OrderedProperties extends Properties
    {

        private final Map<Object, Object> ordered = new LinkedHashMap<Object, Object>();

        @Override
        public synchronized Object put(Object key, Object value)
        {
            ordered.put(key, value);
            return super.put(key, value);
        }

        @Override
        public synchronized void clear()
        {
            ordered.clear();
            super.clear();
        }

        /**
         * A copy, so it may be iterated while the file reloads.
         */
        @Override
        public synchronized Set<Map.Entry<Object, Object>> entrySet()
        {
            return new LinkedHashMap<Object, Object>(ordered).entrySet();
        }
    }

    /**
     * Loads resources by their absolute class path name.
     */
    public static class UtilsPropertiesLoader extends ResourceLoader
    {

        public static final UtilsPropertiesLoader INSTANCE = new UtilsPropertiesLoader();

        private UtilsPropertiesLoader()
        {
            super(PropertiesFile.class);
        }
    }
}
