/*
 * Shows the device's contacts that have a phone number as a sectioned list with letter headers, a
 * touchable letter side index and a search filter, for either all contacts or favorites as chosen
 * by contactType. Loader 0 supplies the list cursor, which onLoadFinished swaps into
 * ContactCursorAdapter and also turns into the section table that the side index and
 * updateSideIndexSelection share. Loader 1 fills contactInfoById. Both the search field and the
 * action bar SearchView feed filterContacts, which restarts loader 0 with the new searchText.
 * Separately, a pre-draw listener runs loadContacts, which queries the provider directly to redraw
 * the side index whenever the static sideIndexPending flag is set. That flag, the touch offsets
 * and appContext are static, so every instance of this fragment reads and writes the same values.
 */
package com.elvalio.itelmobiledialer.phonebook;

import app.contacts.TypeLabel;
import logging.Logger;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ScrollRefreshListener;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks
{
    /**
     * Set on the fragment before it is created; onCreateLoader reads it to choose between the
     * favorites loader and the filtered contacts query.
     */
    public enum ContactType {
        all,
        favorite
    }
    /**
     * Caches a row's child views in the row's tag so bindView avoids repeated lookups;
     * firstOfSection is refreshed on every bind.
     */
    static final class ContactViewHolder {
        TextView nameView;
        ImageView imageView;
        TextView headerView;
        LinearLayout headLayout, contentLayout;
        boolean firstOfSection;
    }
	private View rootView = null;
	public ContactType contactType = ContactType.all;


	/**
	 * Running offsets updated by the gesture and touch listeners; sideIndexOffsetY is the value
	 * updateSideIndexSelection divides into section slots.
	 */
	static float touchOffsetX, touchOffsetY, sideIndexOffsetX, sideIndexOffsetY;
	
	TextView scrollText = null;
	SearchView searchView;
	CustomLinearLayout sideIndex = null;
	GestureDetector gestureDetector;
	/**
	 * When true, the next pre-draw pass runs loadContacts once and clears it; onActivityCreated,
	 * onResume and onLoadFinished set it again, so the side index is redrawn after each of those.
	 */
	public static boolean sideIndexPending = true;
	private RelativeLayout mainWindow = null;
	private EditText searchEditText = null;
	private ImageButton addContactButton = null;
	private Handler handler = null;
	/**
	 * Each entry holds a section title at index 0 and the list position where that section starts
	 * at index 1; only onLoadFinished assigns it.
	 */
	private ArrayList<Object[]> sections = null;
	private boolean firstLoad = true;
	/**
	 * Keyed by the _id column of loader 1's rows; filled and cleared only by the loader callbacks.
	 */
	private HashMap<Long, TypeLabel> contactInfoById = null;

	private String[] projection;
	ContactCursorAdapter contactAdapter;
    String searchText;

	/**
	 * Set in onCreateView, which runs before onActivityCreated, so the adapter constructor and
	 * loadContacts can rely on it.
	 */
	private static Context appContext;


    @Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor; rows appear only after loader 0 finishes and
		// onLoadFinished swaps its cursor in.
		setListAdapter(this.contactAdapter = new ContactCursorAdapter());

		sideIndexPending = true;
		handler = new Handler();

		this.mainWindow = (RelativeLayout) rootView
				.findViewById(R.id.main_window);

        searchEditText = (EditText) rootView.findViewById(R.id.searchText);
        searchEditText.addTextChangedListener(new SearchTextWatcher());


		addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);
		addContactButton.requestFocus();
		addContactButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Intent addContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				startActivity(addContact);
			}
		});

		scrollText = (TextView) rootView.findViewById(R.id.scroll_text);
		scrollText.setVisibility(View.INVISIBLE);
		ViewTreeObserver vto = mainWindow.getViewTreeObserver();
		// Runs on every pre-draw pass, but loadContacts only does work while sideIndexPending is
		// set, so the side index is rebuilt once per setting of that flag; returning true lets the
		// draw go ahead.
		vto.addOnPreDrawListener(new OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				loadContacts(ContactsFragment.this);
				return true;
			}


		});


		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setOnScrollListener(new ScrollRefreshListener(contactAdapter));

		sideIndex = (CustomLinearLayout) rootView.findViewById(R.id.side_index);
		gestureDetector = new GestureDetector(appContext,
				new SideIndexGestureListener());
		sideIndex.setOnTouchListener(new com.elvalio.itelmobiledialer.phonebook.SideIndexTouchListener(this));

		new GestureDetector(appContext, new ScrollOffsetGestureListener());
	}

    /**
     * Static, so it takes the fragment as an argument. It rebuilds only the side index, from a
     * direct provider query of ids and names sorted like the list, and never touches the adapter
     * or the sections field.
     */
    public static void loadContacts(final ContactsFragment fragment)
    {
        if (sideIndexPending)
        {
            sideIndexPending = false;
            Logger.debug("On Pre draw drawSideIndex  %s", false);
            final Cursor cursor;
            // An empty search field lists every contact with a phone number; otherwise the field's
            // text is appended to the filter URI so the provider does the matching.
            if (fragment.searchEditText.getText().toString().equals(""))
            {
                Logger.debug("empty search text");
                cursor = appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'",
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
            }
            else
            {
                Logger.debug("nonempty search text");
                cursor = appContext.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        fragment.searchEditText.getText().toString()),
                        new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'",
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
            }
            // A null cursor leaves the previous sections on screen.
            if (cursor != null) {
                fragment.sideIndex.loadSideIndex(CustomLinearLayout.buildSectionIndex(cursor));
                // The cursor is only needed to build the section index, so it is closed right
                // away.
                cursor.close();
                fragment.scrollText.setVisibility(View.INVISIBLE);
                fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which is where the search action is set up.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The key spelling must match the one written in onSaveInstanceState, or the saved
            // value is never restored.
            firstLoad = savedInstanceState.getBoolean("fisrtLoad");
        }

        // Loader 0 drives the contact list; initLoader reuses an existing loader with this id if
        // one exists instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        // pre-load infos for contacts
        contactInfoById = new HashMap<>();
        // Started after the map is created, because onLoadFinished puts loader 1's rows into
        // contactInfoById.
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.contact, menu);
        MenuItem searchMenu = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Reset first so that a menu without the search item leaves searchView null, which
        // setUserVisibleHint checks.
        searchView = null;
        if (searchMenu != null) {
            searchView = (SearchView) searchMenu.getActionView();
        }
        if (searchView != null)
        {
            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String s)
                {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s)
                {
                    filterContacts(s);
                    return true;
                }
            });
        }
    }

    public void filterContacts(String newText)
    {
        Logger.info("searchText() new text:  %s", newText);
        // Empty text becomes null so that "" and null count as the same filter. For example,
        // clearing the field twice restarts the loader only once, and typing "ann" when the filter
        // is already "ann" does nothing.
        String newFilter = TextUtils.isEmpty(newText) ? null : newText;
        // Don't do anything if the filter hasn't actually changed.
        if (searchText == null && newFilter == null) {
            return;
        }
        if (searchText != null && searchText.equals(newFilter)) {
            return;
        }
        searchText = newFilter;
        // Restarting (rather than initialising) loader 0 makes onCreateLoader build a new cursor loader with
        // the new searchText.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();
		rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);
		return rootView;
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		// The same insert intent as the add button, reached from the options menu instead.
		case R.id.add_contact:
			Intent addContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			startActivity(addContact);

			return true;
		default:
			return false;
		}
	}

	private final class SearchTextWatcher implements TextWatcher {

		SearchTextWatcher()
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the field rather than s; both hold the edited text, and filterContacts ignores
			// repeats.
			filterContacts(searchEditText.getText().toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

    @Override
    public final void onPause() {
        super.onPause();
        // Hides the side-index letter bubble and the keyboard whenever the fragment leaves the
        // foreground.
        scrollText.setVisibility(View.INVISIBLE);
		// dismiss keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

	@Override
	public final void onResume()
	{
		super.onResume();
		// Set so the next pre-draw pass queries the provider again, picking up contacts changed
		// while paused, such as one added through the add button.
		sideIndexPending = true;
		mainWindow.requestFocus();
		scrollText.setVisibility(View.INVISIBLE);

		// dismiss keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	//save instant state
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("fisrtLoad", firstLoad);
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	/**
	 * Custom adapter to display contacts with headers that display the name
	 * initial for each section
	 * 
	 */
	final class ContactCursorAdapter extends CursorAdapter
	{
		public ContactCursorAdapter()
		{
			// Created with no cursor and without auto-requery; loader 0 supplies and replaces the
			// cursor through swapCursor.
			super(appContext, null, false);
			new HashMap();
		}

		@Override
		public final boolean areAllItemsEnabled() {
            return false;
        }
		
		@Override
        public View newView(Context context, Cursor cursor,
                ViewGroup parent)
        {
			LayoutInflater inflater = ContactsFragment.this.getLayoutInflater();
            final View view = inflater.inflate(R.layout.phonebook_contact_row, null);
            view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            ContactViewHolder viewHolder = new ContactViewHolder();

            viewHolder.nameView = (TextView)view.findViewById(R.id.tvName);
            ImageView freeCallView = (ImageView) view.findViewById(R.id.callfree);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.contact_image);
            viewHolder.headerView = (TextView) view.findViewById(R.id.header);
            viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
            viewHolder.headLayout = (LinearLayout) view.findViewById(R.id.head);

            LinearLayout adContainer = (LinearLayout) view.findViewById(R.id.ad_container);

			// The header flag depends on the previous row, so it is recomputed on every bind in bindView
			// instead of trusting this value from view creation.
			viewHolder.firstOfSection = isFirstOfSection(cursor);

			view.setTag(viewHolder);

            return view;
        }
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			if (cursor == null)
				return;

			ContactViewHolder viewHolder = (ContactViewHolder)view.getTag();

			viewHolder.firstOfSection = isFirstOfSection(cursor);


			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			// Header visibility is left unchanged when the name is empty, since no initial can be
			// taken from it.
			if (!TextUtils.isEmpty(name) )
			{
				if (viewHolder.firstOfSection)
				{
					viewHolder.headLayout.setVisibility(View.VISIBLE);
					// A letter gives its uppercase initial and any other first character gives
					// "#"; by isFirstOfSection, a non-letter name only starts a section when there
					// is no previous name, as on the first row.
					viewHolder.headerView.setText(Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase() :"#");
				}
				else
				{
					viewHolder.headLayout.setVisibility(View.GONE);
				}
			}
			viewHolder.nameView.setText(name);


			// Both columns come from loader 0's projection, which is why that projection includes
			// the thumbnail URI.
			String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));


			// An empty URI is passed on as null, so ImageUtil receives null for every contact
			// without a thumbnail.
			if (TextUtils.isEmpty(imageUri))
			{
				ImageUtil.loadImageOrInitials(ContactsFragment.this.getActivity(), null, viewHolder.imageView, name);
			}
			else
			{
				ImageUtil.loadImageOrInitials(ContactsFragment.this.getActivity(), imageUri, viewHolder.imageView, name);
			}
			final int position = cursor.getPosition();
			// Listeners are replaced on each bind because recycled row views are rebound to other
			// contacts; the click listener carries this row's name, id and thumbnail.
			viewHolder.contentLayout.setOnClickListener(new com.elvalio.itelmobiledialer.phonebook.OpenDetailsClickListener(this, name, contactId, imageUri));
			view.setOnTouchListener(new ContactRowTouchListener());
		}

		public final void showContactDetails(String name, long id, String photoUri)
		{
			// Opens ShowDetailsActivity with the contact's name, id and photo URI under the keys
			// "name", "_id" and "photoURI".
			Intent intent = new Intent(getActivity(), ShowDetailsActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("_id", id);
			intent.putExtra("photoURI", photoUri);
			startActivity(intent);
		}

		// a row starts a new section when it is the first row or its initial differs from the previous row's
		public final boolean isFirstOfSection(Cursor cursor)
		{
			// The position is saved because the cursor is moved to the previous row and must be
			// put back; callers read the current row after this returns.
			int position = cursor.getPosition();
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String previousName;
			// On the first row, moveToPosition(-1) fails, so the previous name is empty and the
			// row always starts a section.
			if (cursor.moveToPosition(position - 1))
			{
				previousName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			else
			{
				previousName = "";
			}
			cursor.moveToPosition(position);
			if (previousName == null)
			{
				previousName = "";
			}
			// With a previous name, a row starts a section only if its initial is a letter that
			// differs from the previous initial, compared in English uppercase: "Bob" after "Anna"
			// gives true, "amy" after "Anna" gives false, and "1 Taxi" after "Zoe" gives false.
			if (!previousName.equalsIgnoreCase(""))
			{
				Locale locale = Locale.ENGLISH;
				if (!Character.isLetter(name.toUpperCase(locale).charAt(0)) || name.toUpperCase(locale)
						.substring(0, 1).equalsIgnoreCase(previousName.toUpperCase(locale).substring(0, 1)))
				{
					return false;
				}
			}
			return true;
		}
	}

	final class ScrollOffsetGestureListener extends
			GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			// The distances are the previous position minus the current one, so subtracting them
			// adds the finger's movement to the running offset.
			touchOffsetX -= distanceX;
			touchOffsetY -= distanceY;
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	final class SideIndexGestureListener extends
			GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			// Accumulated like the scroll offsets; the selection is updated only while both
			// offsets are non-negative.
			sideIndexOffsetX -= distanceX;
			sideIndexOffsetY -= distanceY;

			if (sideIndexOffsetX >= 0 && sideIndexOffsetY >= 0)
			{
				updateSideIndexSelection();
			}

			// Hides the letter bubble when either event is a finger lift.
			if (e1.getAction()==MotionEvent.ACTION_UP || e2.getAction()==MotionEvent.ACTION_UP)
			{
				scrollText.setVisibility(View.INVISIBLE);
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	@Override
	public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
		if (loader.getId() == 0) {
            // swapCursor, unlike changeCursor, hands back the old cursor without closing it.
            contactAdapter.swapCursor(cursor);

            // Sets the flag so the next pre-draw pass also runs loadContacts.
            sideIndexPending = true;
            if (cursor != null) {
                // Kept in sections so that updateSideIndexSelection maps touches against the same
                // table the side index shows.
                sections = CustomLinearLayout.buildSectionIndex(cursor);
                sideIndex.loadSideIndex(sections);
                scrollText.setVisibility(View.GONE);
            }
        } else if (cursor != null && cursor.moveToFirst()) {
            // load all contact info
            do {
                TypeLabel typeLabel = new TypeLabel();
                typeLabel.typeCode = cursor.getInt(cursor.getColumnIndex("_id"));
                typeLabel.label = cursor.getString(cursor.getColumnIndex("number"));
                cursor.getInt(cursor.getColumnIndex("presencestate"));
                cursor.getString(cursor.getColumnIndex("presencenote"));
                synchronized (contactInfoById) {
                    // typeCode holds the id as an int, so it is widened back to long for the key;
                    // the put is synchronized on the map, keeping it in step with other code that
                    // locks the same map.
                    contactInfoById.put((long) typeLabel.typeCode, typeLabel);
                }
            } while(cursor.moveToNext());
        }
	}
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader;
		if (id == 0) {
            // Favorites use their own loader; every other type runs the filtered Contacts query
            // below.
            if (contactType == ContactType.favorite) {
                loader = new FavoritesCursorLoader(this, getActivity());
            } else {
                projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                };
                Uri mRestrictedUri = ContactsContract.Contacts.CONTENT_URI;
                // Keeps only contacts with a phone number and a non-empty display name. Rows are
                // sorted by name, so rows with the same initial are adjacent, which
                // isFirstOfSection relies on.
                String selection = "(("+ ContactsContract.Contacts.DISPLAY_NAME + " NOT NULL) AND ("
                        + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                        + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
                if (!TextUtils.isEmpty(searchText)) {
                    // With search text, the filter URI is used and the text is encoded as a path
                    // segment, so characters such as "/" stay part of the query.
                    mRestrictedUri =
                            Uri.withAppendedPath(
                                    ContactsContract.Contacts.CONTENT_FILTER_URI,
                                    Uri.encode(searchText));
                }
                loader = new CursorLoader(getActivity(), mRestrictedUri, projection,
                        selection, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            }
		} else {
			// Loader 1 supplies the contact info rows read in onLoadFinished.
			loader = new ContactsCursorLoader(this, getActivity());
		}
		return loader;
	}
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            // The adapter drops its cursor so that no row reads from a cursor the loader is
            // releasing.
            contactAdapter.swapCursor(null);
        } else {
            contactInfoById.clear();
        }
    }
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// collapse the search view once the fragment is no longer visible
		if (searchView != null && !visible) {
			searchView.setIconified(true);
		}
	}

	// maps the touch position on the side index to a section and scrolls the list to it
	public final void updateSideIndexSelection()
	{
		// Does nothing until loader 0 has delivered sections. Each section gets an equal slice of
		// the side index height: with a 520 px index and 26 sections a slice is 20 px, so an
		// offset of 95 px selects section 4. Offsets past either end are clamped to the first or
		// last section.
		if (sections != null && sections.size() > 0)
		{
			double itemLength = (double) sideIndex.getHeight()
					/ (double) sections.size();
			int normalizedIndex = (int) (sideIndexOffsetY / itemLength);
			if (normalizedIndex >= sections.size())
			{
				normalizedIndex = sections.size() - 1;
				Logger.debug(" %s", normalizedIndex);
			}
			if (normalizedIndex < 0)
			{
				normalizedIndex = 0;
				Logger.debug(" %s", normalizedIndex);
			}
			Logger.debug(" %s", normalizedIndex);
			Object[] section = sections.get(normalizedIndex);
			final String sectionTitle = (String) section[0];

			scrollText.setVisibility(View.VISIBLE);
			// The bubble text is set in a posted runnable, so it changes on a later pass of the
			// main loop, after this touch event is handled.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollText.setText(sectionTitle);
				}
			});

			// section[1] is read through toString, so any stored type whose text is an integer
			// works; a negative start position selects row 0.
			int selectionIndex = Integer.parseInt(section[1].toString());
			getListView().setSelection(selectionIndex < 0 ? 0 : selectionIndex);
		}
	}

	private static class SideIndexTouchListener implements OnTouchListener
	{
		private final ContactsFragment fragment;

		SideIndexTouchListener(ContactsFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Every touch event, not only the first, copies the touch position into the shared
			// offsets and updates the selection; lifting the finger restores the normal background
			// and hides the bubble.
			fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_pressed);

			fragment.sideIndexOffsetX = motionEvent.getX();
			fragment.sideIndexOffsetY = motionEvent.getY();
			fragment.updateSideIndexSelection();
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				fragment.scrollText.setVisibility(View.INVISIBLE);
				fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
			}
			return true;
		}
	}

	private final class OpenDetailsClickListener implements OnClickListener
	{
		private final long contactId;
		private final String imageUri;
		private final String name;
		private final ContactCursorAdapter adapter;

		private OpenDetailsClickListener(final ContactCursorAdapter adapter,
				String nameDisplay, long contactId,
				String thumbnailUri)
		{
			this.adapter = adapter;
			this.name = nameDisplay;
			this.imageUri = thumbnailUri;
			this.contactId = contactId;
		}

		@Override
		public void onClick(View v)
		{
			// Clears firstLoad, the value saved and restored across recreation, then opens the
			// system contact view for this id.
			firstLoad = false;

			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId))));
		}
	}

	private final class ContactRowTouchListener implements OnTouchListener
	{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Masking drops the pointer index bits so that multi-touch variants of these actions
			// still match.
			switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundResource(R.drawable.phonebook_button_rectangular_press);
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundResource(R.drawable.phonebook_list_background_activated);
				break;
			}
			// Returns false so the row's own click handling still receives the event.
			return false;
		}
	}


}
