/*
 * Plain row with an id, several item strings, and a use-time and start-time String for each timed
 * item; it has no accessors.
 */
package com.mirilio.fj.db.entry;

public class GongYangEntry {
    public int gongyangId;
    public String cup;
    public String huaping;
    public String fruit;
    public String xiang;
    public String foxiang;
    public String huaping_useTime;
    public String fruit_useTime;
    public String xiang_useTime;
    public String huaping_startTime;
    public String fruit_startTime;
    public String xiang_startTime;
}
