/*
 * Holds package-private float fields for start and end values, a min/max range and raw min/max.
 */
package com.pelmebex.badgermap.domain;

public class BadgerNumericDataFields {
    float startvalue;
    float endvalue;
    float min;
    float max;
    float rawmin;
    float rawmax;
}
