/*
 * Names the dataFieldValues table. SQLiteDBHelper declares each of these columns as required text,
 * and Cursors picks rows by position, label, trueFalse and value.
 */
package com.pelmebex.badgermap.database.profile;

import android.provider.BaseColumns;

public class ValuesContract {
    public static final class  ValuesEntry implements BaseColumns {
        public static final String TABLE_NAME = "dataFieldValues";
        public static final String VALUE = "value";
        public static final String TEXT = "text";
        public static final String TRUE_FALSE = "trueFalse";
        public static final String POSITION = "position";
        public static final String LABEL = "label";
        public static final String TYPE = "type";
    }
}
