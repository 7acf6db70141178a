package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import adapter.CursorListAdapter;
import app.contacts.ContactRepository;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmoticonParser;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The message threads, newest first, 50 more each time the list is scrolled to its end; rows
 * open their thread, and the checked ones (or all, with select-all) are deleted.
 */
public class SMSHistoryFragmentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    final Set<String> selectedNumbers = new HashSet<String>();
    CheckBox selectAllCheckBox;
    Cursor historyCursor;
    int historyCount;
    int pageCount = 1;
    HistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_history_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.title_sms_history));
        selectAllCheckBox = (CheckBox) findViewById(R.id.select_all);
        selectAllCheckBox.setOnClickListener(new SelectAllClickListener(this));
        historyAdapter = new HistoryAdapter();
        ListView list = (ListView) findViewById(R.id.sms_history_list);
        list.setAdapter(historyAdapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (total > 0 && first + visible == total && historyCount == pageCount * 50) {
                    pageCount++;
                    LoaderManager.getInstance(SMSHistoryFragmentActivity.this).restartLoader(0, null, SMSHistoryFragmentActivity.this);
                }
            }
        });
        findViewById(R.id.delete_selected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (String number : selectedNumbers) {
                    ContactRepository.getInstance(SMSHistoryFragmentActivity.this).deleteThread(number);
                }
                selectedNumbers.clear();
                selectAllCheckBox.setChecked(false);
            }
        });
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SMSHistoryLoader(this, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        historyAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        historyAdapter.swapCursor(null);
    }

    static final class HistoryViewHolder {
        String number;
        TextView nameView;
        TextView contentView;
        TextView timeView;
        CheckBox checkBox;
    }

    final class HistoryAdapter extends CursorListAdapter {
        final SMSHistoryFragmentActivity activity = SMSHistoryFragmentActivity.this;

        HistoryAdapter() {
            super(SMSHistoryFragmentActivity.this, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.sms_history_row, parent, false);
            HistoryViewHolder holder = new HistoryViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.sms_history_name);
            holder.contentView = (TextView) row.findViewById(R.id.sms_history_content);
            holder.timeView = (TextView) row.findViewById(R.id.sms_history_time);
            holder.checkBox = (CheckBox) row.findViewById(R.id.sms_history_check);
            row.setTag(holder);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SMSHistoryFragmentActivity.this, ShowSMSDetailsActivity.class);
                    intent.putExtra("number", ((HistoryViewHolder) view.getTag()).number);
                    startActivity(intent);
                }
            });
            return row;
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            HistoryViewHolder holder = (HistoryViewHolder) row.getTag();
            holder.number = cursor.getString(cursor.getColumnIndex("number"));
            String name = ContactLookup.getContactName(context, holder.number);
            holder.nameView.setText(name != null ? name : holder.number);
            holder.contentView.setText(EmoticonParser.addEmoticonSpans(context, cursor.getString(cursor.getColumnIndex("content"))));
            holder.timeView.setText(new Date(cursor.getLong(cursor.getColumnIndex("date"))).toLocaleString());
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedNumbers.contains(holder.number));
            holder.checkBox.setOnCheckedChangeListener(new SMSItemCheckListener(this));
        }
    }
}
