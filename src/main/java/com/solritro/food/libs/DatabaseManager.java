/*
 * Hands out one shared DatabaseHelper, one caller at a time: getInstance waits until the static
 * counter can be switched from 0 to 1, rebuilds the helper if the database file has disappeared
 * and returns it. dbDestory closes the connection and resets the counter to 0, so each getInstance
 * must be followed by a dbDestory or later callers keep waiting. getDb exposes the connection, and
 * getIsCounter reports whether a caller holds it.
 */
package com.solritro.food.libs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager { 
	
	private static AtomicInteger mOpenCounter = new AtomicInteger();
    private static DatabaseManager instance;
    private static DatabaseHelper mDatabaseHelper; 
    
 
    public static synchronized void initializeInstance(Context context) { 
        if (instance == null) { 
            instance = new DatabaseManager(); 
            // Building the helper copies the bundled database when its file is absent.
            mDatabaseHelper = new DatabaseHelper(context);
        } 
    }     
    
    public static DatabaseHelper getInstance(Context context) { 
    	// wait until the previous user has released the database
    	// The counter acts as a busy flag with values 0 or 1, not as a count of users.
    	while (!mOpenCounter.compareAndSet(0, 1)) {
    		try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	synchronized (DatabaseManager.class) {
    	// A missing file drops the helper so the one built next copies the database again.
    	if (!DatabaseHelper.dbExists()) {
    		instance = null;
    		if (mDatabaseHelper != null) {
    			mDatabaseHelper.close();
    		}
    		mDatabaseHelper = null;
    	}
    	
        if (instance == null) { 
        	initializeInstance(context);
        }
        return mDatabaseHelper;
    	}
	}       
    
    /**
     * Returns null until a helper has been created.
     */
    public static synchronized SQLiteDatabase getDb(){
    	if (mDatabaseHelper != null) {
    		return mDatabaseHelper.getDb();
    	}
    	return null;
    }
 
    public static synchronized void dbDestory() {
    	if (mDatabaseHelper != null) {
    		mDatabaseHelper.dbDestory();
    	}
    	// Releases the busy flag even when no helper exists, letting the next waiting getInstance
    	// proceed.
    	mOpenCounter.set(0);
    }
    
    public static synchronized void dbDestory(DatabaseHelper dh) {
    	if (mDatabaseHelper != null) {
    		mDatabaseHelper.dbDestory();
    	}
    	mOpenCounter.set(0);
    }
        
	public static Boolean getIsCounter() {
		if (mOpenCounter.get() == 0) {
			return false;
		} else {
			return true;
		}
	}
    
}
