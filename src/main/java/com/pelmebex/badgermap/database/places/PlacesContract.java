/*
 * Names the placesList table and its columns for SQLiteDBHelper. The redeclared _ID holds the same
 * "_id" text as BaseColumns._ID and hides it inside PlacesEntry.
 */
package com.pelmebex.badgermap.database.places;

import android.provider.BaseColumns;

public class PlacesContract {

    /**
     * PLACE_ID is "id", distinct from _ID "_id".
     */
    public static final class PlacesEntry implements BaseColumns {

        public static final String TABLE_NAME = "placesList";
        public static final String PLACE_ID = "id";
        public static final String _ID =  "_id";
        public static final String COLUMN_NAME = "place";
        public static final String COLUMN_TRUE_FALSE = "trueFalse";
    }
}
