package app.contacts;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactRepositoryTest {
	@Test
	public void storesAndReadsBackACallAndAnSms() {
		ContactRepository repository = ContactRepository.getInstance(RuntimeEnvironment.getApplication());

		CallLog call = new CallLog();
		call.number = "8801712345678";
		call.type = 2;
		call.time = 1000L;
		call.duration = 42L;
		repository.insertCallLog(call);
		Cursor calls = repository.queryAll();
		calls.moveToFirst();
		assertEquals("8801712345678", calls.getString(calls.getColumnIndex("number")));
		assertEquals(42L, calls.getLong(calls.getColumnIndex("duration")));
		assertEquals(60, calls.getInt(calls.getColumnIndex("mininsec")));

		// As SmsSender fills its result: topupId is the number, number the text, status 1 failed.
		Transaction sms = new Transaction();
		sms.topupId = "+880 1712-345678";
		sms.number = "hello";
		sms.status = 1;
		sms.time = 2000L;
		repository.saveSmsResult(sms);
		Cursor history = repository.getMessageHistory(50);
		history.moveToFirst();
		String number = history.getString(history.getColumnIndex("number"));
		assertEquals(repository.normalizeNumber("+880 1712-345678"), number);
		Cursor thread = repository.getThreadMessages(number);
		thread.moveToFirst();
		assertEquals(1, thread.getShort(thread.getColumnIndex("type")));
		String id = thread.getString(thread.getColumnIndex("_id"));
		assertEquals("hello", repository.getMessageContent(id));
		repository.deleteMessage(id);
		assertEquals(0, repository.getThreadMessages(number).getCount());
	}
}
