/*
 * Serializable record of one currency entry: entity, currency name, codes, minor unit, withdrawal
 * date.
 */
package com.solrino.modules;

import java.io.Serializable;

public class CurrencyData implements Serializable {

    public String Entity;
    public String Currency;
    public String AlphabeticCode;
    public String MinorUnit;
    public double NumericCode;
    public String WithdrawalDate;


}
