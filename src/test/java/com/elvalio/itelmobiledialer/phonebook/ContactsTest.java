package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.AppStart;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/** The contacts provider, keeping the cursors it gives; while noPhones is set it gives none for phone rows. */
	public static class WatchedContactsProvider extends TestContactsProvider {
		final List<Cursor> given = new ArrayList<>();
		boolean noPhones;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			Cursor cursor = noPhones && uri.getPathSegments().get(0).equals("data") ? null : super.query(uri, projection, selection, args, sortOrder);
			given.add(cursor);
			return cursor;
		}
	}

	WatchedContactsProvider contacts;
	long bob;

	@Before
	public void setUp() {
		contacts = Robolectric.buildContentProvider(WatchedContactsProvider.class).create(ContactsContract.AUTHORITY).get();
		contacts.addContact("Carol", 1, "555");
		bob = contacts.addContact("Bob", 0, "+1 (555) 010-2030", "777");
		contacts.addContact("Anna", 1, "111");
		contacts.addContact("Alice", 0, "222");
	}

	/** Waits for the page's loader, then gives each row as "header|name" (header empty when hidden). */
	static List<String> rows(ContactsFragment page, int count) throws InterruptedException {
		for (int i = 0; i < 300 && (page.getListAdapter() == null || page.getListAdapter().getCount() != count); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter adapter = page.getListAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, page.getListView());
			String header = row.findViewById(R.id.head).getVisibility() == View.VISIBLE
					? ((TextView) row.findViewById(R.id.header)).getText().toString() : "";
			rows.add(header + "|" + ((TextView) row.findViewById(R.id.tvName)).getText());
		}
		return rows;
	}

	static PhoneBookActivity phoneBook() {
		return Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
	}

	static ContactsFragment page(PhoneBookActivity activity, int position) {
		return (ContactsFragment) activity.pagerAdapter.getItem(position);
	}

	@Test
	public void listsContactsInOrderWithSectionLetters() throws Exception {
		assertEquals(List.of("A|Alice", "|Anna", "B|Bob", "C|Carol"), rows(page(phoneBook(), 0), 4));
	}

	@Test
	public void searchNarrowsTheList() throws Exception {
		ContactsFragment all = page(phoneBook(), 0);
		rows(all, 4);
		((TextView) all.getView().findViewById(R.id.searchText)).setText("An");
		assertEquals(List.of("A|Anna"), rows(all, 1));
	}

	@Test
	public void favouritesPageListsTheStarred() throws Exception {
		PhoneBookActivity activity = phoneBook();
		activity.tabLayout.getTabAt(1).select();
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertEquals(List.of("A|Anna", "C|Carol"), rows(page(activity, 1), 2));
	}

	/** Opens Bob's details from his row in the contacts tab. */
	ShowDetailsActivity bobsDetails() throws Exception {
		return details(phoneBook(), 2);
	}

	/** Opens the details of the contacts tab's row at position. */
	static ShowDetailsActivity details(PhoneBookActivity activity, int position) throws Exception {
		ContactsFragment all = page(activity, 0);
		rows(all, 4);
		all.getListAdapter().getView(position, null, all.getListView()).findViewById(R.id.content).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
	}

	static View numberRow(ShowDetailsActivity details, int position) {
		ListView list = details.findViewById(R.id.phoneno);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void detailsShowEachNumber() throws Exception {
		ShowDetailsActivity details = bobsDetails();
		assertEquals("Bob", ((TextView) details.findViewById(R.id.display_name)).getText().toString());
		ListView list = details.findViewById(R.id.phoneno);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("+1 (555) 010-2030", ((TextView) numberRow(details, 0).findViewById(R.id.number)).getText().toString());
		assertEquals("Mobile", ((TextView) numberRow(details, 1).findViewById(R.id.type)).getText().toString());
	}

	@Test
	public void detailsOpenWithNoNumbersWhenTheProviderGivesNoCursor() throws Exception {
		contacts.noPhones = true;
		ListView list = bobsDetails().findViewById(R.id.phoneno);
		assertEquals(0, list.getAdapter().getCount());
	}

	/** Clicks a number row's button and gives the dialerguiintent extras sent, as "key=value". */
	static List<String> sentOnClick(ShowDetailsActivity details, int button) {
		List<String> sent = new ArrayList<>();
		LocalBroadcastManager.getInstance(details).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				for (String key : intent.getExtras().keySet()) {
					sent.add(key + "=" + intent.getStringExtra(key));
				}
			}
		}, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
		numberRow(details, 0).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return sent;
	}

	@Test
	public void callButtonSendsStartCallWithTheDigits() throws Exception {
		assertEquals(List.of("startcall=15550102030"), sentOnClick(bobsDetails(), R.id.call_button));
	}

	@Test
	public void messageButtonSendsStartSmsAndIsHiddenWhenTheProviderHasNoSms() throws Exception {
		ShowDetailsActivity details = bobsDetails();
		assertEquals(List.of("startsms=15550102030"), sentOnClick(details, R.id.sms_button));
		SIPProvider.getConfig().SMS = false;
		try {
			assertEquals(View.GONE, numberRow(details, 0).findViewById(R.id.sms_button).getVisibility());
		} finally {
			SIPProvider.getConfig().SMS = true;
		}
	}

	@Test
	public void sideIndexTouchJumpsToTheLettersFirstContactAndItsRebuildClosesItsCursor() throws Exception {
		ContactsFragment all = page(phoneBook(), 0);
		rows(all, 4);
		View index = all.getView().findViewById(R.id.side_index);
		// sections A, B, C: the middle third of the index is B, whose first row is Bob's (2)
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, index.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B", ((TextView) all.getView().findViewById(R.id.scroll_text)).getText().toString());
		assertEquals(2, all.getListView().getSelectedItemPosition());
		// a rebuild of the index closes the cursor it read
		ContactsFragment.sideIndexPending = true;
		int queries = contacts.given.size();
		ContactsFragment.loadContacts(all);
		assertTrue(contacts.given.get(queries).isClosed());
	}

	@Test
	public void backOnTheContactsTabSelectsTheDialpadTab() {
		RootActivity root = AppStart.tabHost();
		root.getTabHost().setCurrentTab(1);
		PhoneBookActivity contacts = (PhoneBookActivity) root.getTabHost().getCurrentView().findViewById(R.id.viewPager).getContext();
		contacts.onBackPressed();
		assertEquals(2, root.getTabHost().getCurrentTab());
		AppStart.service.destroy();
	}

	@Test
	public void starTogglesTheStarredState() throws Exception {
		ShowDetailsActivity details = bobsDetails();
		Toolbar toolbar = details.findViewById(R.id.toolbar);
		toolbar.getMenu().performIdentifierAction(R.id.favorite, 0);
		assertTrue(ContactLookup.isFavorite(details, "" + bob));
		toolbar.getMenu().performIdentifierAction(R.id.favorite, 0);
		assertFalse(ContactLookup.isFavorite(details, "" + bob));
	}

	@Test
	public void favouritesPageShowsTheStarsChangedInTheDetails() throws Exception {
		PhoneBookActivity activity = phoneBook();
		activity.tabLayout.getTabAt(1).select();
		rows(page(activity, 1), 2);
		for (int position : new int[]{2, 1, 3}) { // Bob starred, Anna and Carol unstarred
			ShowDetailsActivity details = details(activity, position);
			((Toolbar) details.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.favorite, 0);
			details.onBackPressed();
		}
		assertEquals(List.of("B|Bob"), rows(page(activity, 1), 1));
	}

	@Test
	public void aRegistrationSubscribesThePhonesNumbersToPresence() throws Exception {
		VoipSwitch voipSwitch = new VoipSwitch();
		voipSwitch.start(0, 0);
		ServiceController<DialerService> service = AppStart.register(voipSwitch, "pass1001");
		try {
			AppStart.await(() -> SIPProvider.registered && DialerService.subscribedNumbers.size() == 5);
			assertEquals(new HashSet<>(Arrays.asList("555", "15550102030", "777", "111", "222")), DialerService.contacts.keySet());
		} finally {
			service.destroy();
			voipSwitch.stop();
		}
	}
}
