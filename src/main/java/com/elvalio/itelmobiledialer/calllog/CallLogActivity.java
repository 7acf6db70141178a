package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.DialerCursorLoader;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import adapter.CursorListAdapter;
import app.store.StringMaps;
import gallenor.IntentFactory;

/**
 * Recents tab: the calls the app stored in ContactRepository, newest first, each with its type and
 * duration; a row calls that number again through the dialer service.
 */
public class CallLogActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private CallLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);
        ListView list = (ListView) findViewById(R.id.call_log_list);
        list.setEmptyView(findViewById(R.id.call_log_empty));
        adapter = new CallLogAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new DialerCursorLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(IntentFactory.createIntentWithExtra(
                "com.elvalio.itelmobiledialer.dialerguiintent", "startcall", number));
    }

    static final class CallLogAdapter extends CursorListAdapter {
        CallLogAdapter(Context context) {
            super(context, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.call_log_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            String name = StringMaps.contactNames.get(number);
            ((TextView) view.findViewById(R.id.call_log_name)).setText(name == null || name.isEmpty() ? number : name);
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            ((TextView) view.findViewById(R.id.call_log_date)).setText(DateUtils.getRelativeTimeSpanString(date));
            String type = context.getResources().getStringArray(R.array.call_log_types)[cursor.getInt(cursor.getColumnIndexOrThrow("type"))];
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
            ((TextView) view.findViewById(R.id.call_log_type)).setText(type + " " + DateUtils.formatElapsedTime(duration));
        }
    }
}
