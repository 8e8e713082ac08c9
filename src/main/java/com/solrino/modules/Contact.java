/*
 * Serializable holder pairing a contact's name with a number string.
 */
package com.solrino.modules;

import java.io.Serializable;

public class Contact implements Serializable {
    public String  number, name;

}
