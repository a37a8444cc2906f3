/*
 * Opens the app's SQLite database at schema version 1 through SQLiteOpenHelper. onCreate builds a
 * PARAMETRI table keyed by a unique "tipo", with param1 required and param2 and param3 optional.
 */
package it.rockit.android.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {



	private static final int DATABASE_VERSION = 1;
	private static final String PARAMETRI_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS PARAMETRI (tipo TEXT primary key not null, param1 text not null,param2 text,param3 text );";

	
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, DATABASE_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase _db) {
		_db.execSQL(PARAMETRI_TABLE_CREATE);
		
	}

	/**
	 * Empty, so raising DATABASE_VERSION would run this method and change no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		

	}


	

	
	
	
}
