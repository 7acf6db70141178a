package app.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import logging.Logger;

/**
 * Opens mobiledialer.db at schema version 5 and migrates older schemas one version at a time.
 */
public final class CallDatabaseHelper extends SQLiteOpenHelper
{
	private int version = 5;

	/**
	 * Rebuilds a table with new column definitions and copies over the listed columns by name.
	 * Every listed column must already exist in the old table, or the copy fails.
	 */
	public static void recreateTable(SQLiteDatabase database, String table, ArrayList columnNames, ArrayList columnTypes)
	{
		String tempTable = table + "_temp";
		String definitions = "";
		String columns = definitions;

		for(int index = 0; index < columnNames.size(); ++index)
		{
			if(index != 0)
			{
				definitions = definitions + ",";
				columns = columns + ", ";
			}

			StringBuilder builder = new StringBuilder(definitions).append((String)columnNames.get(index)).append(" ");
			definitions = builder.append((String)columnTypes.get(index)).toString();
			columns = new StringBuilder(columns).append((String)columnNames.get(index)).toString();
		}

		// A failing step is logged and not rethrown, so a failed copy can still drop the renamed
		// table below.
		try
		{
			StringBuilder sql = (new StringBuilder()).append("ALTER TABLE ").append(table).append(" RENAME TO ").append(tempTable).append(";");
			Logger.debug("recreateTable- SQl:  %s", sql.toString());
			database.execSQL(sql.toString());
			sql = (new StringBuilder()).append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (").append(definitions).append(");");
			Logger.debug("recreateTable- SQl:  %s", sql.toString());
			database.execSQL(sql.toString());
			sql = (new StringBuilder()).append("INSERT INTO ").append(table).append("(").append(columns).append(") SELECT ").append(columns).append(" FROM ").append(tempTable).append(";");
			Logger.debug("recreateTable- SQl:  %s", sql.toString());
			database.execSQL(sql.toString());
		}
		catch(SQLiteException e)
		{
			Logger.error("Could not create or Open the database");
		}
		finally
		{
			try
			{
				// Runs even after a failure; if the rename itself failed, no temp table exists and
				// the error is only logged.
				database.execSQL("DROP TABLE " + tempTable + ";");
			}
			catch(Exception e)
			{
				Logger.error(e.getMessage());
			}

		}

	}

