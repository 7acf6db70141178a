package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.contacts.ContactRepository;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.List;

import protocol.MessageCodec;

/**
 * The transfer form: country, bank and service, number and amount; the balance answer; the
 * password dialog that confirms the transfer. The result is stored as a money transfer log row.
 */
public class MoneyTransferFragment extends FragmentStarter {
    static ProgressDialog transactionProgressDialog;
    Dialog passwordDialog;
    EditText passwordInput;
    TextView passwordErrorText;
    Handler handler;
    private MobileMoneyConnection connection;
    private Spinner countrySpinner, bankSpinner, serviceSpinner;
    private EditText numberInput, amountInput;
    private TextView balanceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_fragment, container, false);
        handler = new Handler();
        amountRequestPending = false;
        connection = MobileMoneyConnection.getInstance(getActivity());
        countrySpinner = (Spinner) view.findViewById(R.id.money_country_spinner);
        bankSpinner = (Spinner) view.findViewById(R.id.bank_spinner);
        serviceSpinner = (Spinner) view.findViewById(R.id.service_spinner);
        numberInput = (EditText) view.findViewById(R.id.transfer_number);
        amountInput = (EditText) view.findViewById(R.id.transfer_amount);
        balanceText = (TextView) view.findViewById(R.id.balance_info);
        view.findViewById(R.id.get_balance).setOnClickListener(v -> requestBalance());
        view.findViewById(R.id.send_money).setOnClickListener(new PasswordDialogOpenListener(this));
        view.findViewById(R.id.transfer_back).setOnClickListener(new BackPressClickListener(this));
        countrySpinner.setOnItemSelectedListener(new Selection());
        bankSpinner.setOnItemSelectedListener(new Selection());
        passwordDialog = new Dialog(getActivity());
        passwordDialog.setContentView(R.layout.dialog_transfer_password);
        passwordInput = (EditText) passwordDialog.findViewById(R.id.password_input);
        passwordErrorText = (TextView) passwordDialog.findViewById(R.id.password_error);
        passwordDialog.findViewById(R.id.confirm_password).setOnClickListener(new PasswordConfirmClickListener(this));
        IntentFilter filter = new IntentFilter("counrty_list_action");
        for (String action : new String[]{"bank_list_action", "amount_action", "money_transfer_action",
                "retry_amount_request_action", "login_failed_action"}) {
            filter.addAction(action);
        }
        getActivity().registerReceiver(receiver, filter);
        ((MoneyTransferActivity) getActivity()).new ConnectTask().execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    static void showMessageDialog(MoneyTransferFragment fragment, String message, boolean retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(retry ? R.string.retry : android.R.string.ok, new DialogChoiceListener(fragment, retry));
        if (retry) {
            builder.setNegativeButton(android.R.string.cancel, new DialogChoiceListener(fragment, false));
        }
        builder.show();
    }

    private void requestBalance() {
        if (!connection.isConnected()) {
            amountRequestPending = true;
            ((MoneyTransferActivity) getActivity()).reconnect();
            return;
        }
        MobileMoneyConnection.progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
        MessageCodec request = request(1158);
        request.addString(1100, selected(bankSpinner));
        request.addString(611, selected(serviceSpinner));
        request.addString(773, numberInput.getText().toString());
        request.addString(774, amountInput.getText().toString());
        send(request);
    }

    private MessageCodec request(int type) {
        MessageCodec request = new MessageCodec(type);
        request.begin();
        request.addString(769, MobileMoneyConnection.loginId);
        if (countrySpinner.getSelectedItemPosition() >= 0) {
            request.addString(799, String.valueOf(connection.countryList.get(countrySpinner.getSelectedItemPosition()).getId()));
        }
        return request;
    }

    private void send(MessageCodec request) {
        ((MoneyTransferActivity) getActivity()).new RequestTask(MessageCodec.encode(request.build())).execute();
    }

    private static String selected(Spinner spinner) {
        return spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();
    }

    private void fill(Spinner spinner, List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /** A country lists its banks; a bank its services. */
    private final class Selection implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent == countrySpinner) {
                send(request(1156));
            } else {
                fill(serviceSpinner, connection.bankList.topUpNamesByOperator.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MobileMoneyConnection.progressDialog != null) {
                MobileMoneyConnection.progressDialog.dismiss();
            }
            if (action.equals("counrty_list_action")) {
                List<String> names = new ArrayList<String>();
                for (CountryEntry country : connection.countryList) {
                    names.add(country.getName());
                }
                fill(countrySpinner, names);
            } else if (action.equals("bank_list_action")) {
                fill(bankSpinner, connection.bankList.operatorNames);
            } else if (action.equals("amount_action")) {
                BalanceInfo info = connection.balanceInfo;
                balanceText.setText(info.statusMessage + "\n" + getString(R.string.amount) + ": " + info.orgCost
                        + " + " + info.smsCost);
            } else if (action.equals("retry_amount_request_action")) {
                amountRequestPending = false;
                requestBalance();
            } else if (action.equals("login_failed_action")) {
                showMessageDialog(MoneyTransferFragment.this, getString(R.string.login_failed), false);
            } else if (MoneyTransferActivity.transactionInProgress) {
                MoneyTransferActivity.transactionInProgress = false;
                transactionProgressDialog.dismiss();
                TransactionStatus result = connection.transactionStatus;
                int id = result.transactionId.isEmpty() ? 0 : Integer.parseInt(result.transactionId);
                int status = result.statusId.isEmpty() ? 0 : Integer.parseInt(result.statusId);
                String amount = amountInput.getText().toString() + " " + connection.bankList.currency;
                ContactRepository.getInstance(context).addMoneyTransferLog(id, numberInput.getText().toString(), amount, status);
                showMessageDialog(MoneyTransferFragment.this, result.statusMessage, false);
            }
        }
    };

    /** Sends the transfer that the balance answer priced; its result comes as money_transfer_action. */
    final class TransferTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferFragment fragment = MoneyTransferFragment.this;

        @Override
        protected Void doInBackground(Void... params) {
            if (connection.isConnected()) {
                MessageCodec request = new MessageCodec(1160);
                request.begin();
                request.addString(769, MobileMoneyConnection.loginId);
                request.addString(1153, DialerProtocol.loginUser);
                DialerProtocol.writeToSocket(connection.getSocket(), MessageCodec.encode(request.build()));
            } else {
                handler.post(new FragmentConnectionClosedToastRunnable(this));
            }
            return null;
        }
    }
}
