package com.elvalio.itelmobiledialer.topup;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.AppStart;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import payments.PaymentServer;
import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    private VoipSwitch voipSwitch;
    private PaymentServer server;
    private RootActivity root;

    @Before
    public void startApp() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        server = voipSwitch.payments;
        server.deliveryMillis = 60000;
        root = AppStart.startApp(voipSwitch);
    }

    @After
    public void stopApp() throws Exception {
        TopUpClient.getInstance(RuntimeEnvironment.getApplication()).disconnect();
        AppStart.stop(voipSwitch);
    }

    /** The more page's Mobile top-up item, then New top-up on that history: the wizard. */
    private MobileTopUpActivity newTopUp() throws InterruptedException {
        TopUpLogReportActivity history = Robolectric.buildActivity(TopUpLogReportActivity.class,
                AppStart.openMoreItem(root, 4)).setup().get();
        history.findViewById(R.id.new_topup).performClick();
        await(() -> shadowOf(history).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MobileTopUpActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
    }

    /** The wizard with the first country's operators and top-ups listed. */
    private MobileTopUpActivity wizard() throws InterruptedException {
        MobileTopUpActivity wizard = newTopUp();
        await(() -> wizard.amountSpinner.getCount() > 0);
        return wizard;
    }

    private String status(ListView history, int row) {
        return ((TextView) history.getAdapter().getView(row, null, history).findViewById(R.id.pcl_type)).getText().toString();
    }

    @Test
    public void confirmedTopUpIsRecordedPendingThenChecked() throws Exception {
        MobileTopUpActivity wizard = wizard();
        ((EditText) wizard.findViewById(R.id.topup_amount)).setText("220");
        ((EditText) wizard.findViewById(R.id.topup_number)).setText("8801711222333");
        wizard.findViewById(R.id.get_amount).performClick();
        await(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        Intent next = shadowOf(wizard).getNextStartedActivity();
        ConfirmTopUpActivity confirm = Robolectric.buildActivity(ConfirmTopUpActivity.class, next).setup().get();
        assertEquals("2.00 USD", ((TextView) confirm.findViewById(R.id.confirm_cost)).getText().toString());

        confirm.findViewById(R.id.send_topup).performClick();
        await(() -> confirm.isFinishing());
        PaymentServer.Record record = server.records.values().iterator().next();
        assertEquals("220 BDT", record.amount);
        TopUpLogReportActivity history = Robolectric.buildActivity(TopUpLogReportActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup().get();
        ListView list = (ListView) history.findViewById(R.id.topup_history);
        await(() -> list.getAdapter().getCount() == 2 && !TopUpClient.progressDialog.isShowing());
        assertEquals("Pending", status(list, 1));

        server.deliveryMillis = 0;
        shadowOf(history).clickMenuItem(R.id.reload);
        await(() -> "Success".equals(status(list, 1)));
    }

    @Test
    public void emptyAmountIsRefused() throws Exception {
        MobileTopUpActivity wizard = wizard();
        ((EditText) wizard.findViewById(R.id.topup_number)).setText("8801711222333");
        wizard.findViewById(R.id.get_amount).performClick();
        assertEquals("Enter an amount", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wizard).peekNextStartedActivity());
    }

    @Test
    public void wrongLoginShowsLoginFailed() throws Exception {
        // the account's password was changed in the settings after it registered
        root.getSharedPreferences("MobileDialer", 0).edit().putString("password", "wrong").commit();
        newTopUp();
        await(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
