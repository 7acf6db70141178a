package recharge;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static com.elvalio.itelmobiledialer.dialer.AppStart.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.AppStart;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import voipswitch.VoipSwitch;

/** Card recharge from the more page against the recharge server replacement (the switch's WebServer). */
@RunWith(RobolectricTestRunner.class)
public class RechargeClientTest {
    private VoipSwitch voipSwitch;
    private ServiceController<DialerService> service;
    private AlertDialog form;
    private MorePageActivity more;
    private HttpServer ownServer;

    @After
    public void stop() throws Exception {
        service.destroy();
        voipSwitch.stop();
        if (ownServer != null) {
            ownServer.stop(0);
        }
    }

    /** A recharge server of the test's own that gives each request the next answer ("" drops the connection unanswered); its URL. */
    private String serve(String... answers) throws Exception {
        Queue<String> queue = new ArrayDeque<>(Arrays.asList(answers));
        ownServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ownServer.createContext("/recharge", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = queue.remove().getBytes(StandardCharsets.UTF_8);
            if (answer.length > 0) {
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        ownServer.start();
        return "http://127.0.0.1:" + ownServer.getAddress().getPort() + "/recharge";
    }

    /** Provisions with the account 1001 and the password, then opens the more page. */
    private void open(String password) throws Exception {
        SIPProvider.getConfig().reset();
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        service = register(voipSwitch, password);
        await(() -> !SIPProvider.getConfig().rechargeURL.isEmpty());
        more = Robolectric.setupActivity(MorePageActivity.class);
    }

    /** Recharges the card from the more page's recharge item; the answer dialog. */
    private AlertDialog recharge(String cardNo) throws Exception {
        ListView list = more.findViewById(R.id.more_list);
        list.getAdapter().getView(6, null, list).performClick();
        form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.recharge_card_no)).setText(cardNo);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (!cardNo.isEmpty()) {
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != form && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aValidCardIsCredited() throws Exception {
        open("pass1001");
        AlertDialog answer = recharge("1234567890");
        assertEquals("Success", shadowOf(answer).getTitle().toString());
        assertEquals("60.00 USD", voipSwitch.payments.balance("1001"));
    }

    @Test
    public void theTabHostShowsTheCreditedBalance() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        RootActivity root = AppStart.startApp(voipSwitch);
        service = AppStart.service;
        root.getTabHost().setCurrentTab(4);
        more = (MorePageActivity) root.getTabHost().getCurrentView().findViewById(R.id.more_list).getContext();
        recharge("1234567890").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView balance = root.findViewById(R.id.info);
        await(() -> balance.getText().toString().equals(root.getString(R.string.balance_colon) + "60.00 USD"));
    }

    @Test
    public void aUsedCardIsRefusedWithTheServersMessage() throws Exception {
        open("pass1001");
        recharge("2345678901").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog answer = recharge("2345678901");
        assertEquals("Error", shadowOf(answer).getTitle().toString());
        assertTrue(shadowOf(answer).getMessage().toString().endsWith("Card already used"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        open("wrong");
        AlertDialog answer = recharge("1234567890");
        assertEquals("Recharge Failed, Invalid password", shadowOf(answer).getMessage().toString());
        assertEquals("50.00 USD", voipSwitch.payments.balance("1001"));
    }

    @Test
    public void anEmptyCardNumberIsNotSent() throws Exception {
        open("pass1001");
        AlertDialog answer = recharge("");
        assertSame(form, answer);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.empty_card_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRetriedCardRequestIsCreditedAndANonceOfThreeFieldsIsNot() throws Exception {
        open("pass1001");
        SIPProvider.getConfig().rechargeURL = serve("status=110,nonce=abc", "", "status=118,message=Recharged 10.00 USD",
                "status=110,nonce=abc,time=1");
        AlertDialog answer = recharge("1234567890");
        assertEquals("Success", shadowOf(answer).getTitle().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Error", shadowOf(recharge("1234567890")).getTitle().toString());
    }
}
