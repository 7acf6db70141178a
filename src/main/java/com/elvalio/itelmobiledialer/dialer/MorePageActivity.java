package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.List;

import recharge.RechargeClient;

/**
 * The fifth tab of RootActivity: a list of the app's other screens. A tap on a row, its title or
 * its arrow runs the row's action through handleItemClick.
 */
public class MorePageActivity extends BaseActivity {
    static final int ABOUT = 0, HELP = 1, INVITE_FRIENDS = 2, NOTIFICATIONS = 3, TOP_UP = 4, MONEY_TRANSFER = 5, RECHARGE = 6, MESSAGES = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_page);
        ItemAdapter adapter = new ItemAdapter(this);
        adapter.add(R.string.more_about, ABOUT);
        adapter.add(R.string.more_help, HELP);
        adapter.add(R.string.more_invite_friends, INVITE_FRIENDS);
        adapter.add(R.string.more_notifications, NOTIFICATIONS);
        adapter.add(R.string.more_topup_history, TOP_UP);
        adapter.add(R.string.more_money_transfer, MONEY_TRANSFER);
        adapter.add(R.string.more_recharge, RECHARGE);
        adapter.add(R.string.title_sms_details, MESSAGES);
        ((ListView) findViewById(R.id.more_list)).setAdapter(adapter);
    }

    static void handleItemClick(MorePageActivity activity, int action) {
        Class<?> screen = null;
        switch (action) {
            case ABOUT: screen = AboutActivity.class; break;
            case HELP: screen = HelpActivity.class; break;
            case INVITE_FRIENDS: screen = InviteFriendsActivity.class; break;
            case NOTIFICATIONS: screen = NotificationActivity.class; break;
            case TOP_UP: screen = TopUpLogReportActivity.class; break;
            case MONEY_TRANSFER: screen = MoneyTransferActivity.class; break;
            case RECHARGE: activity.showRechargeDialog(); break;
            case MESSAGES: screen = SMSHistoryFragmentActivity.class; break;
            default: break;
        }
        if (screen != null) {
            activity.startActivity(new Intent(activity, screen));
        }
    }

    /** Card number and serial, then RechargeClient with the provisioned recharge URL and the account of the settings. */
    private void showRechargeDialog() {
        // a tab's own activity has no window token of its own: dialogs go on the tab host
        final Activity host = getParent() != null ? getParent() : this;
        final View form = host.getLayoutInflater().inflate(R.layout.dialog_recharge, null);
        new AlertDialog.Builder(host).setTitle(R.string.more_recharge).setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.more_recharge, (dialog, which) -> {
                    String cardNo = ((EditText) form.findViewById(R.id.recharge_card_no)).getText().toString().trim();
                    if (cardNo.isEmpty()) {
                        Toast.makeText(host, R.string.empty_card_number, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreferences preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
                    new RechargeClient(host).startRecharge(SIPProvider.getConfig().rechargeURL, preferences.getString("username", ""),
                            preferences.getString("password", ""), cardNo,
                            ((EditText) form.findViewById(R.id.recharge_card_serial)).getText().toString().trim());
                }).show();
    }

    static final class Item {
        final int title;
        final int action;

        Item(int title, int action) {
            this.title = title;
            this.action = action;
        }
    }

    static final class ItemAdapter extends BaseAdapter {
        final MorePageActivity activity;
        final List<Item> items = new ArrayList<>();

        ItemAdapter(MorePageActivity activity) {
            this.activity = activity;
        }

        void add(int title, int action) {
            items.add(new Item(title, action));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            if (row == null) {
                row = activity.getLayoutInflater().inflate(R.layout.more_page_item, parent, false);
            }
            TextView title = row.findViewById(R.id.more_item_title);
            title.setText(items.get(position).title);
            row.setOnClickListener(new MorePageItemClickListener(this, position));
            title.setOnClickListener(new MorePageTitleClickListener(this, position));
            row.findViewById(R.id.more_item_arrow).setOnClickListener(new MorePageArrowClickListener(this, position));
            return row;
        }
    }
}
