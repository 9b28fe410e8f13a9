/*
 * Opens the SQLite database "phone.db", which holds the PhoneEntry table, through ORMLite. The raw
 * config resource lists the table settings that DatabaseConfigUtil writes out. onCreate creates
 * the table. onUpgrade drops it and calls onCreate again, so a version change discards all stored
 * calls. The DAO is fetched once, cached, and cleared by close.
 */
package com.dortarix.whocallsme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class JsonFeedDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "phone.db";

    private static final int DATABASE_VERSION = 1;

    private Dao<PhoneEntry, Integer> phoneEntryDao = null;

    private RuntimeExceptionDao<PhoneEntry, Integer> phoneEntryRuntimeExceptionDao = null;

    public JsonFeedDatabaseHelper(final Context context) {
        // Raising DATABASE_VERSION above 1 makes the next open run onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.json_ormlite_config);
    }

    /**
     * Creates the given Database tables.
     */
    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PhoneEntry.class);

        } catch (SQLException e) {
            // The overridden method cannot throw the checked SQLException, so a failure is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private void insertTestData() {
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final ConnectionSource connectionSource,
                          final int oldVersion, final int newVersion) {

        try {
            // Drop existing ORMLite Database tables.
            TableUtils.dropTable(connectionSource, PhoneEntry.class, true);

            // Recreate Database tables via the onCreate method.
            this.onCreate(sqLiteDatabase, connectionSource);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns the DAO to query the PhoneEntry table.
     *
     * @return DAO for the PhoneEntry database table
     * @throws java.sql.SQLException
     */
    public Dao<PhoneEntry, Integer> getPhoneEntryDao() throws SQLException {
        // The DAO is looked up on first use and reused afterwards; close resets it, so a call
        // after close looks it up again.
        if (phoneEntryDao == null) {
            phoneEntryDao = getDao(PhoneEntry.class);
        }

        return phoneEntryDao;
    }

    @Override
    public void close() {
        super.close();
        phoneEntryDao       = null;
    }

}
