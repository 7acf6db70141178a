package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import app.contacts.ContactRepository;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * Shows the server's amount answer; send tops the number up. The result is stored as a top-up
 * log row and the history opens.
 */
public class ConfirmTopUpActivity extends BaseActivity {
    TopUpClient topUpManager;
    int selectedOperator;
    /** The cost in the system currency, as the amount answer gave it. */
    String amount;
    Handler handler;
    private String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_topup);
        topUpManager = TopUpClient.getInstance(this);
        handler = new Handler();
        selectedOperator = getIntent().getIntExtra("operator", 0);
        number = getIntent().getStringExtra("number");
        TopUpAmountResponse answer = topUpManager.amountResponse;
        amount = answer.orgCost;
        ((TextView) findViewById(R.id.confirm_operator)).setText(topUpManager.operatorList.operators.get(selectedOperator).getName());
        ((TextView) findViewById(R.id.confirm_number)).setText(number);
        ((TextView) findViewById(R.id.confirm_amount)).setText(answer.topUpAmount + " " + topUpManager.operatorList.currency);
        ((TextView) findViewById(R.id.confirm_cost)).setText(answer.orgCost + " " + answer.systemCurrency);
        ((TextView) findViewById(R.id.confirm_message)).setText(answer.statusMessage);
        findViewById(R.id.send_topup).setOnClickListener(new SendTopUpClickListener(this));
        findViewById(R.id.cancel_confirm).setOnClickListener(v -> finish());
        registerReceiver(resultReceiver, new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TopUpClient.progressDialog.dismiss();
            TopUpStatus result = topUpManager.topUpStatus;
            int id = result.topUpId.isEmpty() ? 0 : Integer.parseInt(result.topUpId);
            int status = result.statusId.isEmpty() ? 0 : Integer.parseInt(result.statusId);
            String shown = topUpManager.amountResponse.topUpAmount + " " + topUpManager.operatorList.currency;
            ContactRepository.getInstance(context).addTopUpLog(id, number, shown, status);
            Toast.makeText(context, result.statusMessage, Toast.LENGTH_LONG).show();
            Intent history = new Intent(context, TopUpLogReportActivity.class);
            history.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(history);
            finish();
        }
    };
}
