/*
 * Groups a label with a list of appointment log fields, and the list starts null.
 */
package com.pelmebex.badgermap.domain;

import java.util.List;

public class ApptLogFieldContainer {

    String label = "";
    public List<BadgerAppointmentLogField> fields = null;
}
