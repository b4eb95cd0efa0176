package de.obvetec.util;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A view on the properties below a prefix: the key "key" means "prefix.key". The view reads the
 * given Properties on each call, so it sees each reload of them.
 */
public class PropertiesGroup
{

    private final Properties properties;

    private final String prefix;

    public PropertiesGroup(Properties properties, String prefix)
    {
        this.properties = properties;
        this.prefix = prefix + ".";
    }

    public String get(String key)
    {
        return properties.getProperty(prefix + key);
    }

    public String get(String key, String defaultValue)
    {
        return properties.getProperty(prefix + key, defaultValue);
    }

    public PropertiesGroup getPropertiesGroup(String subPrefix)
    {
        return new PropertiesGroup(properties, prefix + subPrefix);
    }

    public boolean isEmpty()
    {
        return getEntries().isEmpty();
    }

    /**
     * The entries below the prefix, with keys relative to it, in the order the Properties keep
     * them (file order for a PropertiesFile).
     */
    public Set<Map.Entry<String, String>> getEntries()
    {
        Set<Map.Entry<String, String>> entries = new LinkedHashSet<Map.Entry<String, String>>();
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
            String key = (String) entry.getKey();
            if (key.startsWith(prefix))
            {
                entries.add(new AbstractMap.SimpleImmutableEntry<String, String>(
                        key.substring(prefix.length()), (String) entry.getValue()));
            }
        }
        return entries;
    }
}
