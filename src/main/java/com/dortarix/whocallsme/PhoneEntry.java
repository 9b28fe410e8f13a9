package com.dortarix.whocallsme;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database Information
 * Table name: PhoneEntry
 */
@DatabaseTable(tableName = "PhoneEntry")
public class PhoneEntry {

    @DatabaseField
    public String phoneNumber;

    /**
     * Call time in epoch milliseconds, as given by System.currentTimeMillis.
     */
    @DatabaseField
    public long date;
    
    /**
     * ORMLite needs a no-argument constructor to build entries read from the table.
     */
    public PhoneEntry (){
		
	}
    
    /**
     * Creates an entry for the given number and call time.
     */
    public PhoneEntry(String number, long _date) {
        this.phoneNumber = number;
        this.date = _date;
    }

}
