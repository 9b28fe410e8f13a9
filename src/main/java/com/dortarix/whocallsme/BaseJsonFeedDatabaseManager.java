package com.dortarix.whocallsme;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Gives the managers the Daos of the app's JsonFeedDatabaseHelper.
 */
public class BaseJsonFeedDatabaseManager {

    private JsonFeedDatabaseHelper databaseHelper;

    /**
     * Opens the app's database helper for the given context.
     */
    public void setContext(Context context) {
        databaseHelper = new JsonFeedDatabaseHelper(context);
    }

    /**
     * Returns the DAO of the PhoneEntry table.
     */
    protected Dao<PhoneEntry, Integer> getPhoneEntryDao() throws SQLException {
        return databaseHelper.getPhoneEntryDao();
    }

}
