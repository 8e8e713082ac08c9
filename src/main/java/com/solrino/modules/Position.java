package com.solrino.modules;

import java.io.Serializable;

/**
 * The Class defining a Position of a device or any location on the Map
 */
public class Position implements Serializable {
    public static String KeyTable = "position";
    /**
     * The latitude
     */
    public double latitude = 0;

    /**
     * The longitude
     */
    public double longitude = 0;

    /**
     * The name  of the area
     */
    public String AdminArea;

    /**
     * The address of the location
     */
    public String locationAddress;
    /**
     * The place id for google PLACE ID
     */
    public String place_id;

    /**
     * The name  of the country
     */
    public String CountryName;
    /**
     * The code of the country
     */
    public String CountryCode;

    /**
     * The name  of the postal code area of the location
     */
    public String PostalCode;
    /**
     * The code of the subAdminArea of the location
     */
    public String SubAdminArea;
    /**
     * The code of the subThoroughfare of the location
     */
    public String SubThoroughfare;

    public String key;
    public String label;
    public long lastUpdateTimeMillis;

    public double altitude;

    public float accuracy;

    public double bearing;
    public String Locality;

}
