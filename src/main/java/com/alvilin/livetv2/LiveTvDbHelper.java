/*
 * Opens and creates the live TV SQLite database livetv.db at schema version 4 through one shared
 * helper instance. onCreate makes the channel, channel URL and two category tables, onUpgrade
 * reissues the CREATE statements for all but the channel table, and deleteDb removes the database
 * file by its path.
 */
package com.alvilin.livetv2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.alvilin.common.util.LogUtil;

import java.io.File;

public final class LiveTvDbHelper extends SQLiteOpenHelper{
	private static final int _VERSION = 4;
	private static final String _DB_NAME = "livetv.db";
	/**
	 * Created on the first getInstance call and reused for every later one.
	 */
	private static LiveTvDbHelper instance;
	/**
	 * Holds the application context rather than the caller's, because the single instance outlives
	 * any one caller; deleteDb reads the package name from it.
	 */
	private Context appContext;
	
	private LiveTvDbHelper(Context context) {
		super(context, _DB_NAME, null, _VERSION);
		appContext = context.getApplicationContext();
	}
	
	/**
	 * Synchronized so that two threads calling at first use can't build two helpers; the context
	 * passed on later calls is ignored.
	 */
	public static synchronized LiveTvDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LiveTvDbHelper(context);
		}
		return instance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Four tables: tvchannels keyed by id, tvchannelurls keyed by url with the owning
		// channel's id, number, title and category copied in, and two category tables of the same
		// shape keyed by ordinal.
		db.execSQL("CREATE TABLE IF NOT EXISTS tvchannels(" +
                "id VARCHAR PRIMARY KEY, oid INTEGER, num INTEGER, title VARCHAR, " +
                "icon VARCHAR, " + "resolution VARCHAR," +
                "category VARCHAR, urls VARCHAR, province VARCHAR, status BOOLEAN, favorite BOOLEAN, prior_url VARCHAR," +
                "codec INTEGER, ratio INTEGER, " +
                "access_count INTEGER, access_time LONG, used_time LONG, " +
                "create_time LONG," +
                "update_time LONG)");
		db.execSQL("CREATE TABLE IF NOT EXISTS tvchannelurls(" +
                "url VARCHAR PRIMARY KEY, channel_id VARCHAR, channel_num INTEGER, channel_title VARCHAR, channel_category VARCHAR," +
                "codec INTEGER, ratio INTEGER, volume INTEGER, " +
                "access_count INTEGER, access_time LONG, used_time LONG," +
                "create_time LONG, update_time LONG)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tvchannelcategories(" +
                "ordinal INTEGER PRIMARY KEY, category INTEGER, title VARCHAR, model VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tvcustomchannelcategories(" +
                "ordinal INTEGER PRIMARY KEY, category INTEGER, title VARCHAR, model VARCHAR)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
	    // create the tables that older versions may lack; tvchannels is left as it is
        db.execSQL("CREATE TABLE IF NOT EXISTS tvchannelurls(" +
                "url VARCHAR PRIMARY KEY, channel_id VARCHAR, channel_num INTEGER, channel_title VARCHAR, channel_category VARCHAR," +
                "codec INTEGER, ratio INTEGER, volume INTEGER, " +
                "access_count INTEGER, access_time LONG, used_time LONG," +
                "create_time LONG, update_time LONG)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tvchannelcategories(" +
                "ordinal INTEGER PRIMARY KEY, category INTEGER, title VARCHAR, model VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tvcustomchannelcategories(" +
                "ordinal INTEGER PRIMARY KEY, category INTEGER, title VARCHAR, model VARCHAR)");
	}
	
	/**
	 * An empty body replaces SQLiteOpenHelper's default, which throws, so opening with a lower
	 * version leaves the tables as they are.
	 */
	@Override
	public final void onDowngrade(SQLiteDatabase db, int oldVersion,int newVersion) {
	}
	
	/**
	 * Builds the path under the system data directory from the package name and database name,
	 * deletes the file and logs whether delete returned true; any exception is printed and
	 * swallowed.
	 */
	public final void deleteDb() {
		try {
			File file = new File(
					Environment.getDataDirectory().toString() + "/data/"
							+ appContext.getPackageName() + "/databases/"+ _DB_NAME);
			boolean isDelete = file.delete();
			LogUtil.verbose("DBHelper", "deleteDB isDelete = " + isDelete);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
