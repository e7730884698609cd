/*
 * Holds colorize settings: two strings that start empty, a numeric flag, and an integer min/max
 * range that starts at zero.
 */
package com.pelmebex.badgermap.domain;

public class BadgerColorizeEntity {
    public String colvString = "";
    public String colvValues = "";
    public Boolean isNumeric = false;
    public int min = 0;
    public int max = 0;
}
