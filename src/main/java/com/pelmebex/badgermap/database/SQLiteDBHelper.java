/*
 * Owns the schema of badgermaps.db. The Android open helper calls onCreate the first time the file
 * is opened, which builds nine tables from the column names in the contract classes. It calls
 * onUpgrade when the stored version is below DATABASE_VERSION. An upgrade from version 1 drops and
 * rebuilds only the profile, company, data-field and value tables, then calls
 * CommonFunctions.getProfile with the stored context; accounts, places, notes, check-ins and
 * new-account rows are kept. Each Cursors query builds a new helper and calls getWritableDatabase,
 * and that call is what sets off these callbacks.
 */
package com.pelmebex.badgermap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmebex.badgermap.database.CheckIn.SaveCustomerCheckIns.CheckInsEntry;
import com.pelmebex.badgermap.database.accounts.AccountsContract.AccountEntry;
import com.pelmebex.badgermap.database.accounts.NewAccounts.NewAccountsEntry;
import com.pelmebex.badgermap.database.places.PlacesContract.PlacesEntry;
import com.pelmebex.badgermap.database.profile.BadgerDataFieldContract.BadgerDataFieldEntry;
import com.pelmebex.badgermap.database.profile.CompanyContract.CompanyEntry;
import com.pelmebex.badgermap.database.profile.NotesDate.NoteDateEntry;
import com.pelmebex.badgermap.database.profile.ProfileContract.ProfileEntry;
import com.pelmebex.badgermap.database.profile.ValuesContract.ValuesEntry;
import com.pelmebex.badgermap.utils.CommonFunctions;

