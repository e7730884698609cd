package com.pelmebex.badgermap.domain;

import java.util.List;

/**
 * One profile data field (an element of the profile's "datafields"), also built by hand from the
 * badgerDataFields table. min, max, rawmin, rawmax and binary are kept as text, so JSON numbers
 * and booleans bind too; they stay null when the key is absent. value holds what the user typed
 * in the create or edit form.
 */
public class BadgerDataFields {
    public String name;
    public String label;
    public String type;
    public int position;
    public boolean has_data;
    public boolean filterable;
    public String min;
    public String max;
    public String rawmin;
    public String rawmax;
    public String binary;
    public List<Values> values = null;
    public String value;

    public BadgerDataFields() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isHas_data() {
        return has_data;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getRawmin() {
        return rawmin;
    }

    public void setRawmin(String rawmin) {
        this.rawmin = rawmin;
    }

    public String getRawmax() {
        return rawmax;
    }

    public void setRawmax(String rawmax) {
        this.rawmax = rawmax;
    }

    public String getBinary() {
        return binary;
    }

    public List<Values> getValues() {
        return values;
    }
}
