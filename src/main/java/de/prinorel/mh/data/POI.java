/*
 * Models a point of interest whose coordinates are stored as integer microdegrees, and the area
 * types it belongs to. Each POI keeps only the ids of its city and district. On first access it
 * loads the matching City or DistrictName through the application's POI database and caches it in
 * a field. The name types form a chain: a district name lazily loads its federal state name, which
 * lazily loads its country name. The FullAreaData subclasses carry per-area statistics filled in
 * by POIDatabase, and the two comparators order areas and POIs by name.
 */
package de.prinorel.mh.data;

import com.google.android.maps.GeoPoint;

import de.prinorel.mh.MHApplicationInfo;
import de.obvetec.geo.GlobalPosition;
import de.obvetec.util.Strings;

import java.io.Serializable;
import java.util.Comparator;

public class POI implements Serializable
{
    /**
     * Keys for POI fields and their English variants. No code in this class reads them.
     */
    public static final String ITEM_ID                   = "poi_id";
    public static final String ITEM_POSITION             = "position";
    public static final String ITEM_LABEL                = "label";
    public static final String ITEM_LABEL_EN             = "label_en";
    public static final String ITEM_WEB                  = "web";
    public static final String ITEM_WEB_EN               = "web_en";
    public static final String ITEM_CITY                 = "city";
    public static final String ITEM_CITY_EN              = "city_en";
    public static final String ITEM_DISTRICT             = "district";
    public static final String ITEM_DISTRICT_EN          = "district_en";
    public static final String ITEM_FEDERAL_STATE        = "federal_state";
    public static final String ITEM_FEDERAL_STATE_EN     = "federal_state_en";
    public static final String ITEM_COUNTRY              = "country";
    public static final String ITEM_COUNTRY_EN           = "country_en";
    public static final String ITEM_CATEGORY             = "category";
    public static final String ITEM_CATEGORY_EN          = "category_en";

    /**
     * Latitude and longitude are in degrees times 1,000,000, the unit GeoPoint takes directly.
     */
    private final int id;
    private String  label;
    private String  web;
    private int     posLat;
    private int     posLng;
    /**
     * Only the id is given to the constructor. The City object stays null until getCity loads it.
     */
    private int     cityId;
    private City    city;
    private int     districtId;
    private DistrictName district;
    private int     categoryId;
    /**
     * The position is transient, so it is null after deserialization and getPosition rebuilds it
     * from posLat and posLng.
     */
    private transient GlobalPosition position;

    public POI(int id, String label, int categoryId,
               int posLat, int posLng, int cityId, int districtId, String web)
    {
        this.id          = id;
        this.label       = label;
        this.categoryId  = categoryId;
        this.cityId      = cityId;
        this.districtId  = districtId;
        this.web         = web;
        this.posLat      = posLat;
        this.posLng      = posLng;
    }

    public int getId()
    {
        return this.id;
    }

    public String getLabel()
    {
        return this.label;
    }

    public City getCity()
    {
        // The first call queries the POI database held by MHApplicationInfo, so that database must
        // be open then. Later calls return the cached object without a query.
        if (this.city == null)
        {
            city = MHApplicationInfo.getPOIDatabase().selectCity(this.cityId);
        }
        return this.city;
    }

    public String getWeb()
    {
        // The stored value may be a placeholder code, which getDefaultUrl turns into a per-POI
        // overview address.
        return getDefaultUrl(this.web, this.id);
    }

    // "d" and "d_en" are placeholders for the default German and English overview pages
    public static String getDefaultUrl(String web, int id)
    {
        // For example, web "d" with id 42 gives the German overview address ending in poi=42. Any
        // other value, null included, is returned unchanged.
        if ("d".equals(web))
        {
            web = "http://www.site-de.example/objektuebersicht.php?poi=" + id;
        }
        else if ("d_en".equals(web))
        {
            web = "http://site-en.example/objectoverview.php?poi=" + id;
        }
        return web;
    }

    public GeoPoint getPoint()
    {
        // A new GeoPoint is built on each call from the raw microdegree values.
        return new GeoPoint(this.posLat, this.posLng);
    }

    public String getDistrictName()
    {
        // Goes through getDistrict, so reading the name can trigger the same lazy database lookup.
        return getDistrict().getName();
    }
    
    public DistrictName getDistrict()
    {
        if (this.district == null)
        {
            this.district = MHApplicationInfo.getPOIDatabase().selectDistrictName(this.districtId);
        }
        return this.district;
    }

    public GlobalPosition getPosition()
    {
        if (this.position == null)
        {
            // The cast to double keeps the fraction. For example, posLat 52520000 becomes 52.52,
            // whereas integer division would give 52.
            this.position = new GlobalPosition(((double) this.posLat)/1000000, ((double) this.posLng)/1000000);
        }
        return this.position;
    }

