/*
 * Shows one contact. It reads the name, id and photo URI from the launching intent, queries that
 * contact's phone numbers from the system contacts provider, and lists them with call and SMS
 * buttons. Each number becomes a LogKey holding the number, a type label, the starred flag and a
 * ContactRepository count. The options menu opens the system editor or toggles the contact's
 * starred state. The star icon is recomputed from ContactLookup when the menu is built and after
 * each toggle. Row buttons go through CallClickListener and SmsClickListener, which read the
 * number kept in the row's ViewHolder.
 */
package com.elvalio.itelmobiledialer.phonebook;

import app.contacts.ContactRepository;
import app.contacts.LogKey;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import logging.Logger;

import java.util.ArrayList;

public class ShowDetailsActivity extends BaseActivity {

	public static final int DEFAULT_VALUE = 0;
	private ListView phoneNumberList;
	private ImageView contactImage;
    private String contactName = null;
    private String photoUri = null;
    /**
     * Stays null until onCreate fills it. The menu handlers unbox it to build selections and URIs.
     */
    private Long contactId = null;
	@SuppressLint("NewApi")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);

		setContentView(R.layout.phonebook_show_details);

		Handler handler = new Handler(getMainLooper());

		// Setup toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getString(R.string.info));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		contactName = getIntent().getStringExtra("name");
        // A missing "_id" extra yields -1, which then appears as "-1" in the selection below and
        // in the edit and favorite actions.
        contactId = getIntent().getLongExtra("_id", -1);
        photoUri = getIntent().getStringExtra("photoURI");
        String id = contactId + "";

        Uri contentUri = Phone.CONTENT_URI;
		// Query and loop for every phone number of the contact
		final String[] projection = { CommonDataKinds.Phone._ID, CommonDataKinds.Phone.CONTACT_ID,
				CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.STARRED, Phone.TYPE, };
		// The id is inlined as a quoted literal. For example, id 42 gives contact_id = '42'.
		final String selection = CommonDataKinds.Phone.CONTACT_ID + " = '" + id + "'";
		final ArrayList<LogKey> logKeyList;

        // Rows come sorted by number with the localized collation. A null cursor takes the branch
        // that leaves an empty list.
        Cursor cursor = getContentResolver().query(contentUri,
                projection, selection, null, CommonDataKinds.Phone.NUMBER + " COLLATE LOCALIZED ASC");

        if (cursor == null) {
            logKeyList = new ArrayList<>();
        } else {
            final int phoneNoColumn = cursor
                    .getColumnIndex(CommonDataKinds.Phone.NUMBER);
            final int displayNameColumn = cursor
                    .getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
            final int phoneTypeColumn = cursor.getColumnIndex(Phone.TYPE);
            final int favoriteColum = cursor.getColumnIndex(CommonDataKinds.Phone.STARRED);

            // Codes 1, 2 and 3 are Phone.TYPE_HOME, TYPE_MOBILE and TYPE_WORK. Every other code,
            // custom types included, maps to the fourth label, which is why phoneType has one
            // entry more than phoneTypeCode.
            final String phoneType[] = {"Home", "Mobile", "work", "other"};
            final int phoneTypeCode[] = {1, 2, 3};

            logKeyList = new ArrayList<>();
            LogKey logKey = null;

            while (cursor.moveToNext()) {
                logKey = new LogKey();
                logKey.name = cursor.getString(displayNameColumn);
                logKey.callerId = cursor
                        .getString(phoneNoColumn);
                // LogKey fields are reused here. messageContent holds the STARRED column as text,
                // and count holds ContactRepository's count for this number.
                logKey.messageContent = cursor
                        .getString(favoriteColum);
                logKey.count = ContactRepository.getInstance(this).countByCallerId(logKey.callerId);
                Logger.debug(logKey.callerId);

                // For example, TYPE 2 gives "Mobile" and TYPE 7 gives "other". The label is stored
                // in LogKey.number, while the number itself stays in callerId.
                int index = cursor.getInt(phoneTypeColumn);
                if (index == phoneTypeCode[0]) {
                    logKey.number = phoneType[0];
                } else if (index == phoneTypeCode[1]) {
                    logKey.number = phoneType[1];
                } else if (index == phoneTypeCode[2]) {
                    logKey.number = phoneType[2];
                } else {
                    logKey.number = phoneType[3];
                }

                // contains uses LogKey.equals, so a row is dropped only when LogKey judges it
                // equal to one already added.
                if (!logKeyList.contains(logKey)) {
                    logKeyList.add(logKey);
                }
            }
            // The cursor is closed once every row has been copied, because the adapter works from
            // logKeyList and not from the cursor.
            cursor.close();
        }

        contactImage = findViewById(R.id.contact_image);

        // Display contact image
        if (TextUtils.isEmpty(photoUri)) {
            ImageUtil.loadImageOrInitials(this, null, contactImage, contactName);
        } else {
            ImageUtil.loadImageOrInitials(this, photoUri, contactImage, contactName);
        }

        TextView textView = findViewById(R.id.display_name);
        phoneNumberList = findViewById(R.id.phoneno);

        textView.setText(contactName);
        // logKeyList is empty when the query returned no cursor.
        phoneNumberList.setAdapter(new NumberAdapter(this, logKeyList));
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	// Update the favorite icon for the specific cuntact
	private void updateFavoriteIcon(final MenuItem favoriteItem) {

		// A menu without a favorite entry leaves nothing to update.
		if (favoriteItem == null) {
			return;
		}

		boolean isFavorite = false;

		// A lookup failure is logged and leaves isFavorite false, so the item shows the empty star
		// and the set-favorite title.
		try {
			isFavorite = ContactLookup.isFavorite(this, "" + contactId);
		} catch (Exception e) {
            Logger.error("Could not load favourite data. cause (" + e.getMessage() + ")");
		}

		int titleResId;

		if (isFavorite) {
			favoriteItem.setIcon(R.drawable.ic_action_star_filled);
			titleResId = R.string.remove_favorite;
		} else {
			favoriteItem.setIcon(R.drawable.ic_action_star_border);
			titleResId = R.string.set_favorite;
		}

		favoriteItem.setTitle(titleResId);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.contact_details, menu);

		// Sets the initial star state from the provider. Later changes are redrawn by
		// onOptionsItemSelected.
		final MenuItem favoriteItem = menu.findItem(R.id.favorite);
		updateFavoriteIcon(favoriteItem);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.editContact:
			Intent intent = new Intent(Intent.ACTION_EDIT);
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			intent.setData(uri);

			startActivity(intent);

			break;

		case R.id.favorite:

			ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
			
			// The current state is read again from the provider and the opposite value is written,
			// so the toggle follows the stored state rather than the icon.
			if (!ContactLookup.isFavorite(this, "" + contactId)) {
					
				operationList.add(ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
						.withSelection(BaseColumns._ID + "=?", new String[] { String.valueOf(contactId) })
						.withValue(Contacts.STARRED, "1").build());
				
				Logger.debug("Adding");
				
			} else {
				
				operationList.add(ContentProviderOperation.newUpdate(Contacts.CONTENT_URI)
						.withSelection(BaseColumns._ID + "=?", new String[] { String.valueOf(contactId) })
						.withValue(Contacts.STARRED, "0").build());
				
				Logger.debug("Removing");
				
			}

			try {
                // The batch holds exactly one update. Any exception is only printed, and the icon
                // is refreshed afterwards either way, so it shows whatever the provider now
                // reports.
                getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                Logger.debug("Successfull");
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			
			updateFavoriteIcon(item);

			break;

		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		// Every branch ends here, so the superclass result is returned even for items handled
		// above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	/**
	 * Binds each LogKey to a phonebook_number_row view. activity is always the enclosing
	 * ShowDetailsActivity, whatever context is passed in, and the click listeners use it to reach
	 * LocalBroadcastManager.
	 */
	final class NumberAdapter extends ArrayAdapter<LogKey> {
        final ShowDetailsActivity activity;

		public NumberAdapter(final Context context,
				final ArrayList<LogKey> objects) {
			super(context, R.layout.phonebook_number_row, objects);
			activity = ShowDetailsActivity.this;
		}

		@Override
		public final View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;

			// Rows are inflated only when no recycled view is offered. The holder is stored as the
			// view's tag so a reused row skips the lookups.
			if (convertView == null) {
				final LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.phonebook_number_row,
						parent, false);

				holder = new ViewHolder();
				holder.numberView = (TextView) convertView
						.findViewById(R.id.number);
				holder.typeView = (TextView) convertView.findViewById(R.id.type);
				ImageView callfree = (ImageView) convertView.findViewById(R.id.callfree);
				holder.callButton = (ImageButton) convertView.findViewById(R.id.call_button);
				holder.smsButton = (ImageButton) convertView.findViewById(R.id.sms_button);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reassigned on every bind, so the listeners set below act on the number of the row
			// now shown and not the row the view was first built for.
			holder.number = getItem(position).callerId;
			holder.numberView.setText(getItem(position).callerId);
			holder.typeView.setText(getItem(position).number);
			int callFree = getItem(position).count;

            // Visibility is set in both cases because a recycled row may still carry the previous
            // state. SIPProvider's SMS flag decides it.
            if(!SIPProvider.getConfig().SMS){
            	holder.smsButton.setVisibility(View.GONE);
            }
            else {
            	holder.smsButton.setVisibility(View.VISIBLE);
            }
            

			// New listeners are attached on every bind. They keep the holder and not a copy of the
			// number, so a tap uses holder.number as it is at that moment.
			holder.callButton.setOnClickListener(new CallClickListener(this, holder));
			holder.smsButton.setOnClickListener(new SmsClickListener(this, holder));
            
			return convertView;
		}
	}


    /** Auxiliary class for caching data. */
    static final class ViewHolder {
        TextView numberView;
        TextView typeView;
        ImageButton callButton;
        ImageButton smsButton;
        /**
         * Holds the raw callerId text, and the listeners strip non-digits from it when clicked.
         */
        String number;
    }

}
