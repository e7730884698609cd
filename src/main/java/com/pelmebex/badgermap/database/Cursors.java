package com.pelmebex.badgermap.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelmebex.badgermap.database.accounts.AccountsContract.AccountEntry;
import com.pelmebex.badgermap.database.profile.BadgerDataFieldContract.BadgerDataFieldEntry;
import com.pelmebex.badgermap.database.profile.ValuesContract.ValuesEntry;

import java.util.ArrayList;

/**
 * Static helpers that each open a new helper and return an open cursor the caller must close.
 * Every call overwrites the shared static fields.
 */
public class Cursors {
    private static SQLiteDBHelper sqLiteDBHelper;
    private static SQLiteDatabase database;

    public static Cursor getProfiles(Context context) {
        sqLiteDBHelper = new SQLiteDBHelper(context);

        database = sqLiteDBHelper.getWritableDatabase();
        // Only the row whose _id is 1 is returned. Any other profile rows are ignored.
        return database.rawQuery("SELECT  * FROM profile WHERE _id = 1", null);
    }

    public static Cursor getCompanyProfiles(Context context) {
        sqLiteDBHelper = new SQLiteDBHelper(context);

        database = sqLiteDBHelper.getWritableDatabase();
        // Like getProfiles, this reads only the company row with _id 1.
        return database.rawQuery("SELECT  * FROM company WHERE _id = 1", null);
    }

    //get all badger data fields ordered by position
    public static Cursor getBadgerDataFields(Context context) {
        sqLiteDBHelper = new SQLiteDBHelper(context);

        database = sqLiteDBHelper.getWritableDatabase();
        // POSITION is an INTEGER column in this table, so fields sort numerically, with 2 before
        // 10.
        return database.query(BadgerDataFieldEntry.TABLE_NAME,  //Table to Query
                null, //columns to return
                null,   //columns for the where clause
                null,   //values for the where clause
                null,   //Columns you want to group by
                null,   //filter by group
                BadgerDataFieldEntry.POSITION + " ASC");    //orderby
    }

    //get all stored data field values
    public static Cursor getAllBadgerValues(Context context) {
        sqLiteDBHelper = new SQLiteDBHelper(context);

        database = sqLiteDBHelper.getWritableDatabase();
        return database.query(ValuesEntry.TABLE_NAME,  //Table to Query
                null,   //columns to return
                null,   //columns for the where clause
                null,   //values for the where clause
                null,   //Columns you want to group by
                null,   //filter by group
                null);  //orderBy
    }

    //get user profile Map Region
    public static Cursor getMapStartUserProfile(Context context) {
        sqLiteDBHelper = new SQLiteDBHelper(context);

        database = sqLiteDBHelper.getWritableDatabase();
        // There is no WHERE clause, so this returns map_start from every profile row, unlike
        // getProfiles.
        return database.rawQuery("select  map_start from profile", null);
    }

    //Get the non-blank values stored for the given position and label.
    public static Cursor getBadgerValues(Context context, int position, String label) {
        sqLiteDBHelper = new SQLiteDBHelper(context);
        database = sqLiteDBHelper.getWritableDatabase();

        // position is an int, so concatenating it cannot inject quotes; the label is bound as a
        // parameter. Only values equal to a single space are excluded, so empty strings still
        // match.
        String SelectQueryForValues = "select * from " + ValuesEntry.TABLE_NAME  +
                                      " where " + ValuesEntry.POSITION + " = " + position +
                                      " and " + ValuesEntry.LABEL +" = ? " +
                                      "and " + ValuesEntry.VALUE + " <> \" \"";


        Log.i("@query", "SelectQueryForValues: " + SelectQueryForValues);

        // String.valueOf turns a null label into the text "null", which then matches only labels
        // spelled that way.
        return database.rawQuery(SelectQueryForValues, new String[]{String.valueOf(label)});
    }


    //Get the values of the given position whose trueFalse flag is 0
    public static ArrayList<String> getBadgerValues0or1(Context context, int position) {
        ArrayList<String> allBadgerValuesList = new ArrayList<>();

        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        database = sqLiteDBHelper.getWritableDatabase();
        // Both columns have TEXT affinity, so SQLite compares the numbers as text. Position 3
        // matches "3" but not "03", and 0 matches only "0".
        String selectQuery = "SELECT * from " + ValuesEntry.TABLE_NAME +
                                " where " + ValuesEntry.POSITION + "=" + position +
                                " and " + ValuesEntry.TRUE_FALSE + " = 0";


        Cursor cursor = database.rawQuery(selectQuery, null);
        // An empty result skips the loop and yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                allBadgerValuesList.add(cursor.getString(cursor.getColumnIndex(ValuesEntry.VALUE)));
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, but the database handle stays open in the static field.
        cursor.close();

        return  allBadgerValuesList;
    }


    /**
     * Instance method, unlike the others. It returns null when nothing matches; otherwise the
     * cursor is already on the first row and the caller must close it.
     */
    public Cursor getRecentContactByKeyword(Context context,String keyword) {
        Log.i("@Recent", "Recent: Inside getRecentContactByKeyword");
        sqLiteDBHelper = new SQLiteDBHelper(context);
        database = sqLiteDBHelper.getWritableDatabase();
        String selectQuery = " SELECT * FROM " + AccountEntry.TABLE_NAME + " WHERE " + AccountEntry.COLUMN_NAME + "  LIKE  ? ";

        // Wrapping the keyword in % gives a substring match. A % or _ inside the keyword acts as a
        // wildcard, and a null keyword searches for "%null%".
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"%" + keyword + "%"});
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        Log.i("@Recent", "cursor: " + cursor);

        return cursor;
    }

}