    /**
     * Orders areas by name only, using Strings.compare on the two names.
     */
    public static class AreaNameComparator implements Comparator<NamedArea>
    {
        public int compare(NamedArea name1, NamedArea name2)
        {
            return Strings.compare(name1.getName(), name2.getName());
        }
    }

    public static class POINameComparator implements Comparator<POI>
    {
        public int compare(POI poi1, POI poi2)
        {
            return Strings.compare(poi1.getLabel(), poi2.getLabel());
        }
    }

    /**
     * The comparators hold no state, so one shared instance of each is enough.
     */
    public static final AreaNameComparator AREA_NAME_COMPARATOR = new AreaNameComparator();
    public static final POINameComparator    POI_NAME_COMPARATOR = new POINameComparator();

    /**
     * Serializable so that a City already cached in a POI is serialized with it. The id is stored
     * but has no getter here.
     */
    public static class City implements Serializable
    {
        private int    id;
        private String name;

        City(int id, String name)
        {
            this.id   = id;
            this.name = name;
        }

        public String getName()
        {
            return this.name;
        }
    }

    public static class District extends FullAreaData
    {
        /**
         * The federal state id is kept in the inherited parent id, and getFederalStateId reads it
         * back from there.
         */
        District(int id, String name, int federalStateId)
        {
            super(id, name);
            setParentId(federalStateId);
        }

        public int getFederalStateId()
        {
            return getParentId();
        }
    }

    public static class FederalState extends FullAreaData
    {
        /**
         * For a federal state, the inherited parent id holds the country id.
         */
        FederalState(int id, String name, int countryId)
        {
            super(id, name);
            setParentId(countryId);
        }
    }

    public static class Country extends FullAreaData
    {
        /**
         * A country sets no parent, so its parentId keeps the default 0.
         */
        Country(int id, String name)
        {
            super(id, name);
        }
    }

    /**
     * Adds id, parent id, POI count and average position to a name. Count and averages stay 0
     * until the setters run, which POIDatabase.loadAreaData does from each row.
     */
    public static class FullAreaData extends NamedArea
    {
        private final int id;
        private int       parentId;
        private int       poiCount;
        private int       averageLat;
        private int       averageLng;

        FullAreaData(int id, String name)
        {
            super(name);
            this.id = id;
        }

        public void setParentId(int parent)
        {
            this.parentId = parent;
        }

        public void setPoiCount(int poiCount)
        {
            this.poiCount = poiCount;
        }

        public void setAverageLat(int averageAreaPointLat)
        {
            this.averageLat = averageAreaPointLat;
        }

        public void setAverageLng(int averageAreaPointLng)
        {
            this.averageLng = averageAreaPointLng;
        }

        public int getId()
        {
            return this.id;
        }

        public int getParentId()
        {
            return this.parentId;
        }

        public int getPoiCount()
        {
            return this.poiCount;
        }

        /**
         * The average point is in microdegrees, like a POI position.
         */
        public GeoPoint getAveragePoint()
        {
            return new GeoPoint(this.averageLat, this.averageLng);
        }
    }

    public static class NamedArea implements Serializable
    {
        private String name;

        public NamedArea(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    public static class CountryName extends NamedArea
    {
        CountryName(String name)
        {
            super(name);
        }
    }

    public static class FederalStateName extends NamedArea
    {
        private int countryId;
        /**
         * Not transient, so a loaded country name is serialized with this object and not fetched
         * again.
         */
        private CountryName country;

        FederalStateName(String name, int countryId)
        {
            super(name);
            this.countryId = countryId;
        }

        public int getCountryId()
        {
            return this.countryId;
        }

        public CountryName getCountry()
        {
            if (this.country == null)
            {
                this.country = MHApplicationInfo.getPOIDatabase().selectCountryName(this.countryId);
            }
            return this.country;
        }
    }

    public static class DistrictName extends NamedArea implements Serializable
    {
        private int federalStateId;
        /**
         * Transient, so after deserialization it is null and getFederalState queries the database
         * again.
         */
        private transient FederalStateName federalState;

        DistrictName(String name, int federalStateId)
        {
            super(name);
            this.federalStateId = federalStateId;
        }

        public int getFederalStateId()
        {
            return this.federalStateId;
        }

        public FederalStateName getFederalState()
        {
            if (this.federalState == null)
            {
                this.federalState = MHApplicationInfo.getPOIDatabase().selectFederalStateName(this.federalStateId);
            }
            return this.federalState;
        }
    }
}
