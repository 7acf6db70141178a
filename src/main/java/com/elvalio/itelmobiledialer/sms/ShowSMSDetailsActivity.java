/*
 * Shows one SMS thread: a header with the contact's name, photo and number, the message list, and
 * a compose box with an emoticon pad. The intent's number extra is normalized into the static
 * selectedNumber, which SMSDetailsLoader queries in the background; onLoadFinished swaps the
 * cursor into MessageCursorAdapter and posts a scroll. Binding the first row after a load that
 * changed the row count restarts the loader, and this repeats until a load returns the same count
 * as the one before. Sending goes out as a local broadcast, while copying and deleting go through
 * ContactRepository.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import adapter.CursorListAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;
import app.contacts.ContactRepository;
import logging.Logger;
import app.store.StringMaps;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the raw LoaderCallbacks type, so loader data arrives as Object and is cast to Cursor
 * in onLoadFinished.
 */
public class ShowSMSDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {
    /**
     * Static so the loader and the delete button read the current thread's number; a second
     * instance overwrites it for all, so each screen sets its own again in onResume.
     */
    public static String selectedNumber = "";
    /**
     * Shared repository instance, also read by SMSDetailsLoader from its background thread.
     */
    ContactRepository smsDatabase;
    private MessageCursorAdapter messageAdapter;
    private TextView contactNameView;
    private ImageView contactImageView;
    private TextView contactNumberView;
    private Button deleteThreadButton;
    /**
     * Written by SMSDetailsLoader with the loaded cursor's count, then read in onLoadFinished.
     */
    int rowCount = 0;
    /**
     * firstVisiblePosition and scrollOffset are captured on every bindView and restored in
     * onLoadFinished after each cursor swap.
     */
    private int firstVisiblePosition = 0;
    private int scrollOffset = 0;
    /**
     * Count of the last load whose count differed from the one before; starts at 0.
     */
    private int previousRowCount = 0;
    ListView smsListView = null;
    /**
     * False until a load returns the same row count as the previous one; while false, binding row
     * 0 restarts the loader.
     */
    private boolean upToDate = false;
    /**
     * Tracks the pad's state for the toggle button; onBackPressed checks the view's visibility
     * instead.
     */
    private boolean emoticonPadVisible = false;
    private GridView emoticonPadView = null;
    private EditText messageEditText = null;
    /**
     * Row the posted ScrollToSelectionRunnable scrolls to; set in onLoadFinished.
     */
    int selectionIndex = 0;
    /**
     * Created with the activity so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver();

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);
        setContentView(R.layout.sms_show_details_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.title_sms_details));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        new Handler();
        this.smsDatabase = ContactRepository.getInstance(this);
        this.contactNameView = (TextView) findViewById(R.id.contact_name);
        this.contactImageView = (ImageView) findViewById(R.id.contact_image);
        this.contactNumberView = (TextView) findViewById(R.id.contact_number);
        this.deleteThreadButton = (Button) findViewById(R.id.delete_sms_thread);
        messageEditText = (EditText) findViewById(R.id.sms_message_text);
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
                // Returning false lets the editor action run its default handling.
                ShowSMSDetailsActivity.this.findViewById(R.id.emo_pad).setVisibility(View.GONE);
                return false;
            }
        });
        emoticonPadView = (GridView) findViewById(R.id.emo_pad);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        // Fits as many 50 dp columns as the screen width allows, truncating: a 1080-pixel screen
        // at density 3.0 gives 1080 / 150 = 7.2, so 7 columns.
        emoticonPadView.setNumColumns((int) (((float) screenWidth) / (50.0f * getResources().getDisplayMetrics().density)));
        emoticonPadView.setAdapter(new EmoticonAdapter(EmoticonParser.emoticonList));
        ((ImageButton) findViewById(R.id.button_emoticon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ShowSMSDetailsActivity.this.emoticonPadVisible) {
                    ShowSMSDetailsActivity.this.emoticonPadVisible = false;
                    ShowSMSDetailsActivity.this.emoticonPadView.setVisibility(View.GONE);
                    return;
                }
                ShowSMSDetailsActivity.this.emoticonPadVisible = true;
                ShowSMSDetailsActivity.this.emoticonPadView.setVisibility(View.VISIBLE);
            }
        });
        // Without extras the header stays empty and selectedNumber keeps the value it last held.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            selectedNumber = b.getString("number");
            // The normalized number is the key for the name lookup, the photo map and every
            // repository call below.
            selectedNumber = smsDatabase.normalizeNumber(selectedNumber);
            String name = ContactLookup.getContactName(this, selectedNumber);
            // With a known name the header shows the name above the number; otherwise the number
            // fills the name slot and the number line reads "Unknown".
            if (!TextUtils.isEmpty(name)) {
                this.contactNumberView.setText(selectedNumber);
            } else {
                name = selectedNumber;
                this.contactNumberView.setText("Unknown");
            }
            this.contactNameView.setText(name);
            ImageUtil.loadImageOrInitials(this, StringMaps.contactPhotoUris.get(selectedNumber), this.contactImageView, name);
        }
        // Registered with the local broadcast manager, so only broadcasts sent within this app can
        // reach it; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        this.smsListView = (ListView) findViewById(R.id.sms_list);
        messageAdapter = new MessageCursorAdapter();
        this.smsListView.setAdapter(this.messageAdapter);
        // Long presses reach the context menu through RowLongClickListener, because the row layout
        // takes the long click itself.
        registerForContextMenu(smsListView);
        // Loader id 0 is the only one used; bindView restarts the same id, and onCreateLoader
        // ignores the id and always builds an SMSDetailsLoader.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        this.deleteThreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes by the static number, then finishes the activity.
                ContactRepository.getInstance(ShowSMSDetailsActivity.this.getApplicationContext()).deleteThread(ShowSMSDetailsActivity.selectedNumber);
                ShowSMSDetailsActivity.this.finish();
            }
        });
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Repeats onCreate's normalization of the extra but leaves the header untouched.
        if (getIntent().getExtras() != null) {
            selectedNumber = smsDatabase.normalizeNumber(getIntent().getExtras().getString("number"));
        }
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it also closes an open emoticon
        // pad first; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Loader onCreateLoader(int i, Bundle args) {
        return new SMSDetailsLoader(this, this);
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        this.messageAdapter.swapCursor(cursor);
        // Returns the list to the position bindView last recorded, since swapping the cursor
        // rebinds the rows.
        this.smsListView.setSelectionFromTop(this.firstVisiblePosition, this.scrollOffset);
        Logger.debug(" %s", Boolean.FALSE);
        // The scroll target is capped at row 20
        this.selectionIndex = this.rowCount;
        // For 8 rows the target is row 8, one past the last index 7; for 35 rows it is row 20.
        if (this.rowCount > 20) {
            this.selectionIndex = 20;
        }
        Logger.debug(" %s", Integer.valueOf(this.selectionIndex));
        // A changed count posts the scroll and clears upToDate, so the next bind of row 0 restarts
        // the loader; an unchanged count ends that cycle. For example, counts 12 then 12: the
        // first load scrolls and reloads, and the second sets upToDate.
        if (this.rowCount != this.previousRowCount) {
            this.smsListView.post(new ScrollToSelectionRunnable(this));
            this.previousRowCount = cursor.getCount();
            this.upToDate = false;
            return;
        }
        this.upToDate = true;
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Removes the adapter's cursor once the loader's data is no longer available.
        this.messageAdapter.swapCursor(null);
    }

    @Override
    public final void onBackPressed() {
        // Back first closes an open emoticon pad instead of leaving.
        if (this.emoticonPadView.getVisibility() == View.VISIBLE) {
            this.emoticonPadVisible = false;
            this.emoticonPadView.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Hides the emoticon pad, broadcasts the typed text locally with the extras sendsms, to1 (a
     * one-element array holding selectedNumber) and compose, then empties the box; an empty box is
     * broadcast as well.
     */
    public void onClick(View view) {
        this.emoticonPadVisible = false;
        this.emoticonPadView.setVisibility(View.GONE);
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("sendsms", "");
        i.putExtra("to1", new String[]{selectedNumber});
        i.putExtra("compose", this.messageEditText.getText().toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        this.messageEditText.setText("");
    }

    public final void insertEmoticon(int index) {
        // Appends the shortcut found under index in EmoticonParser.emoticonsById to the end of the
        // text, not at the caret; setTextKeepState tries to keep the current selection.
        this.messageEditText.setTextKeepState(this.messageEditText.getText() + EmoticonParser.emoticonsById.get(index).shortcut);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.context_menu_edit_options, menu);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        switch (item.getItemId()) {
            case R.id.copy_item:
                // info.id is the adapter's row id for the long-pressed row and is passed to the
                // repository as a string.
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    ((ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("message", ContactRepository.getInstance(this).getMessageContent(info.id + "")));
                    Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show();
                }
                // Returns true even when no menu info is present, so the item counts as handled.
                return true;
            case R.id.delete_item:
                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (info != null) {
                    ContactRepository.getInstance(this).deleteMessage(info.id + "");
                    Toast.makeText(this, "Message deleted successfully", Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                // Items this menu does not define are passed on to the superclass.
                return super.onContextItemSelected(item);
        }
    }

    /** Nothing sends the dial pad's broadcast while a thread is open. */
    static final class DialpadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Holds the row views found in newView so that bindView can fill them without searching again.
     */
    static final class MessageViewHolder {
        TextView contentView;
        LinearLayout rowLayout;
        TextView timeView;
        ImageView typeIconView;

        MessageViewHolder() {
        }
    }

    /**
     * Holds a grid cell's views so that recycled cells skip the lookups.
     */
    private static final class EmoticonViewHolder {
        TextView shortcutView;
        ImageView iconView;

        private EmoticonViewHolder() {
        }
    }

    /**
     * Each bind also records the list's scroll position on the activity and may restart the
     * loader, so binding has effects beyond filling a row.
     */
    final class MessageCursorAdapter extends CursorListAdapter {

        public MessageCursorAdapter() {
            super(ShowSMSDetailsActivity.this, true);
        }

        @Override
        public final View newView(Context context, Cursor c, ViewGroup parent) {
            // Inflated without a parent, so the row layout's own root layout params are not
            // applied.
            View v = ShowSMSDetailsActivity.this.getLayoutInflater().inflate(R.layout.sms_show_details_layout_row, null);
            MessageViewHolder holder = new MessageViewHolder();
            holder.rowLayout = (LinearLayout) v.findViewById(R.id.sms_content);
            holder.contentView = (TextView) v.findViewById(R.id.content_text);
            holder.timeView = (TextView) v.findViewById(R.id.pcl_time);
            holder.typeIconView = (ImageView) v.findViewById(R.id.pcl_type);
            // One listener per row view, kept as the view is recycled; it finds its row from the
            // clicked view, not from a stored position.
            holder.rowLayout.setOnLongClickListener(new RowLongClickListener());
            v.setTag(holder);
            return v;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            MessageViewHolder holder = (MessageViewHolder) view.getTag();
            ShowSMSDetailsActivity showSMSDetailsActivity = ShowSMSDetailsActivity.this;
            // getChildAt(0) is the topmost visible child; its top, negative when partly scrolled
            // off, becomes the offset, and with no children the offset is 0.
            showSMSDetailsActivity.firstVisiblePosition = showSMSDetailsActivity.smsListView.getFirstVisiblePosition();
            View v = ShowSMSDetailsActivity.this.smsListView.getChildAt(0);
            int i = 0;
            if (v != null) {
                i = v.getTop();
            }
            ShowSMSDetailsActivity.this.scrollOffset = i;
            String messageContent = cursor.getString(cursor.getColumnIndex("content"));
            Long time = cursor.getLong(cursor.getColumnIndex("date"));
            short messageType = cursor.getShort(cursor.getColumnIndex("type"));
            holder.contentView.setText(EmoticonParser.addEmoticonSpans(context, messageContent));
            // The date column is read as epoch milliseconds and formatted in the device locale.
            holder.timeView.setText(new Date(time.longValue()).toLocaleString());
            // Type 1 gets sms_failed, type 2 gets ims_sending_pending, and any other value gets
            // sms_successful.
            if (messageType == 1) {
                holder.typeIconView.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(R.drawable.sms_failed));
            } else if (messageType == 2) {
                holder.typeIconView.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(R.drawable.ims_sending_pending));
            } else {
                holder.typeIconView.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(R.drawable.sms_successful));
            }
            // Reloads the thread when the first row is bound after a load that changed the row count
            if (cursor.getPosition() == 0 && !ShowSMSDetailsActivity.this.upToDate) {
                LoaderManager.getInstance(ShowSMSDetailsActivity.this).restartLoader(0, null, ShowSMSDetailsActivity.this);
            }
        }

