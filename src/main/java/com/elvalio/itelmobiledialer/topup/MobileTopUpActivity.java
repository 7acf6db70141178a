package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;

import logging.Logger;
import protocol.MessageCodec;

/**
 * The top-up wizard: the server's countries, then the chosen country's operators and their
 * top-ups, the amount and the number. The amount answer opens ConfirmTopUpActivity.
 */
public class MobileTopUpActivity extends BaseActivity {
    TopUpClient topUpClient;
    Handler handler;
    /** 0 while a country is chosen, 1 once its operators are listed. */
    int step = 0;
    int operatorIndex = 0;
    Spinner countrySpinner;
    Spinner operatorSpinner;
    Spinner amountSpinner;
    EditText amountInput;
    EditText phoneNumberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_topup);
        topUpClient = TopUpClient.getInstance(this);
        handler = new Handler();
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);
        operatorSpinner = (Spinner) findViewById(R.id.operator_spinner);
        amountSpinner = (Spinner) findViewById(R.id.topup_spinner);
        amountInput = (EditText) findViewById(R.id.topup_amount);
        phoneNumberField = (EditText) findViewById(R.id.topup_number);
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this));
        findViewById(R.id.pick_contact).setOnClickListener(new ClearAndPickListener(this));
        findViewById(R.id.get_amount).setOnClickListener(new AmountRequestClickListener(this));
        findViewById(R.id.topup_back).setOnClickListener(new BackButtonListener(this));
        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
        filter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
        filter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
        registerReceiver(receiver, filter);
        new ConnectTask().execute();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TopUpClient.progressDialog.dismiss();
            String action = intent.getAction();
            if (action.endsWith("TOP_UP_COUNTRY_LIST")) {
                countrySpinner.setAdapter(names(topUpClient.countryList.countries));
                countrySpinner.setOnItemSelectedListener(new OperatorSelectListener(MobileTopUpActivity.this));
            } else if (action.endsWith("TOP_UP_OPERATOR_LIST")) {
                countrySpinner.setEnabled(false);
                step = 1;
                operatorSpinner.setAdapter(names(topUpClient.operatorList.operators));
                amountInput.setHint(getString(R.string.amount) + " (" + topUpClient.operatorList.currency + ")");
            } else if (action.endsWith("TOP_UP_AMOUNT")) {
                Intent confirm = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
                confirm.putExtra("operator", operatorIndex);
                confirm.putExtra("number", phoneNumberField.getText().toString());
                startActivity(confirm);
            } else {
                Toast.makeText(MobileTopUpActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    private ArrayAdapter<String> names(ArrayList<OperatorEntry> entries) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (OperatorEntry entry : entries) {
            adapter.add(entry.getName());
        }
        return adapter;
    }

    /** Lists the top-ups of the operator shown under this label. */
    static void selectOperator(MobileTopUpActivity activity, String label) {
        ArrayList<OperatorEntry> operators = activity.topUpClient.operatorList.operators;
        for (int i = 0; i < operators.size(); i++) {
            if (operators.get(i).getName().equals(label)) {
                activity.operatorIndex = i;
                activity.amountSpinner.setAdapter(activity.names(activity.topUpClient.operatorList.operatorTopUps.get(i)));
            }
        }
    }

    /** An amount and a number must be given before the amount is asked for. */
    boolean isReady() {
        if (amountInput.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (phoneNumberField.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.enter_phone_number, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12321 && resultCode == RESULT_OK && data != null) {
            Cursor cursor = getContentResolver().query(data.getData(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    phoneNumberField.setText(cursor.getString(0));
                }
                cursor.close();
            }
        }
    }

    /** Connects if needed and asks for the country list; the server first challenges the login. */
    public final class ConnectTask extends AsyncTask<Void, Void, Void> {
        public final MobileTopUpActivity activity = MobileTopUpActivity.this;

        @Override
        protected void onPreExecute() {
            TopUpClient.progressDialog.dismiss();
            TopUpClient.progressDialog = ProgressDialog.show(activity, "", getString(R.string.please_wait), true,
                    true, new OnCancelFinishListener(this));
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!topUpClient.isConnected()) {
                topUpClient.connect();
            }
            if (topUpClient.isConnected()) {
                Logger.debug("sendTopupCountryListRequest ");
                MessageCodec mc = new MessageCodec(266);
                mc.begin();
                mc.addString(769, TopUpClient.loginId);
                try {
                    topUpClient.getSocket().getOutputStream().write(MessageCodec.encode(mc.build()));
                } catch (Exception e) {
                    Logger.error("while writing socket closed!!");
                }
            } else {
                TopUpClient.progressDialog.dismiss();
                handler.post(new TopUpNotConnectedToast(this));
            }
            return null;
        }
    }
}
