package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.dialer.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;
import com.hbb20.CountryCodePicker;
import com.hbb20.EventBus;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import voipswitch.VoipSwitch;

/** Signup by number and PIN, and by the device's SMS, against the switch replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    private static final String SIM_NUMBER = "8801712345678";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
    private VoipSwitch voipSwitch;
    private ServiceController<DialerService> service;
    private ActivityController<SignupActivityWithSMS> smsSignup;

    @Before
    public void startSwitch() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        prefs.edit().putString("provisioning_address", "127.0.0.1:" + voipSwitch.provisioningPort()).putString("op_code", "100").commit();
    }

    @After
    public void stop() throws Exception {
        if (service != null) {
            service.destroy();
        }
        voipSwitch.stop();
    }

    private static void type(SignupActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** An SMS-DELIVER from the provider's signup number, with the empty service-centre address in front. */
    private byte[] deliverPdu(String text) {
        byte[] pdu = SmsMessage.getSmsPdu(0, SmsManager.STATUS_ON_ICC_READ, null, app.getString(R.string.signup_sms_token), text, 0).encodedMessage;
        return ByteBuffer.allocate(pdu.length + 1).put((byte) 0).put(pdu).array();
    }

    /** The request types that the signup screens send to the service, in order. */
    private List<String> requestsToTheService() {
        List<String> requests = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("requesttype")) requests.add(intent.getStringExtra("requesttype"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return requests;
    }

    @Test
    public void aValidNumberGetsItsPinByTextTheServiceVerifiesItAndRegistersTheNewAccount() throws Exception {
        voipSwitch.settings.put("AUTO_PROVISION", "true");
        voipSwitch.smsDelivery = (number, pin) -> new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(
                new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {deliverPdu(pin)})));
        service = Robolectric.buildService(DialerService.class).create();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), started.getComponent().getClassName());
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class, started).setup().get();

        type(screen, R.id.numberfield, "1712345678");
        screen.findViewById(R.id.signup).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> SIPProvider.registered && voipSwitch.registered.containsKey("8801712345678"));
        assertEquals(voipSwitch.pins.get("8801712345678"), prefs.getString("TEMP_PIN", ""));
        assertTrue(screen.isFinishing());
    }

    /** A fresh start with SMS signup provisioned, a SIM in the phone; the terms ticked, Sign up pressed. */
    private SignupActivityWithSMS startSmsSignup() throws Exception {
        voipSwitch.settings.put("AUTO_PROVISION", "true");
        voipSwitch.settings.put("signupNumbers", "16222");
        ShadowTelephonyManager sim = shadowOf(app.getSystemService(TelephonyManager.class));
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        sim.setSimCountryIso("bd");
        sim.setLine1Number(SIM_NUMBER);
        service = Robolectric.buildService(DialerService.class).create();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignupActivityWithSMS.class.getName(), started.getComponent().getClassName());
        smsSignup = Robolectric.buildActivity(SignupActivityWithSMS.class, started).setup();
        SignupActivityWithSMS screen = smsSignup.get();
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.findViewById(R.id.signup).performClick();
        return screen;
    }

    @Test
    public void theDeviceTextsItsIdAndGetsAnAccountForItsSimNumberAndRegisters() throws Exception {
        SignupActivityWithSMS screen = startSmsSignup();
        // the host's SMS delivery: the device's text from the SIM's number, then another device's
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        voipSwitch.smsReceived(SIM_NUMBER, sms.getDestinationAddress(), sms.getText());
        voipSwitch.smsReceived("8801812345678", sms.getDestinationAddress(), "IMEI:another-device");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        await(() -> SIPProvider.registered && voipSwitch.registered.containsKey(SIM_NUMBER));
        assertEquals(SIM_NUMBER, prefs.getString("username", ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSignupWhoseTextNeverCameIsRefusedAndTheScreenOffersResend() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("requesttype"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        SignupActivityWithSMS screen = startSmsSignup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        await(() -> !answers.isEmpty());
        assertEquals("failed", answers.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.findViewById(R.id.resend).isShown());
    }

    @Test
    public void aPinThatComesWhileTheSmsSignupPollsIsVerifiedToTheEndAndLeavingStopsIt() throws Exception {
        List<String> requests = requestsToTheService();
        SignupActivityWithSMS screen = startSmsSignup();
        service.destroy(); // nothing answers: the verification stays under way
        service = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the polling started at 15 s
        int atPin = requests.size();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", "pin_received"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // past the polling's 30 s, within the verification's 20 s
        assertFalse(requests.subList(atPin, requests.size()).contains("signup"));
        assertFalse(screen.findViewById(R.id.resend).isShown());

        smsSignup.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // past the verification's 20 s
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.resend).getVisibility());
    }

    @Test
    public void leavingTheSmsSignupBeforeItsPollingStartsSendsNoRequest() throws Exception {
        List<String> requests = requestsToTheService();
        startSmsSignup();
        smsSignup.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(requests.toString(), requests.isEmpty());
    }

    @Test
    public void aPinThatComesWhileTheSignupPollsStopsThePollingAndLeavingStopsTheVerification() {
        List<String> requests = requestsToTheService();
        ActivityController<SignupActivity> screen = Robolectric.buildActivity(SignupActivity.class).setup();
        type(screen.get(), R.id.numberfield, "12");
        screen.get().findViewById(R.id.signup).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // not a valid number: continue
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the PIN by SMS: the 30 s polling
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        int atPin = requests.size();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {deliverPdu("1234")}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)); // past the polling's 30 s, within the verification's 20 s
        assertFalse(requests.subList(atPin, requests.size()).contains("signup"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        screen.pause().stop().destroy();
        int sent = requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(sent, requests.size());
    }

    @Test
    public void anInvalidNumberAsksBeforeContinuing() {
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(screen, R.id.numberfield, "12");
        screen.findViewById(R.id.signup).performClick();
        AlertDialog question = latestDialog();
        assertEquals(app.getString(R.string.entered_number_not_valid), shadowOf(question).getMessage().toString());

        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.signup_message_send_pass_by_sms, app.getString(R.string.app_name), "88012"),
                shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void theCountryChosenInTheSelectionScreenSetsThePickersCode() {
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        CountryCodePicker picker = screen.findViewById(R.id.text_country_code);
        picker.performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        CountrySelectionActivity selection = Robolectric.buildActivity(CountrySelectionActivity.class, request.intent).setup().get();
        shadowOf((ListView) selection.findViewById(R.id.country_list)).performItemClick(1); // Albania (+355)

        shadowOf(screen).receiveResult(request.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("355", picker.getSelectedCountryCode());
    }

    @Test
    public void aWrongPinIsRefused() throws Exception {
        prefs.edit().putString("username", "8801712345678").commit();
        service = Robolectric.buildService(DialerService.class).create();
        await(EventBus::isReady);
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(screen, R.id.passfield, "12345");
        screen.findViewById(R.id.signup2).performClick();

        // the screen's timer ticks every 2 s; the tick after the switch's "failed" shows the refusal
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return app.getString(R.string.invalid_password).equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals("", prefs.getString("password", ""));
        assertFalse(voipSwitch.accounts.containsKey("8801712345678"));
    }
}
