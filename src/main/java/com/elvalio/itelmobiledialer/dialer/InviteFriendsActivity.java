package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * Invites a friend: pick a contact's number (or type a number or address) and send the invite by
 * SMS through DialerService, or by e-mail through a mail app (dialog 102).
 */
public class InviteFriendsActivity extends BaseActivity {
    private EditText inviteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        ((ViewPager) findViewById(R.id.invite_pager)).setAdapter(new InviteFriendsPagerAdapter(getSupportFragmentManager()));
    }

    /** Opens the invite dialog with the number filled in. */
    void invite(String number) {
        Bundle args = new Bundle();
        args.putString("number", number);
        removeDialog(102);
        showDialog(102, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 102) {
            return super.onCreateDialog(id);
        }
        inviteText = new EditText(this);
        inviteText.setHint(R.string.invite_hint);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.invite_title).setView(inviteText)
                .setPositiveButton(R.string.invite_by_sms, new SendSmsDialogListener(this, inviteText))
                .setNeutralButton(R.string.invite_by_email, new SendEmailDialogListener(this, inviteText))
                .setNegativeButton(R.string.cancel, new DismissInviteDialogListener(this)).create();
        dialog.setOnCancelListener(new DismissInviteCancelListener(this));
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 102 && args != null) {
            inviteText.setText(args.getString("number"));
        }
    }

    /** The device's phone numbers; a tap opens the invite dialog for one. */
    public static class InviteFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
        private SimpleCursorAdapter adapter;

        public InviteFriendsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView list = (ListView) inflater.inflate(R.layout.invite_friends_fragment, container, false);
            adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) ->
                    ((InviteFriendsActivity) getActivity()).invite(((Cursor) adapter.getItem(position)).getString(2)));
            list.post(new InitLoaderRunnable(this));
            return list;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getActivity(), Phone.CONTENT_URI, new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    }
}
