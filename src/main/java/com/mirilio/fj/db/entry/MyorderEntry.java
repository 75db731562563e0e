/*
 * Plain string key-value pair with public fields and no accessors.
 */
package com.mirilio.fj.db.entry;

public class MyorderEntry{
    public String key;
    public String value;
}
