/*
 * Names the company table. COMPANY_ID maps to column id, kept apart from the BaseColumns _id key
 * that Cursors uses to read row 1.
 */
package com.pelmebex.badgermap.database.profile;

import android.provider.BaseColumns;

public class CompanyContract {
    public static final class CompanyEntry  implements BaseColumns {
        public static final String TABLE_NAME   = "company";
        public static final String SHORT_NAME  = "short_name";
        public static final String NAME = "name";
        public static final String COMPANY_ID = "id";
    }
}
