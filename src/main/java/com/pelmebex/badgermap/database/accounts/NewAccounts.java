/*
 * Names the New_accounts_Entry table, whose date and customer_id columns SQLiteDBHelper creates as
 * required text with no _id key.
 */
package com.pelmebex.badgermap.database.accounts;

import android.provider.BaseColumns;

public class NewAccounts {

    public static final class NewAccountsEntry implements BaseColumns {
        public static final String TABLE_NAME = "New_accounts_Entry";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_CUSTOMER_ID = "customer_id";

    }
}
