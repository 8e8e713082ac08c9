/*
 * Serializable record of one country: abbreviation, name, phone code, capital.
 */
package com.solrino.modules;

import java.io.Serializable;

public class CountryCode implements Serializable {

    public String abbr;
    public String name;
    public String phoneCode;
    public String capital;
}
