package com.elvalio.itelmobiledialer.mobilemoney;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.AppStart;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payments.PaymentServer;
import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {
    private VoipSwitch voipSwitch;
    private PaymentServer server;
    private MoneyTransferActivity activity;

    /** The more page's Money transfer item, then + on that history: the transfer form, filled. */
    @Before
    public void openTransferForm() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        server = voipSwitch.payments;
        server.deliveryMillis = 60000;
        activity = Robolectric.buildActivity(MoneyTransferActivity.class,
                AppStart.openMoreItem(AppStart.startApp(voipSwitch), 5)).setup().get();
        newTransfer();
        ((EditText) activity.findViewById(R.id.transfer_number)).setText("8801711222333");
        ((EditText) activity.findViewById(R.id.transfer_amount)).setText("1000");
    }

    @After
    public void stopServer() throws Exception {
        activity.finish();
        AppStart.stop(voipSwitch);
    }

    /** + on the history: the transfer form, once it lists the first country's banks and services. */
    private void newTransfer() throws InterruptedException {
        activity.findViewById(R.id.new_money_transfer).performClick();
        await(() -> activity.findViewById(R.id.bank_spinner) != null
                && ((android.widget.Spinner) activity.findViewById(R.id.service_spinner)).getCount() > 0);
    }

    private MoneyTransferFragment form() {
        return (MoneyTransferFragment) activity.getSupportFragmentManager().findFragmentById(R.id.money_transfer_container);
    }

    private String status(ListView history) {
        return ((TextView) history.getAdapter().getView(1, null, history).findViewById(R.id.pcl_type)).getText().toString();
    }

    @Test
    public void transferWithTheRightPasswordIsStoredPendingThenChecked() throws Exception {
        activity.findViewById(R.id.get_balance).performClick();
        await(() -> ((TextView) activity.findViewById(R.id.balance_info)).getText().toString().contains("9.26"));
        activity.findViewById(R.id.send_money).performClick();
        form().passwordInput.setText("pass1001");
        form().passwordDialog.findViewById(R.id.confirm_password).performClick();
        await(() -> server.records.size() == 1 && !MoneyTransferActivity.transactionInProgress);
        assertEquals("8801711222333", server.records.values().iterator().next().number);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.findViewById(R.id.money_transfer_history) != null);
        ListView history = (ListView) activity.findViewById(R.id.money_transfer_history);
        // the history's own check of the pending transfer is answered (its please-wait dialog goes)
        await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2
                && !MobileMoneyConnection.progressDialog.isShowing());
        assertEquals("Pending", status(history));

        server.deliveryMillis = 0;
        activity.findViewById(R.id.reload_pending_transaction).performClick();
        await(() -> "Success".equals(status((ListView) activity.findViewById(R.id.money_transfer_history))));
        newTransfer();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        activity.findViewById(R.id.send_money).performClick();
        form().passwordInput.setText("wrong");
        form().passwordDialog.findViewById(R.id.confirm_password).performClick();
        assertEquals("The password is not correct", form().passwordErrorText.getText().toString());
        assertEquals(0, server.records.size());
    }

    @Test
    public void lostConnectionShowsConnectionClosed() throws Exception {
        server.stop();
        await(() -> !MoneyTransferActivity.connection.isConnected());
        activity.findViewById(R.id.get_balance).performClick();
        await(() -> "The connection to the server was closed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
