/*
 * Holds five int counters named one through five, with no methods.
 */
package com.solrino.modules;

import java.io.Serializable;

public class ProductRates implements Serializable {

    public int one;
    public int two;
    public int three;
    public int four;
    public int five;

}
