/*
 * Names the badger_customer_note table, which SQLiteDBHelper creates with required customer_id and
 * last_saves_date text columns and no row key.
 */
package com.pelmebex.badgermap.database.profile;

import android.provider.BaseColumns;

public class NotesDate {
    public static final class NoteDateEntry implements BaseColumns {

        public static final String TABLE_NAME = "badger_customer_note";
        public static final String COLUMN_CUST_ID = "customer_id";
        public static final String COLUMN_DATE = "last_saves_date";

    }

}