public class SQLiteDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    // Database Name
    public static final String DATABASE_NAME = "badgermaps.db";

    /**
     * Kept so onUpgrade can pass it to CommonFunctions.getProfile; the schema callbacks themselves
     * get the database as an argument.
     */
    Context context;

    //Creates Badger Database
    public SQLiteDBHelper(Context context) {
        // A null factory gives the default cursors. The file is not opened or created here but on
        // the first getWritableDatabase or getReadableDatabase call, which is when onCreate or
        // onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs once, for a database file that does not yet exist, inside a transaction the open helper
     * starts. If any execSQL throws, the whole creation rolls back, no version is recorded, and
     * the next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table here references another, so the order of these nine calls does not matter.
        createProfileTable(db);
        createPlaceListTable(db);
        createRecentAccountTable(db);
        createProfileCompanyTable(db);
        createProfileBadgerDataFieldsTable(db);
        createProfileBadgerValuesTable(db);
        createBadgerCustomerNoteTable(db);
        createBadgerCustomerCheckInTable(db);
        createBadgerNewCustomerEntryTableEntry(db);
    }

    /**
     * Date and customer-id pairs, both required; there is no _id or other key, so the same pair
     * can be stored more than once.
     */
    private void createBadgerNewCustomerEntryTableEntry(SQLiteDatabase db) {
        final String SQL_CREATE_NEW_CUSTOMER_ENTRY_TABLE = " CREATE TABLE IF NOT EXISTS " + NewAccountsEntry.TABLE_NAME + "("
                + NewAccountsEntry.COLUMN_DATE + " TEXT NOT NULL, "
                + NewAccountsEntry.COLUMN_CUSTOMER_ID + " TEXT NOT NULL " + ");";

        db.execSQL(SQL_CREATE_NEW_CUSTOMER_ENTRY_TABLE);
    }

    /**
     * All three columns are required text and there is no key, so repeated check-in rows for one
     * customer and label are allowed.
     */
    private void createBadgerCustomerCheckInTable(SQLiteDatabase db) {
       final String SQL_CREATE_CUSTOMER_CHECKIN_TABLE = " CREATE TABLE IF NOT EXISTS " + CheckInsEntry.TABLE_NAME + "("
                                                        + CheckInsEntry.COLUMN_ID + " TEXT NOT NULL, "
                                                        + CheckInsEntry.COLUMN_LABEL + " TEXT NOT NULL, "
                                                        + CheckInsEntry.COLUMN_DATA + " TEXT NOT NULL " + ");";
        db.execSQL(SQL_CREATE_CUSTOMER_CHECKIN_TABLE);
    }

    /**
     * Every column is required text, including position and trueFalse. Cursors compares them with
     * integer literals such as position = 3 and trueFalse = 0, and those matches depend on SQLite
     * giving the number the column's TEXT affinity, so a row stored as '3' matches.
     */
    private void createProfileBadgerValuesTable(SQLiteDatabase db) {

        final String SQL_CREATE_BADGER_DATA_FIELD_VALUES_TABLE = " CREATE TABLE IF NOT EXISTS " + ValuesEntry.TABLE_NAME + " (" +
                ValuesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ValuesEntry.VALUE + " TEXT NOT NULL, " +
                ValuesEntry.TEXT + " TEXT NOT NULL, " +
                ValuesEntry.TRUE_FALSE + " TEXT NOT NULL,"+
                ValuesEntry.POSITION + " TEXT NOT NULL, " +
                ValuesEntry.LABEL + " TEXT NOT NULL, "+
                ValuesEntry.TYPE + " TEXT NOT NULL " +
                ");";

        db.execSQL(SQL_CREATE_BADGER_DATA_FIELD_VALUES_TABLE);
    }

    /**
     * Position is the only INTEGER column here, so the ORDER BY position ASC in Cursors sorts
     * numerically, putting 2 before 10; as text, '10' would come before '2'. Every other column is
     * required, so an insert that leaves any of them out fails.
     */
    private void createProfileBadgerDataFieldsTable(SQLiteDatabase db) {

        final String SQL_CREATE_BADGER_DATA_FIELD_TABLE = " CREATE TABLE IF NOT EXISTS " + BadgerDataFieldEntry.TABLE_NAME + " (" +
                BadgerDataFieldEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                BadgerDataFieldEntry.NAME + " TEXT NOT NULL, " +
                BadgerDataFieldEntry.TYPE + " TEXT NOT NULL," +
                BadgerDataFieldEntry.IS_USER_CAN_ADD_NEW_TEXT_VALUES + " TEXT NOT NULL, " +
                BadgerDataFieldEntry.HAS_DATA + " TEXT NOT NULL," +
                BadgerDataFieldEntry.FILTERABLE + " TEXT NOT NULL, " +
                BadgerDataFieldEntry.POSITION + " INTEGER NOT NULL, " +
                BadgerDataFieldEntry.LABEL + " TEXT NOT NULL," +
                BadgerDataFieldEntry.MAX + " TEXT NOT NULL," +
                BadgerDataFieldEntry.MIN + " TEXT NOT NULL," +
                BadgerDataFieldEntry.RAW_MAX + " TEXT NOT NULL," +
                BadgerDataFieldEntry.RAW_MIN + " TEXT NOT NULL," +
                BadgerDataFieldEntry.MODEL_CONTENT + " TEXT NOT NULL," +
                BadgerDataFieldEntry.BINARY + " TEXT NOT NULL " +
                ");";

        db.execSQL(SQL_CREATE_BADGER_DATA_FIELD_TABLE);
    }

    /**
     * Cursors reads back only the row with _id = 1. The id column holds the company's own
     * identifier, apart from the autoincrement _id.
     */
    private void createProfileCompanyTable(SQLiteDatabase db) {

        final String SQL_CREATE_COMPANY_TABLE = " CREATE TABLE IF NOT EXISTS " + CompanyEntry.TABLE_NAME + " (" +
                CompanyEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CompanyEntry.SHORT_NAME + " TEXT NOT NULL, " +
                CompanyEntry.NAME + " TEXT NOT NULL," +
                CompanyEntry.COMPANY_ID + " TEXT NOT NULL " +
                ");";

        db.execSQL(SQL_CREATE_COMPANY_TABLE);
    }

    /**
     * When an insert leaves out timestamp, SQLite fills it with CURRENT_TIMESTAMP, UTC text in
     * YYYY-MM-DD HH:MM:SS form. The name constant maps to column last_name, which the keyword
     * search matches with LIKE '%keyword%'.
     */
    private void createRecentAccountTable(SQLiteDatabase db) {

        final String SQL_CREATE_RECENT_ACCOUNTS_TABLE = "CREATE TABLE IF NOT EXISTS " + AccountEntry.TABLE_NAME + " (" +
                AccountEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                AccountEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                AccountEntry.COLUMN_ID + " TEXT NOT NULL," +
                AccountEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ");";

        db.execSQL(SQL_CREATE_RECENT_ACCOUNTS_TABLE);

    }


    /**
     * Each place keeps its own id text next to the autoincrement _id, and its trueFalse flag is
     * stored as required text.
     */
    private void createPlaceListTable(SQLiteDatabase db) {

        final String SQL_CREATE_PLACE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS " + PlacesEntry.TABLE_NAME + " (" +
                PlacesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PlacesEntry.PLACE_ID + " TEXT NOT NULL ," +
                PlacesEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                PlacesEntry.COLUMN_TRUE_FALSE + " TEXT NOT NULL " +
                ");";

        db.execSQL(SQL_CREATE_PLACE_LIST_TABLE);

    }

    /**
     * Unlike the other tables, every profile column except _id is nullable, so a row can be
     * inserted with only some fields. Cursors reads the row with _id = 1, which in a freshly
     * created table is the first row inserted.
     */
    private void createProfileTable(SQLiteDatabase db) {
        //Create Profile Table
        final String SQL_CREATE_PROFILE_TABLE = "CREATE TABLE IF NOT EXISTS " + ProfileEntry.TABLE_NAME + " (" +
                ProfileEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ProfileEntry.ACTIVE_COLORIZE + " TEXT " + ", " +
                ProfileEntry.CRM_BASE_URL + " TEXT " + ", " +
                ProfileEntry.MARKER_ICON + " TEXT " + ", " +
                ProfileEntry.EMAIL + " TEXT " + ", " +
                ProfileEntry.REFERRAL_URL + " TEXT " + ", " +
                ProfileEntry.IS_HIDE_REFERRAL_IOS_BANNER + " TEXT " + ", " +
                ProfileEntry.MAP_START + " TEXT " + ", " +
                ProfileEntry.CRM_WEB_HOME_URL + " TEXT " + ", " +
                ProfileEntry.CRM_TYPE + " TEXT " + ", " +
                ProfileEntry.CRM_ADD_CONTACT_URL_TEMPLATE + " TEXT " + ", " +
                ProfileEntry.MANAGER + " TEXT " + ", " +
                ProfileEntry.LAST_NAME + " TEXT " + ", " +
                ProfileEntry.PROFILE_ID + " TEXT " + ", " +
                ProfileEntry.IS_MANAGER + " TEXT " + ", " +

                ProfileEntry.TRIAL_DAYS_LEFT + " TEXT " + ", " +
                ProfileEntry.IS_USER_CAN_ADD_NEW_TEXT_VALUES + " TEXT " + ", " +
                ProfileEntry.HAS_DATA + " TEXT " + ", " +
                ProfileEntry.IS_USER_CAN_EDIT_ACCOUNT_NAME_ONLY + " TEXT " + ", " +
                ProfileEntry.IS_USER_CAN_DELETE_CHECKINS + " TEXT " + ", " +
                ProfileEntry.FIRST_NAME + " TEXT " + ", " +

                ProfileEntry.MAP_START_ZOOM + " TEXT " + ", " +
                ProfileEntry.ACCOUNT_FIELDS + " TEXT " + ", " +
                ProfileEntry.IS_USER_CAN_EDIT + " TEXT " + ", " +
                ProfileEntry.DEFAULT_APPT_LENGTH + " TEXT " + ", " +
                ProfileEntry.COMPLETED + " TEXT " +
                " );";
        db.execSQL(SQL_CREATE_PROFILE_TABLE);
    }

    /**
     * One customer_id and last_saves_date pair per row, both required and not unique.
     */
    private void createBadgerCustomerNoteTable(SQLiteDatabase db) {

        //Create Notes Table
        final String SQL_CREATE_NOTES_TABLE = "CREATE TABLE IF NOT EXISTS " + NoteDateEntry.TABLE_NAME + " (" +
                NoteDateEntry.COLUMN_CUST_ID + " TEXT NOT NULL, " +
                NoteDateEntry.COLUMN_DATE + " TEXT NOT NULL " +
                ");";

        db.execSQL(SQL_CREATE_NOTES_TABLE);
    }


    /**
     * Called inside the open transaction when the file's stored version is lower than
     * DATABASE_VERSION, and the helper then records the new version. Take a version-1 file opened
     * by this code at version 2: oldVersion 1 < 2, so the branch runs. A fresh install goes
     * through onCreate instead and never reaches this method. With DATABASE_VERSION raised to 3
     * and no new branch, a version-2 file would pass through here unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recreate the profile related tables and reload the profile
        if (oldVersion < 2) {

            // These four tables are dropped and rebuilt empty, so all their rows are lost; the
            // other five tables keep their data.
            dropBadgerValuesIfExists(db);
            dropCompanyProfileTableIfExists(db);
            dropBadgerDataFieldsIFExists(db);
            dropProfileTableIfExists(db);

            // The tables are recreated in a different order from the drops, which is harmless
            // because no table references another.
            createProfileCompanyTable(db);
            createProfileTable(db);
            createProfileBadgerValuesTable(db);
            createProfileBadgerDataFieldsTable(db);

            // Called once the four tables exist again, while the upgrade transaction is still in
            // progress.
            CommonFunctions.getProfile(context);
        }
    }
    /**
     * Each drop helper uses DROP TABLE IF EXISTS, so calling it for a table that is missing does
     * nothing.
     */
    private void dropBadgerNewCustomerEntryTable(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + NewAccountsEntry.TABLE_NAME);
    }
    private void dropCustomerCheckInsTable(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + CheckInsEntry.TABLE_NAME);
    }

    /**
     * This is one of the four public drop helpers that onUpgrade calls. Dropping the values table
     * discards every stored data-field value.
     */
    public void dropBadgerValuesIfExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + ValuesEntry.TABLE_NAME);
    }

    public void dropBadgerDataFieldsIFExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + BadgerDataFieldEntry.TABLE_NAME);
    }

    public void dropCompanyProfileTableIfExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + CompanyEntry.TABLE_NAME);
    }

    private void dropAccountsTableIfExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + AccountEntry.TABLE_NAME);
    }

    public void dropProfileTableIfExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + ProfileEntry.TABLE_NAME);
    }

    private void dropPlacesTableIfExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + PlacesEntry.TABLE_NAME);
    }

    private void dropCustomerDateTableIfExists(SQLiteDatabase db) {
        db.execSQL(" DROP TABLE IF EXISTS " + NoteDateEntry.TABLE_NAME);
    }
}
