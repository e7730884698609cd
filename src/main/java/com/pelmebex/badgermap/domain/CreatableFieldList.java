/*
 * Empty type with no fields or methods of its own.
 */
package com.pelmebex.badgermap.domain;

public class CreatableFieldList {

}
