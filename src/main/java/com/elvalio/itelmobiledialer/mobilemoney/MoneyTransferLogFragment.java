/*
 * Shows the user's money-transfer history and refreshes the status of pending transfers. The list
 * is first filled through a LoaderManager: onCreateLoader supplies a MoneyTransferLogLoader,
 * onLoadFinished wraps the resulting cursor in MoneyTransferLogAdapter, and onLoaderReset clears
 * it. A status check starts from onActivityCreated or the reload menu item, which pass the
 * repository's pending ids to MoneyTransferActivity.requestStatus. The answer arrives as a
 * "check_status_action" broadcast. Its handler copies the statuses from the shared connection's
 * statusList into the repository, posts a list rebuild, dismisses the shared progress dialog and
 * clears autoReload.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import common.CursorSectionAdapter;
import app.contacts.ContactRepository;
import listeners.ReloadPendingListener;
import logging.Logger;
import app.store.StringMaps;

import java.text.DateFormat;
import java.util.Date;

public class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    ListView historyList;
    /**
     * Set to true just before this fragment requests statuses and back to false once the status
     * broadcast has been handled; being static, it is shared by every instance.
     */
    public static boolean autoReload = false;
    /**
     * Applies each entry of the shared connection's statusList to the repository, skipping entries
     * whose transaction id or status id is an empty string; a non-numeric id makes parseInt throw.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("check_status_action")) {
                for (int i = 0; i < MoneyTransferActivity.connection.statusList.size(); i++) {
                    Logger.debug(MoneyTransferActivity.connection.statusList.get(i).transactionId
                            + " : " + MoneyTransferActivity.connection.statusList.get(i).statusId
                            + " : " + MoneyTransferActivity.connection.statusList.get(i).statusMessage);
                    if (!MoneyTransferActivity.connection.statusList.get(i).transactionId.equals("")) {
                        int transactionid = Integer.parseInt(MoneyTransferActivity.connection.statusList.get(i).transactionId);
                        if (!MoneyTransferActivity.connection.statusList.get(i).statusId.equals("")) {
                            int statuscode = Integer.parseInt(MoneyTransferActivity.connection.statusList.get(i).statusId);
                            ContactRepository.getInstance(getActivity()).updateStatus(transactionid, statuscode);
                        }
                    }
                }
                // Runs after every status has been written, so the rebuilt adapter reads the
                // updated rows.
                reloadAdapter();
                // Dismissed once the loop ends, even when statusList was empty.
                MobileMoneyConnection.progressDialog.dismiss();
                autoReload = false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.layout.money_transfer_log, container, false);
        ImageView backgroundImage = (ImageView) view.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.background_image_view);
        CustomizationImageManager.getInstance(getActivity()).loadBackground(getActivity(), backgroundImage);
        CustomizationImageManager.getInstance(getActivity()).loadIcon(getActivity(), SIPProvider.getConfig().enableCustomization);
        historyList = (ListView) view.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.money_transfer_history);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.new_money_transfer);
        fab.setOnClickListener(new UpdateChecker(this));

        Button reload = (Button) view.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.reload_pending_transaction);
        reload.setOnClickListener(new ReloadPendingListener(this));

        // Loader id 0 is the only loader used here, and onCreateLoader ignores the id; the result
        // lands in onLoadFinished, which sets historyList's adapter, so historyList must be
        // assigned before this call.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        setHasOptionsMenu(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("check_status_action");
        // Registered before the check below is sent, so that a quick answer is not missed; any
        // broadcast carrying "check_status_action" triggers the status update.
        getActivity().registerReceiver(statusReceiver, intentFilter);

        // The automatic check runs only when the activity's initialRequest is the empty string, at
        // least one pending id exists and no check is already in progress; otherwise the list just
        // shows the loaded data.
        if ("".equals(((MoneyTransferActivity) getActivity()).initialRequest)) {
            String[] pendingIds = ContactRepository.getInstance(getActivity()).getPendingTransactionIds();
            if (pendingIds.length > 0 && !MoneyTransferActivity.checkInProgress) {
                autoReload = true;
                ((MoneyTransferActivity) getActivity()).requestStatus(pendingIds);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.menu.topuplog, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.reload) {
            String[] pendingIds = ContactRepository.getInstance(getActivity()).getPendingTransactionIds();
            // Unlike the automatic check, a null or empty id list shows a toast here; if ids exist
            // but a check is already running, the tap does nothing.
            if (pendingIds != null && pendingIds.length > 0 && !MoneyTransferActivity.checkInProgress) {
                autoReload = true;
                ((MoneyTransferActivity) getActivity()).requestStatus(pendingIds);
            } else if (pendingIds == null || pendingIds.length == 0) {
                Toast.makeText(getActivity(), getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        // Returning false leaves the item unconsumed, so other handlers may still process it.
        return false;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here mirrors the registration in onActivityCreated(), so the receiver is
        // active only while the history's view is.
        getActivity().unregisterReceiver(statusReceiver);
        super.onDestroyView();
    }

    /**
     * Caches one row's child views in the row's tag, so recycled rows skip findViewById; viewType
     * records which kind of row the cached fields were looked up for, and header rows fill only
     * timeText.
     */
    static final class ViewHolder {
        int viewType;
        TextView nameText;
        TextView statusText;
        TextView numberText;
        TextView timeText;
        TextView durationText;
        ImageView contactImage;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader result is cast to Cursor, and each load builds a new adapter rather than
        // swapping the cursor in the old one.
        CursorSectionAdapter adapter = new MoneyTransferLogAdapter((Cursor) data);
        historyList.setAdapter(adapter);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new MoneyTransferLogLoader(this, getActivity());
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter so the list stops referencing the reset loader's cursor.
        historyList.setAdapter(null);
    }

    /**
     * Renders two kinds of rows from one cursor: view type 0 is a transaction row read from the
     * cursor, and any other type is a section header whose text comes from sectionHeaders.
     */
    final class MoneyTransferLogAdapter extends CursorSectionAdapter {
        public MoneyTransferLogAdapter(Cursor cursor) {
            super(cursor);
        }

        public View getView(int pos, View v, ViewGroup parent) {
            ViewHolder viewHolder;
            int viewType = getItemViewType(pos);

            // With an empty cursor the incoming convertView is returned unchanged, which may be
            // null.
            if (this.cursor.getCount() <= 0) {
                return v;
            }

            if (viewType == 0) {
                if (v == null) {
                    v = getActivity().getLayoutInflater().inflate(
                            com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.layout.money_transfer_log_items, null);

                    viewHolder = new ViewHolder();
                    viewHolder.viewType = viewType;
                    viewHolder.nameText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_name);
                    viewHolder.statusText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_type);
                    viewHolder.numberText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_number);
                    viewHolder.timeText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_time);
                    viewHolder.contactImage = (ImageView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.contact_image);
                    viewHolder.durationText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_duration);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) v.getTag();
                    // A recycled view tagged for another view type has its fields looked up again
                    // and its type updated.
                    if (viewHolder.viewType != viewType) {
                        viewHolder.viewType = viewType;
                        viewHolder.nameText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_name);
                        viewHolder.statusText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_type);
                        viewHolder.numberText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_number);
                        viewHolder.timeText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_time);
                        viewHolder.contactImage = (ImageView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.contact_image);
                        viewHolder.durationText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_duration);
                    }
                }

                // Header rows have no cursor row, so shift the position by the headers before it.
                this.cursor.moveToPosition(pos - sectionOffsets.get(pos));

                // Example: at list position 4 with two headers before it, sectionOffsets gives 2,
                // so the cursor sits on row 2, and these five columns are read from it by name.
                String phoneNumber = this.cursor.getString(this.cursor.getColumnIndex("number"));
                String amount = this.cursor.getString(this.cursor.getColumnIndex("amount"));
                int status = this.cursor.getInt(this.cursor.getColumnIndex("status"));
                long date = this.cursor.getLong(this.cursor.getColumnIndex("date"));
                long transactionId = this.cursor.getLong(this.cursor.getColumnIndex("transactionid"));

                // Names come from the in-memory contactNames map keyed by the raw number; a
                // missing or empty name shows the number as the title and the unknown label below
                // it, and the number is also used for the contact image.
                String name = StringMaps.contactNames.get(phoneNumber);
                if (name == null || name.equals("")) {
                    viewHolder.nameText.setText(phoneNumber);
                    viewHolder.numberText.setText(getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.unknown));
                    name = phoneNumber;
                } else {
                    viewHolder.nameText.setText(name);
                    viewHolder.numberText.setText(phoneNumber);
                }

                // Only the short time of day is shown; the date column is taken as epoch
                // milliseconds for Date.
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                viewHolder.timeText.setText(timeFormat.format(new Date(date)));

                // Status 1 shows as success in green, 0 as failed in red, and any other value as
                // pending in orange.
                if (status == 1) {
                    viewHolder.statusText.setText(getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.success));
                    viewHolder.statusText.setTextColor(getResources().getColor(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.color.appGreen));
                } else if (status == 0) {
                    viewHolder.statusText.setText(getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.failed));
                    viewHolder.statusText.setTextColor(getResources().getColor(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.color.red));
                } else {
                    viewHolder.statusText.setText(getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.pending));
                    viewHolder.statusText.setTextColor(getResources().getColor(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.color.orange));
                }

                // TextUtils.isEmpty covers both a missing and an empty entry, and in either case
                // null is passed to loadImageOrInitials.
                String id = StringMaps.contactPhotoUris.get(phoneNumber);
                if (TextUtils.isEmpty(id)) {
                    ImageUtil.loadImageOrInitials(getActivity(), null, viewHolder.contactImage, name);
                } else {
                    ImageUtil.loadImageOrInitials(getActivity(), id, viewHolder.contactImage, name);
                }

                // The duration field is reused to show the transfer amount after the localized
                // amount label.
                viewHolder.durationText.setText(getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.amount) + ": " + amount);
            } else {
                if (v == null) {
                    v = getActivity().getLayoutInflater().inflate(
                            com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.layout.money_transfer_log_header, null);

                    viewHolder = new ViewHolder();
                    viewHolder.viewType = viewType;
                    viewHolder.timeText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_header);
                    v.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) v.getTag();
                    if (viewHolder.viewType != viewType) {
                        viewHolder.viewType = viewType;
                        viewHolder.timeText = (TextView) v.findViewById(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.id.pcl_header);
                    }
                }

                // Header text is looked up by list position, not by cursor position.
                String txt = sectionHeaders.get(pos);
                viewHolder.timeText.setText(txt);
            }
            return v;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper; called from onReceive on the main
     * thread, the runnable runs there after the receiver returns and builds a fresh adapter from
     * the repository.
     */
    private void reloadAdapter() {
        new Handler().post(new AdapterRefreshRunnable(this));
    }
}
