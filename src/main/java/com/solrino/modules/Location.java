/*
 * Plain serializable value holding a place's name, description, place_id and coordinates, with a
 * getter for each.
 */
package com.solrino.modules;

import java.io.Serializable;

public class Location implements Serializable {
    public String placeName;
    public String placeDescription;
    public String place_id;

    public double latitude;
    public double longtude;

    /**
     * Leaves the strings null and both coordinates at 0.0.
     */
    public Location() {
    }

    /**
     * Each argument is stored in the field of the same name, in order.
     */
    public Location(String placeName, String placeDescription, String place_id, double latitude, double longtude) {
        this.placeName = placeName;
        this.placeDescription = placeDescription;
        this.place_id = place_id;
        this.latitude = latitude;
        this.longtude = longtude;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPlaceDescription() {
        return placeDescription;
    }

    public String getPlace_id() {
        return place_id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongtude() {
        return longtude;
    }
}
