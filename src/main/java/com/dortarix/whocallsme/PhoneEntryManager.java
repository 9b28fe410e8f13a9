package com.dortarix.whocallsme;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores and reads the recorded incoming phone numbers.
 */
public class PhoneEntryManager extends BaseJsonFeedDatabaseManager {

    private static final String TAG = "PhoneEntryManager";

    @Override
    public void setContext(Context context) {
        super.setContext(context);
    }

    /**
     * Saves a phone number with the time of the call.
     *
     * @param number
     * @param date
     */
    public void addPhoneEntry(String number, long date) {
        // On failure the number is only logged and not stored.
        try {
            Dao<PhoneEntry, Integer> phoneEntryDao = getPhoneEntryDao();

            PhoneEntry phoneEntry = new PhoneEntry(number, date);
            
            // Create a new PhoneEntry in the database
            phoneEntryDao.create(phoneEntry);
            Log.d(TAG, "added " + number );
        } catch (SQLException exception) {
            Log.e(TAG, "Database exception", exception);
        }
    }

    /**
     * Returns all phone entries, newest first.
     */
    public List<PhoneEntry> getPhoneEntries(){

        List<PhoneEntry> phoneEntries = new ArrayList<PhoneEntry>();

        try {

            Dao<PhoneEntry, Integer> phoneEntryDao = getPhoneEntryDao();
            // "date" must match the column name ORMLite derives from PhoneEntry.date. false sorts
            // descending, so the newest call comes first.
            PreparedQuery<PhoneEntry> query = phoneEntryDao.queryBuilder().orderBy("date", false).prepare();
            phoneEntries =  phoneEntryDao.query(query);

        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Database exception", e);
        }

        // On failure this returns an empty list, so the list panel shows its empty-state text.
        return phoneEntries;
    }
    
    /**
     * Keeps only the newest {@code limit} entries and deletes the rest.
     */
    public void cleanUpPhoneEntries(int limit){
    	try {

            Dao<PhoneEntry, Integer> phoneEntryDao = getPhoneEntryDao();
            PreparedQuery<PhoneEntry> query = phoneEntryDao.queryBuilder().orderBy("date", false).prepare();
            List<PhoneEntry> phoneEntries = phoneEntryDao.query(query);

            int count = phoneEntries.size();
            // With 35 entries and a limit of 30, indexes 30 to 34 are deleted: the five oldest.
            // With exactly 30 entries, nothing is deleted.
            if(count>=limit){
            	for(int i = limit; i < count; i++){
            		phoneEntryDao.delete(phoneEntries.get(i));
            	}
            }

        } catch (SQLException e) {
        	Log.e(TAG, "Database exception", e);
        }
    }

}
