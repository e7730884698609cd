/*
 * A label and value pair whose fields start as empty strings rather than null.
 */
package com.pelmebex.badgermap.domain;

public class DropdownOption {
    public String label = "";
    public String value = "";

    public DropdownOption() {
        label = "";
        value = "";
    }
}
