package com.solrino.modules;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class Country implements Serializable {

    private static final String DEFAULT_CODE = "ug";

    /**
     * ISO 3166-1 alpha-2 code, lower case.
     */
    public String code;

    public Country() {
    }

    /**
     * The country's ISO code; the default country's code when none is set.
     */
    public String getCode() {
        return code != null && !code.isEmpty() ? code : DEFAULT_CODE;
    }

    /**
     * The country with the given ISO 3166-1 alpha-2 code. An unknown code gives the default
     * country.
     */
    public static Country getCountryByISO(String iso) {
        Country country = new Country();
        if (iso != null && Arrays.asList(Locale.getISOCountries()).contains(iso.toUpperCase(Locale.US))) {
            country.code = iso.toLowerCase(Locale.US);
        }
        return country;
    }
}
