package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import protocol.MessageCodec;

/**
 * Mobile money: the transfer history (MoneyTransferLogFragment), from which the transfer form
 * (MoneyTransferFragment) opens. Holds the connection and its login, reconnect and status tasks.
 */
public class MoneyTransferActivity extends BaseActivity {
    static MobileMoneyConnection connection;
    static boolean transactionInProgress = false;
    public static boolean checkInProgress = false;
    /** A transfer asked for when the screen opened; the history checks pending ones only without. */
    String initialRequest = "";
    Handler handler;
    private String[] pendingIds = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer);
        connection = MobileMoneyConnection.getInstance(this);
        handler = new Handler();
        registerReceiver(loginReceiver, new IntentFilter("login_success_action"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.money_transfer_container, new MoneyTransferLogFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(loginReceiver);
        if (connection.isConnected()) {
            connection.closeConnection();
        }
        super.onDestroy();
    }

    /** The login that a status check waited for: the check goes now. */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MoneyTransferLogFragment.autoReload) {
                new RequestTask(statusRequest()).execute();
            }
        }
    };

    static void showMessage(MoneyTransferActivity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DismissThenContinueListener(activity, true)).show();
    }

    /** Asks the server for the state of these transfers, logging in first when not connected. */
    public void requestStatus(String[] ids) {
        pendingIds = ids;
        new UpdateTask().execute();
    }

    void reconnect() {
        new ReconnectTask().execute();
    }

    /** Leaves the transfer form for the history. */
    void finishTransfer() {
        transactionInProgress = false;
        getSupportFragmentManager().popBackStack();
    }

    private byte[] statusRequest() {
        MessageCodec mc = new MessageCodec(270);
        mc.begin();
        for (String id : pendingIds) {
            mc.addString(1165, id);
        }
        mc.addString(769, MobileMoneyConnection.loginId);
        return MessageCodec.encode(mc.build());
    }

    private static void login() {
        DialerProtocol.sendLoginRequest(connection.getSocket(), MobileMoneyConnection.loginId,
                MobileMoneyConnection.loginPin);
    }

    /** Connects and logs in when the transfer form opens; the countries come with the login. */
    final class ConnectTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        @Override
        protected void onPreExecute() {
            MobileMoneyConnection.progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!connection.isConnected()) {
                connection.connect();
            }
            if (connection.isConnected()) {
                login();
            } else {
                MobileMoneyConnection.progressDialog.dismiss();
                handler.post(new ConnectionClosedAlertRunnable(this));
            }
            return null;
        }
    }

    /** Opens a new connection and logs in again. */
    final class ReconnectTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        @Override
        protected Void doInBackground(Void... params) {
            if (connection.isConnected()) {
                connection.closeConnection();
            }
            connection.connect();
            if (connection.isConnected()) {
                login();
            } else {
                handler.post(new ConnectionClosedToastRunnable(this));
            }
            return null;
        }
    }

    /** Sends one request on the open connection. */
    final class RequestTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;
        private final byte[] request;

        RequestTask(byte[] request) {
            this.request = request;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (connection.isConnected()) {
                DialerProtocol.writeToSocket(connection.getSocket(), request);
            } else {
                handler.post(new ConnectionClosedToastGroupRunnable(this));
            }
            return null;
        }
    }

    /** The status check: sent at once when connected, else after the login that it starts. */
    final class UpdateTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        @Override
        protected void onPreExecute() {
            checkInProgress = true;
            MobileMoneyConnection.progressDialog = ProgressDialog.show(activity, getString(R.string.getting_data),
                    getString(R.string.please_wait), true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (connection.isConnected()) {
                DialerProtocol.writeToSocket(connection.getSocket(), statusRequest());
            } else {
                connection.connect();
                if (connection.isConnected()) {
                    login();
                } else {
                    MobileMoneyConnection.progressDialog.dismiss();
                    MoneyTransferLogFragment.autoReload = false;
                    handler.post(new UpdateFailedToastRunnable(this));
                }
            }
            checkInProgress = false;
            return null;
        }
    }
}
