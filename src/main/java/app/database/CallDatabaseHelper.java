/*
 * Creates and versions the SQLite database that holds recent calls, saved groups and per-call
 * statistics. A new install gets all three tables from onCreate. A database from an older version
 * is moved to version 2 by adding the call_id column and the statistics table.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CallDatabaseHelper extends SQLiteOpenHelper {

	Context context;
	public CallDatabaseHelper(Context context) {
		// Version 2 of the database; on open, a database stored at a lower version is passed to
		// onUpgrade.
		super(context, "FCALL_DATABASE", null, 2);
		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		//recent calls
		String create_call = "create table RECENT_CALL (id integer primary key"
				+ " autoincrement,type integer not null,name text not null,number text not null,"
				+ "time text not null,date text not null,"
				+ "call_id text not null)";
		db.execSQL(create_call);

		//group
		String create_group = "CREATE TABLE Groups ("
                + "group_id integer PRIMARY KEY AUTOINCREMENT,"
                + "group_name text NOT NULL,"
                + "date_register datetime NOT NULL,"
                + "list_members TEXT NOT NULL,"
                + "number_members int NOI NULL)";
		db.execSQL(create_group);

		// call_id is the primary key, so each call has at most one statistics row, matched by
		// RECENT_CALL.call_id.
		String create_table_detail_call = "create table TABLE_DETAIL_CALL (call_id text primary key,time_call text not null,mos text not null,bitrate_sent text not null,bitrate_recv text not null," +
                "packet_sent text not null,packet_recv text not null,packet_lost_sent text not null,packet_lost_srecv text not null,candidates text not null,timestart long not null)";
		db.execSQL(create_table_detail_call);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rows already present get call_id '' from the DEFAULT, so loadCalls reads an empty
		// string, not null.
		if (newVersion == 2) {
			db.execSQL("ALTER TABLE RECENT_CALL ADD COLUMN call_id TEXT DEFAULT ''");
			String create_table_detail_call = "create table TABLE_DETAIL_CALL (call_id text primary key,time_call text not null,mos text not null,bitrate_sent text not null,bitrate_recv text not null," +
					"packet_sent text not null,packet_recv text not null,packet_lost_sent text not null,packet_lost_srecv text not null,candidates text not null,timestart long not null)";
			db.execSQL(create_table_detail_call);
		}
	}
}
