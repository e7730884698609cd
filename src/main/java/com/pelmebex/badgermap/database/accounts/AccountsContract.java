/*
 * Names the accounts table. COLUMN_NAME maps to the last_name column that Cursors searches with
 * LIKE, and COLUMN_ID maps to id, separate from _id.
 */
package com.pelmebex.badgermap.database.accounts;

import android.provider.BaseColumns;

public class AccountsContract {
    public static final class AccountEntry implements BaseColumns {
        public static final String TABLE_NAME = "accounts";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "last_name";
        public static final String COLUMN_TIMESTAMP = "timestamp";

    }
}
