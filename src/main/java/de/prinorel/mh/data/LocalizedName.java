package de.prinorel.mh.data;

import java.util.Map;

/**
 * A name with German and English spelling.
 */
public class LocalizedName
{
    private final String name;
    private final String name_en;

    /**
     * A localized name with German and English spelling.
     *
     * @param name     the German localized name
     * @param name_en  the English spelling
     */
    public LocalizedName(String name, String name_en)
    {
        this.name = name;
        this.name_en = name_en;
    }

    /**
     * Load this class from an item map. If "name" is the item name, "name_en" will be
     * the English spelling.
     *
     * @param poiData  the item map which contains the localized name item
     * @param itemName the item name of the German name in the item map
     * @return the initialized instance
     */
    public static LocalizedName loadFromItemMap(Map poiData, String itemName)
    {
        // With itemName "city", this reads "city" and "city_en". An absent key gives null.
        return new LocalizedName((String)poiData.get(itemName),
                                 (String)poiData.get(itemName + "_en"));
    }

    /**
     * Return the German name.
     *
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the English name.
     *
     * @return the name.
     */
    public String getNameEn()
    {
        return name_en;
    }
}
