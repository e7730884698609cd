/*
 * Names the saveCheckIns table and its three columns, which SQLiteDBHelper creates as required
 * text with no _id key, even though the entry implements BaseColumns.
 */
package com.pelmebex.badgermap.database.CheckIn;

import android.provider.BaseColumns;

public class SaveCustomerCheckIns {
    public static final class CheckInsEntry implements BaseColumns {
        public static final String TABLE_NAME = "saveCheckIns";
        public static final String COLUMN_ID = "customer_id";
        public static final String COLUMN_LABEL = "label_name";
        public static final String COLUMN_DATA = "checkIn_data";
    }

}
