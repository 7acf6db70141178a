package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/** The phone's contacts provider for tests: contacts and their phone rows in an in-memory database. */
public class TestContactsProvider extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
				+ " photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 1, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		db.execSQL("CREATE VIEW phones AS SELECT data._id, contact_id, display_name, data1, data2, starred"
				+ " FROM data JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	long addContact(String name, int starred, String... numbers) {
		long id = db.insert("contacts", null, values("display_name", name, "starred", starred));
		for (int i = 0; i < numbers.length; i++) {
			db.insert("data", null, values("contact_id", id, "data1", numbers[i], "data2", i + 1));
		}
		return id;
	}

	private static ContentValues values(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 2) { // contacts/filter/<text>
			selection = DatabaseUtils.concatenateWhere(selection, "display_name LIKE ?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[]{path.get(2) + "%"});
		}
		return db.query(path.get(0).equals("data") ? "phones" : "contacts", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int count = db.update("contacts", values, selection, args);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null); // as the phone's provider does
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
