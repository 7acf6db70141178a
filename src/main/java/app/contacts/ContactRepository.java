package app.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.UUID;

/**
 * The app's store over mobiledialer.db (CallDatabaseHelper): call log, SMS log, messages,
 * subscribers, top-up and money-transfer logs. Every write notifies the URI that the loaders of
 * that data observe.
 */
public final class ContactRepository
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.elvalio.itelmobiledialer/log");
	public static final Uri CONTACTS_URI = Uri.parse("content://com.elvalio.itelmobiledialer/subscriber");
	public static final Uri topUpLogUri = Uri.parse("content://com.elvalio.itelmobiledialer/topuplog");

	private static ContactRepository instance;

	private final Context context;
	private final CallDatabaseHelper helper;

	private ContactRepository(Context context)
	{
		this.context = context.getApplicationContext();
		this.helper = new CallDatabaseHelper(this.context);
	}

	public static synchronized ContactRepository getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new ContactRepository(context);
		}
		return instance;
	}

	private SQLiteDatabase db()
	{
		return helper.getWritableDatabase();
	}

	private void notifyChange(Uri uri)
	{
		context.getContentResolver().notifyChange(uri, null);
	}

	public void refresh()
	{
		notifyChange(CONTENT_URI);
	}

	// Call log

	public void insertCallLog(CallLog log)
	{
		ContentValues values = new ContentValues();
		values.put("number", log.number);
		values.put("type", log.type);
		values.put("date", log.time);
		values.put("duration", log.duration);
		values.put("mininsec", log.minInterval);
		db().insert("log", null, values);
		notifyChange(CONTENT_URI);
	}

	public Cursor queryAll()
	{
		return db().rawQuery("SELECT * FROM log ORDER BY date DESC", null);
	}

	// SMS log: the sender's result row holds the number in topupId and the text in number.

	public String normalizeNumber(String number)
	{
		if(number == null)
		{
			return null;
		}
		String plain = number.replaceAll("[\\s().-]", "");
		if(plain.startsWith("+"))
		{
			return plain.substring(1);
		}
		return plain.startsWith("00") ? plain.substring(2) : plain;
	}

	public void saveSmsResult(Transaction result)
	{
		ContentValues values = new ContentValues();
		values.put("number", normalizeNumber(result.topupId));
		values.put("content", result.number);
		values.put("type", result.status);
		values.put("date", result.time);
		db().insert("sms_log", null, values);
		notifyChange(CONTENT_URI);
	}

	public Cursor getMessageHistory(int limit)
	{
		return db().rawQuery("SELECT _id, number, content, type, MAX(date) AS date FROM sms_log GROUP BY number ORDER BY date DESC LIMIT ?",
				new String[]{String.valueOf(limit)});
	}

	public Cursor getThreadMessages(String number)
	{
		return db().rawQuery("SELECT _id, content, date, type FROM sms_log WHERE number = ? ORDER BY date", new String[]{number});
	}

	public String getMessageContent(String id)
	{
		Cursor cursor = db().rawQuery("SELECT content FROM sms_log WHERE _id = ?", new String[]{id});
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	public void deleteMessage(String id)
	{
		db().delete("sms_log", "_id = ?", new String[]{id});
		notifyChange(CONTENT_URI);
	}

	public void deleteThread(String number)
	{
		db().delete("sms_log", "number = ?", new String[]{number});
		notifyChange(CONTENT_URI);
	}

	// IMs share the SMS log: type 2 pending, 0 delivered, 1 failed, 3 received

	public long insertSms(String number, String content, int type, long date)
	{
		ContentValues values = new ContentValues();
		values.put("number", normalizeNumber(number));
		values.put("content", content);
		values.put("type", type);
		values.put("date", date);
		long id = db().insert("sms_log", null, values);
		notifyChange(CONTENT_URI);
		return id;
	}

	public void updateSmsType(long id, int type)
	{
		ContentValues values = new ContentValues();
		values.put("type", type);
		db().update("sms_log", values, "_id = ?", new String[]{String.valueOf(id)});
		notifyChange(CONTENT_URI);
	}

	public void updateSmsContent(long id, String content)
	{
		ContentValues values = new ContentValues();
		values.put("content", content);
		db().update("sms_log", values, "_id = ?", new String[]{String.valueOf(id)});
		notifyChange(CONTENT_URI);
	}

	// Messages: RootActivity fills number with the text and groupId with the title (the sender).

	public void insertMessage(Message2 message)
	{
		ContentValues values = new ContentValues();
		values.put("callerid", UUID.randomUUID().toString());
		values.put("number", message.groupId);
		values.put("messagecontent", message.number);
		values.put("messagetype", message.messageType);
		values.put("deliverystatus", message.deliveryStatus);
		values.put("date", message.date);
		values.put("received", message.date);
		db().insert("messages", null, values);
		notifyChange(CONTENT_URI);
	}

	/** The messages that came as notifications (RootActivity stores them), newest first. */
	public Cursor getNotifications()
	{
		return db().rawQuery("SELECT rowid AS _id, number, messagecontent, date FROM messages ORDER BY date DESC", null);
	}

	// Subscribers: the contacts that use the app

	public Cursor queryAllContacts()
	{
		return db().rawQuery("SELECT _id, number, presencestate, presencenote FROM subscriber ORDER BY name", null);
	}

	public int countByCallerId(String number)
	{
		Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM subscriber WHERE number = ?", new String[]{number});
		try
		{
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}

	public boolean containsNumber(String number)
	{
		return countByCallerId(number) > 0;
	}

	public void removeNumber(String number)
	{
		db().delete("subscriber", "number = ?", new String[]{number});
		notifyChange(CONTACTS_URI);
	}

	// Top-up and money-transfer logs: status 0 failed, 1 success, any other value pending

	public Cursor getTopUpLogs()
	{
		return db().rawQuery("SELECT * FROM topuplog ORDER BY date DESC", null);
	}

	public Cursor getTransactions()
	{
		return db().rawQuery("SELECT * FROM mobilemoneylog ORDER BY date DESC", null);
	}

	private String[] pendingIds(String sql)
	{
		Cursor cursor = db().rawQuery(sql, null);
		try
		{
			String[] ids = new String[cursor.getCount()];
			for(int i = 0; cursor.moveToNext(); i++)
			{
				ids[i] = cursor.getString(0);
			}
			return ids;
		}
		finally
		{
			cursor.close();
		}
	}

	public String[] getPendingIds()
	{
		return pendingIds("SELECT topupid FROM topuplog WHERE status NOT IN (0, 1)");
	}

	public String[] getPendingTransactionIds()
	{
		return pendingIds("SELECT transactionid FROM mobilemoneylog WHERE status NOT IN (0, 1)");
	}

	public void addTopUpLog(int topUpId, String number, String amount, int status)
	{
		ContentValues values = new ContentValues();
		values.put("topupid", topUpId);
		values.put("number", number);
		values.put("amount", amount);
		values.put("status", status);
		values.put("date", System.currentTimeMillis());
		db().insert("topuplog", null, values);
		notifyChange(topUpLogUri);
	}

	public void addMoneyTransferLog(int transactionId, String number, String amount, int status)
	{
		ContentValues values = new ContentValues();
		values.put("transactionid", transactionId);
		values.put("number", number);
		values.put("amount", amount);
		values.put("status", status);
		values.put("date", System.currentTimeMillis());
		db().insert("mobilemoneylog", null, values);
		notifyChange(topUpLogUri);
	}

	public void updateTopUpStatus(int status, int topUpId)
	{
		ContentValues values = new ContentValues();
		values.put("status", status);
		db().update("topuplog", values, "topupid = ?", new String[]{String.valueOf(topUpId)});
		notifyChange(topUpLogUri);
	}

	public void updateStatus(int transactionId, int status)
	{
		ContentValues values = new ContentValues();
		values.put("status", status);
		db().update("mobilemoneylog", values, "transactionid = ?", new String[]{String.valueOf(transactionId)});
		notifyChange(topUpLogUri);
	}
}
