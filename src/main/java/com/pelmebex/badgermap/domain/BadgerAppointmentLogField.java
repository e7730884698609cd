/*
 * A plain holder for one appointment log field. Its value is typed as Object and starts as an
 * empty string, so a value of any type can be stored there.
 */
package com.pelmebex.badgermap.domain;

import java.util.List;

public class BadgerAppointmentLogField {
    public String name;
    public String label;
    public int position;
    public String type;
    public Object value = "";
    public boolean isreadonly;
    public boolean isrequired;
    public boolean hasfetchxml;
    public List<DropdownOption> options;

}