        final class RowLongClickListener implements View.OnLongClickListener {
            RowLongClickListener() {
            }

            @Override
            public final boolean onLongClick(View v) {
                // The long click is taken by the row layout, so the list's context menu is opened
                // by hand, for the row that holds v (its menuInfo carries the row's id).
                ShowSMSDetailsActivity.this.smsListView.showContextMenuForChild(v);
                // Returning true consumes the long click, so no further long-click handling runs.
                return true;
            }
        }
    }

    /**
     * Feeds the emoticon grid from the list it is given; tapping a cell inserts that emoticon's
     * shortcut into the compose box.
     */
    public final class EmoticonAdapter extends BaseAdapter {
        private ArrayList<Emoticon> emoticons;

        public EmoticonAdapter(ArrayList<Emoticon> emoticons) {
            this.emoticons = emoticons;
        }

        @Override
        public final int getCount() {
            return this.emoticons.size();
        }

        @Override
        public final Object getItem(int i) {
            return this.emoticons.get(i);
        }

        @Override
        public final long getItemId(int i) {
            // Item ids are grid positions, not the emoticons' own index values.
            return i;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            final EmoticonViewHolder holder;
            // Inflates a cell only when there is no view to recycle; recycled views carry their
            // holder in the tag.
            if (view == null) {
                view = ShowSMSDetailsActivity.this.getLayoutInflater().inflate(R.layout.emoticons_layout, null);
                holder = new EmoticonViewHolder();
                holder.shortcutView = (TextView) view.findViewById(R.id.emo_shortcut);
                holder.iconView = (ImageView) view.findViewById(R.id.emo_icon);
                view.setTag(holder);
            } else {
                holder = (EmoticonViewHolder) view.getTag();
            }
            final Emoticon emoticon = this.emoticons.get(position);
            holder.iconView.setImageDrawable(ShowSMSDetailsActivity.this.getResources().getDrawable(emoticon.iconResId));
            holder.shortcutView.setText(emoticon.shortcut);
            // A fresh listener is set on every call because recycled cells change emoticon; it
            // passes emoticon.index, the emoticon's own index rather than the grid position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowSMSDetailsActivity.this.insertEmoticon(emoticon.index);
                }
            });
            return view;
        }
    }
}
