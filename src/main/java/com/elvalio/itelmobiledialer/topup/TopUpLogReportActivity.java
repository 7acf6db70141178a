/*
 * Shows the stored top-up log as a sectioned list and refreshes the status of top-ups still marked
 * pending. onCreate builds the HistoryAdapter and starts loader 0; onCreateLoader supplies a
 * TopUpLogLoader, onLoadFinished hands its Cursor to the adapter, and onLoaderReset clears it.
 * In onResume and on the reload menu item,
 * pending ids from ContactRepository start a CheckTopUpStatusTask. statusReceiver is registered
 * only between onResume and onPause; it copies each entry of the shared TopUpClient.topUpStatuses
 * into the repository and dismisses the shared progress dialog. Leaving by back closes the
 * TopUpClient connection on a worker thread, while the new top-up button connects first and then
 * opens MobileTopUpActivity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import common.CursorSectionAdapter;
import app.contacts.ContactRepository;
import app.store.StringMaps;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Acts as its own loader callback object; the three loader callbacks feed
 * and clear the adapter's cursor.
 */
public class TopUpLogReportActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private ListView historyList;
    private HistoryAdapter adapter;
    private ContactRepository topUpDatabase;
    /**
     * Shared TopUpClient instance used for the connection, the socket, the credentials sent on
     * exit and the topUpStatuses list read by statusReceiver.
     */
    TopUpClient topUpManager;
    /**
     * Created in onCreate on the main thread, so background tasks can post toasts back to the UI
     * through it.
     */
    Handler handler;
    /**
     * Refilled from the repository on every resume and reload; only its length is checked here,
     * and a status check runs only when it is non-empty.
     */
    String[] pendingIds;
    Cursor cursor = null;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.setCursor(cursor);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);
        setContentView(R.layout.activity_mtu_log);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        topUpManager = TopUpClient.getInstance(this);
        topUpDatabase = ContactRepository.getInstance(this);
        handler = new Handler();

        historyList = (ListView) findViewById(R.id.topup_history);
        adapter = new HistoryAdapter();
        historyList.setAdapter(adapter);

        // Contact names and photos are looked up in StringMaps at draw time, so a redraw after
        // contacts finish loading replaces bare numbers with names.
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsReceiver, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));

        // Starts loader id 0 with this activity as callbacks; onCreateLoader is asked for the loader
        // and onLoadFinished later receives its cursor.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
           Bundle bundle=intent.getExtras();
            // Only broadcasts whose extras contain this key cause a redraw; any other intent on
            // the same filter is ignored.
            if(bundle!=null && bundle.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")) {
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver never outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsReceiver);
        LoaderManager.getInstance(this).destroyLoader(0);
        super.onDestroy();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passes a null cursor to the adapter so the list stops reading from the old one before
        // the redraw.
        adapter.setCursor(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topuplog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.reload) {
            // Reload repeats the pending check from onResume, but on demand, and tells the user
            // with a toast when there is nothing pending.
            pendingIds = topUpDatabase.getPendingIds();
            if (pendingIds.length > 0) {
                CheckTopUpStatusTask checkStatus = new CheckTopUpStatusTask(this);
                checkStatus.execute(new String[]{""});
            } else {
                Toast.makeText(this, getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume, so status broadcasts are handled only while the
        // activity is in the foreground.
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // registered before the check is sent, so that a quick answer is not missed
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
        registerReceiver(statusReceiver, filter);
        // Ask the server for the state of any top-ups still pending
        pendingIds = topUpDatabase.getPendingIds();
        if (pendingIds.length > 0) {
            CheckTopUpStatusTask checkStatus = new CheckTopUpStatusTask(this);
            checkStatus.execute(new String[]{""});
        }
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new TopUpLogLoader(TopUpLogReportActivity.this, TopUpLogReportActivity.this);
    }

    @Override
    public void onBackPressed() {
        // Closes the shared progress dialog before leaving, so it is not left showing.
        TopUpClient.progressDialog.dismiss();
        // Socket I/O runs on a separate thread because Android does not allow network work on the
        // main thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The closing message is sent only while still connected, but disconnect is
                    // always attempted; any exception is printed and swallowed so leaving is never
                    // blocked.
                    if (topUpManager.isConnected()) {
                        TopUpClient.signOff(topUpManager.getSocket(), TopUpClient.loginId, TopUpClient.loginSignature(topUpManager.password + TopUpClient.loginId + TopUpClient.loginSecret));
                    }
                    topUpManager.disconnect();
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        });
        thread.start();
        super.onBackPressed();

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    /**
     * Click handler for the screen's buttons: cancel finishes the activity, and new top-up
     * connects in the background before opening MobileTopUpActivity.
     */
    public void onClick(View mtuEntry) {
        switch (mtuEntry.getId()) {
            case R.id.cancel_topup:
                finish();
                break;
            case R.id.new_topup:
                ReportTask task = new ReportTask() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Connects only when not already connected, then checks again because
                        // connect can fail and leave the client disconnected.
                        if (!topUpManager.isConnected()) {
                            topUpManager.connect();

                        }
                        if (topUpManager.isConnected()) {
                            Intent newTopUp = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
                            startActivity(newTopUp);
                        } else {
                            TopUpClient.progressDialog.dismiss();
                            // doInBackground is not on the UI thread, so the toast has to go
                            // through the handler.
                            handler.post(new ConnectionClosedToast(this));

                        }
                        return null;
                    }

                };
                task.execute();
                break;
            default:
                break;
        }


    }

    /** The new top-up button's task; it connects before MobileTopUpActivity opens. */
    abstract class ReportTask extends AsyncTask<Void, Void, Void> {
        final TopUpLogReportActivity activity = TopUpLogReportActivity.this;
    }

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the top-up status action is handled; it is also the only action in the filter
            // set up in onResume.
            if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
                // Each status and transaction id arrives as text and is parsed to int before the
                // repository update; for example status "1" with id "42" becomes
                // updateTopUpStatus(1, 42), and that row later draws as success.
                for (int i = 0; i < topUpManager.topUpStatuses.size(); i++) {
                    int status = Integer.parseInt(topUpManager.topUpStatuses.get(i).statusId);
                    int transaction_id = Integer.parseInt(topUpManager.topUpStatuses.get(i).topUpId);
                    topUpDatabase.updateTopUpStatus(status, transaction_id);
                }
                // The dialog is closed only after every status has been written.
                TopUpClient.progressDialog.dismiss();
            }
        }
    };

    /**
     * Caches a row's views; viewType records which layout the views came from, so a recycled view
     * of the other type has them fetched again. Header rows fill only timeView.
     */
    static final class ViewHolder {
        int viewType;
        TextView nameView;
        TextView numberView;
        ImageView contactImage;
        TextView typeView;
        TextView timeView;
        TextView durationView;
    }

    /**
     * Rows of view type 0 are log entries read from the cursor; every other type is a section
     * header whose text comes from sectionHeaders at the same position.
     */
    private final class HistoryAdapter extends CursorSectionAdapter {
        public HistoryAdapter() {
            super(null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            // Nothing is bound when the cursor is empty, and the recycled view is returned
            // unchanged.
            if (cursor.getCount() > 0) {
                if (type == 0) {
                    if (view == null) {
                        view = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                        ViewHolder holder = new ViewHolder();
                        holder.viewType = type;
                        holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
                        holder.typeView = (TextView) view.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                        holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
                        view.setTag(holder);
                    } else {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        if (holder.viewType != type) {
                            holder.viewType = type;
                            holder.nameView = (TextView) view.findViewById(R.id.pcl_name);
                            holder.typeView = (TextView) view.findViewById(R.id.pcl_type);
                            holder.numberView = (TextView) view.findViewById(R.id.pcl_number);
                            holder.timeView = (TextView) view.findViewById(R.id.pcl_time);
                            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                            holder.durationView = (TextView) view.findViewById(R.id.pcl_duration);
                        }

                    }
                    // Skip the header rows above this position to reach the cursor row
                    cursor.moveToPosition(position - sectionOffsets.get(position).intValue());
                    // With two headers above list position 5, the offset is 2 and these columns
                    // come from cursor row 3.
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String amount=cursor.getString(cursor.getColumnIndex("amount"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    // When there is no stored name for the number, the number goes in the name
                    // slot, "unknown" goes under it, and the number stands in as the name used for
                    // the avatar initials.
                    String name=StringMaps.contactNames.get(number);
                    if (name != null && !name.equals("")) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        holder.nameView.setText(name);
                        holder.numberView.setText(number);
                    }
                    else {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        holder.nameView.setText(number);
                        holder.numberView.setText(getString(R.string.unknown));
                        name = number;
                    }
                   ViewHolder  holder = (ViewHolder) view.getTag();
                    // Only the short time of day is shown on each row.
                    DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
                    holder.timeView.setText(timeFormatter.format(new Date(date)));
                    // Status 1 draws as green success and 0 as red failed; any other value, such
                    // as 2, draws as orange pending.
                    if (status == 1) {
                        holder.typeView.setText(getString(R.string.success));
                        holder.typeView.setTextColor(getResources().getColor(R.color.appGreen));
                    } else if (status == 0) {
                        holder.typeView.setText(getString(R.string.failed));
                        holder.typeView.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        holder.typeView.setText(getString(R.string.pending));
                        holder.typeView.setTextColor(getResources().getColor(R.color.orange));
                    }

                    // A missing or empty lookup uri is passed as null, so ImageUtil gets no image
                    // source and only the name.
                    String uri = StringMaps.contactPhotoUris.get(number);
                    if (TextUtils.isEmpty(uri)) {
                        ImageUtil.loadImageOrInitials(TopUpLogReportActivity.this, null, holder.contactImage, name);
                    } else {
                        ImageUtil.loadImageOrInitials(TopUpLogReportActivity.this, uri, holder.contactImage, name);
                    }

                    // The amount is shown in the view held as durationView.
                    holder.durationView.setText(getString(R.string.amount) + ": " + amount);
                    cursor.getLong(cursor.getColumnIndex("_id"));

                } else {
                    if (view == null) {
                        // Header branch: inflates or re-fetches the header layout, then sets its
                        // single text view.
                        view = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                        ViewHolder holder = new ViewHolder();
                        holder.viewType = type;
                        holder.timeView = (TextView) view.findViewById(R.id.pcl_header);
                        view.setTag(holder);
                    } else {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        if (holder.viewType != type) {
                            holder.viewType = type;
                            holder.timeView = (TextView) view.findViewById(R.id.pcl_header);
                        }

                    }
                    ((ViewHolder) view.getTag()).timeView.setText(sectionHeaders.get(position));

                }

            }

            return view;
        }
    }

}