	// Like recreateTable, but the column at dateIndex is renamed to "date" in the new table.
	public static void recreateTableWithDate(SQLiteDatabase database, String table, ArrayList columnNames, ArrayList columnTypes, int dateIndex)
	{
		String tempTable = table + "_temp";
		String definitions = "";
		String targetColumns = definitions;
		String sourceColumns = definitions;

		for(int index = 0; index < columnNames.size(); ++index)
		{
			if(index != 0)
			{
				definitions = definitions + ",";
				targetColumns = targetColumns + ", ";
				sourceColumns = sourceColumns + ", ";
			}

			StringBuilder builder;
			if(index == dateIndex)
			{
				// The new column is named date but is filled from the old column with the given
				// name.
				builder = new StringBuilder(definitions).append("date").append(" ");
				definitions = builder.append((String)columnTypes.get(index)).toString();
				targetColumns = targetColumns + "date";
				builder = new StringBuilder();
				sourceColumns = builder.append(sourceColumns).append((String)columnNames.get(index)).toString();
			}
			else
			{
				builder = new StringBuilder(definitions).append((String)columnNames.get(index)).append(" ");
				definitions = builder.append((String)columnTypes.get(index)).toString();
				builder = new StringBuilder(targetColumns).append((String)columnNames.get(index));
				targetColumns = builder.toString();
				builder = new StringBuilder();
				sourceColumns = builder.append(sourceColumns).append((String)columnNames.get(index)).toString();
			}
		}

		try
		{
			database.execSQL("ALTER TABLE " + table + " RENAME TO " + tempTable + ";");
			database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + definitions + ");");
			// Target and source column lists have the same order, so values match up by position.
			database.execSQL("INSERT INTO " + table + "(" + targetColumns + ") SELECT " + sourceColumns + " FROM " + tempTable + ";");
		}
		catch(SQLiteException e)
		{
			Logger.error("Could not create or Open the database");
		}
		finally
		{
			try
			{
				database.execSQL("DROP TABLE " + tempTable + ";");
			}
			catch(Exception e)
			{
				Logger.error(e.getMessage());
			}

		}

	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		Logger.debug("onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
		if(newVersion > oldVersion)
		{
			while(oldVersion < newVersion)
			{
				ArrayList names;
				ArrayList types;
				// Each case moves the schema up one version; the loop runs them in order from
				// oldVersion + 1 to newVersion.
				switch(oldVersion + 1)
				{
					case 2:
						Logger.debug("migrating to version 2");
						names = new ArrayList();
						types = new ArrayList();
						names.add("_id");
						types.add("integer primary key autoincrement");
						names.add("number");
						types.add("text not null");
						names.add("type");
						types.add("integer not null");
						names.add("time");
						types.add("integer not null");
						names.add("duration");
						types.add("integer not null");
						// This copy and the later recreateTableWithDate on log both run in the
						// same step; the second renames time to date.
						recreateTable(database, "log", names, types);
						addColumn(database, "sms_log", "type", "integer not null", "0");
						names.clear();
						types.clear();
						names.add("_id");
						types.add("integer primary key autoincrement");
						names.add("number");
						types.add("text not null");
						names.add("type");
						types.add("integer not null");
						names.add("time");
						types.add("integer not null");
						names.add("duration");
						types.add("integer not null");
						// Index 3 is time, so the rebuilt log table has date where time was.
						recreateTableWithDate(database, "log", names, types, 3);
						names.clear();
						types.clear();
						names.add("_id");
						types.add("integer primary key autoincrement");
						names.add("number");
						types.add("text not null");
						names.add("time");
						types.add("integer not null");
						names.add("content");
						types.add("text not null");
						names.add("type");
						types.add("integer not null");
						recreateTableWithDate(database, "sms_log", names, types, 2);
						names.clear();
						types.clear();
						names.add("_id");
						types.add("integer primary key autoincrement");
						names.add("topupid");
						types.add("integer not null");
						names.add("number");
						types.add("text not null");
						names.add("amount");
						types.add("text not null default 0");
						names.add("status");
						types.add("integer not null");
						names.add("time");
						types.add("integer not null");
						recreateTableWithDate(database, "topuplog", names, types, 5);

						// Both paths break, so this case never falls through into the version 3
						// step.
						try
						{
							database.execSQL("DROP TABLE contacts;");
							break;
						}
						catch(SQLiteException e)
						{
							Logger.error(e.getMessage());
							break;
						}
					case 3:
						Logger.debug("migrating to version 3");
						addColumn(database, "subscriber", "name", "text", "''");

						try
						{
							// Backfills received from date for existing rows; an error, such as
							// the column already existing, is printed and the step goes on.
							database.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
							database.execSQL("UPDATE messages SET received = date;");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						ArrayList messageNames = new ArrayList();
						ArrayList messageTypes = new ArrayList();
						messageNames.add("callerid");
						messageTypes.add("text primary key");
						messageNames.add("_id");
						messageTypes.add("integer default 100");
						messageNames.add("number");
						messageTypes.add("text not null");
						messageNames.add("messagetype");
						messageTypes.add("integer not null default 2");
						messageNames.add("deliverystatus");
						messageTypes.add("integer not null default 1");
						messageNames.add("date");
						messageTypes.add("integer not null");
						messageNames.add("messagecontent");
						messageTypes.add("text not null");
						messageNames.add("notification");
						messageTypes.add("integer");
						messageNames.add("received");
						messageTypes.add("integer not null");
						recreateTable(database, "messages", messageNames, messageTypes);
						break;
					case 4:
						Logger.debug("migrating to version 4");
						database.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
						database.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
						// SQLite cannot change a primary key in place, so subscriber is rebuilt
						// through temp_sub with the new subscriberimagehash column.
						database.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
						database.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
						database.execSQL("DROP TABLE subscriber");
						database.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");
						names = new ArrayList();
						types = new ArrayList();
						names.add("_id");
						types.add("integer");
						names.add("number");
						types.add("text primary key not null");
						names.add("name");
						types.add("text");
						names.add("lookup_key");
						types.add("text not null");
						names.add("presencestate");
						types.add("integer not null default 4");
						names.add("presencenote");
						types.add("text");
						names.add("subscriberimagehash");
						types.add("text");
						recreateTable(database, "subscriber", names, types);
						break;
					case 5:
						Logger.debug("migrating to version 5");

						try
						{
							// An error here, such as the column already existing, is only printed,
							// so the upgrade still reaches version 5.
							database.execSQL("ALTER TABLE log ADD COLUMN mininsec integer default 60;");
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
				}

				++oldVersion;
			}
		}

	}

	public CallDatabaseHelper(Context context)
	{
		// Version 5 here must match the version field that onCreate passes to onUpgrade.
		super(context, "mobiledialer.db", null, 5);
	}

	/**
	 * Adds a column with a default so existing rows get a value. defaultValue is inserted as raw
	 * SQL, so text needs its own quotes, as in "''".
	 */
	public static void addColumn(SQLiteDatabase database, String table, String column, String type, String defaultValue)
	{
		try
		{
			StringBuilder builder = (new StringBuilder()).append("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(column).append(" ").append(type).append(" ").append("DEFAULT");
			builder = builder.append(" ").append(defaultValue).append(";");
			database.execSQL(builder.toString());
		}
		catch(SQLiteException e)
		{
			Logger.error(e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	@SuppressLint({"NewApi"})
	public final String getDatabaseName()
	{
		return super.getDatabaseName();
	}

	@Override
	public final void onCreate(SQLiteDatabase database)
	{
		// These create statements already give the version 5 layout.
		database.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
		database.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
		database.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
		database.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		database.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
		database.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
		database.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		database.execSQL("create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
		// When the stored version is 0, the upgrade steps are run over the tables just created.
		if(database.getVersion() == 0)
		{
			Logger.debug("onCreate user is using a very old version... he needs to upgrade to the latest version");
			this.onUpgrade(database, 0, this.version);
		}

	}
}
