/*
 * Runs signup by SMS. After checking the SIM, dialer readiness and the terms checkbox, it texts an
 * IMEI-tagged message to the first configured signup number, then keeps broadcasting "signup"
 * requests and, once a pin is reported, "pinverification" requests. Requests leave on the
 * dialerguiintent local broadcast through sendServiceIntent, and replies arrive on signupintent at
 * the inner receiver, whose request types drive the shared flags resendRequested,
 * activationStarted and signedUp. Both runnables share one countDownTimer field and run on the
 * handler built in onCreate, so onCreate must come before any button press or reply. Success
 * restarts the SIP provider and finishes the activity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.EventBus;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;
import logging.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; ids it does not list get
     * no dialog.
     */
    private static final int IVR_CONFIRM = 1;
    private static final int MSG_EXIT = 3;
    private static final int MSG_CONFIRM = 4;

    /**
     * Set true only by the "success" reply; the pin-verification timer reads it to decide whether
     * to report failure.
     */
    private boolean signedUp = false;
    private Button signupButton;
    private Button resendButton;

    ArrayList<String> phoneNumbers;
    private String simCountryIso;
    /**
     * Formatted into the IVR and SMS confirm messages and saved, digits only, as username and
     * phone by SendSignupRequestRunnable.
     */
    private String phoneNumber;

    private ProgressDialog progressDialog;
    private SharedPreferences preferences;

    /**
     * True while pin verification runs; the "success" and "failed" replies clear it, which makes
     * the next pin timer tick stop that timer.
     */
    boolean activationStarted;
    /**
     * Shared by both runnables: ActivateRunnable cancels the signup timer before replacing it, and
     * onDestroy cancels whichever is current.
     */
    private CountDownTimer countDownTimer;

    /**
     * Created in onCreate; the "pin_received" reply and onSignUp post onto it, so they assume
     * onCreate has run.
     */
    Handler handler = null;

    /**
     * Registered twice in onCreate, but only intents with the signupintent action are acted on;
     * anything else falls through untouched.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction())) {
                Bundle message = intent.getExtras();
                if (message != null) {
                    String requestType = message.getString("requesttype");

                    // Each reply type moves the signup state machine: "success" ends it, "sms_ack"
                    // silences signup requests, "pin_received" starts verification, "failed" ends
                    // verification.
                    if (requestType.equalsIgnoreCase("success")) {
                        dismissProgress(SignupActivityWithSMS.this);
                        Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                        signedUp = true;
                        activationStarted = false;

                        Intent restartIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        restartIntent.putExtra("restart_sip_provider", "");
                        synchronized (SignupActivityWithSMS.this) {
                            LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(restartIntent);
                        }

                        // Finishing only after the restart broadcast is sent, so the SIP provider
                        // restart is requested even though the activity is closing.
                        finish();
                    } else if (requestType.equalsIgnoreCase("sms_ack")) {
                        // Makes the signup timer's remaining ticks send nothing; onResend clears
                        // it again.
                        resendRequested = true;
                    } else if (requestType.equalsIgnoreCase("pin_received")) {
                        // The runnable only runs after onReceive returns, so the progress dialog
                        // dismissed here is the old signup one, and ActivateRunnable then shows
                        // its own.
                        handler.post(new ActivateRunnable());
                        dismissProgress(SignupActivityWithSMS.this);
                    }else if(requestType.equalsIgnoreCase("failed")){
                        // Clearing activationStarted lets the next pin-verification tick cancel
                        // its timer and, since signedUp is false, show failure and the resend
                        // button.
                        activationStarted = false;
                        signedUp = false;
                    }
                }
            }
        }
    };

    /* Called when Activity is first created */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);

        setContentView(R.layout.layout_activity_signup_with_sms);

        ImageView imageViewBackground = (ImageView) this.findViewById(R.id.background_image_view);
        CustomizationImageManager.getInstance(this).loadBackground(this, imageViewBackground);

        handler = new Handler();

        signupButton = (Button) findViewById(R.id.signup);
        resendButton = (Button) findViewById(R.id.resend);

        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // The same receiver goes to the local broadcast manager for signup replies and to the
        // context for incoming SMS, which is why onDestroy unregisters it from both.
        IntentFilter i = new IntentFilter();
        i.addAction("com.elvalio.itelmobiledialer.signupintent");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, i);

        IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiver, intentFilter);

        phoneNumbers = new ArrayList<String>();
        TelephonyManager telephonyMngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        simCountryIso = telephonyMngr.getSimCountryIso();

        // Stays -1 when the SIM's country code is not found among the first 239 countryIsoCodes
        // entries; the match is case-insensitive.
        int indexOfCountry = -1;

        for (int i1=0; i1<239; i1++) {
            if (simCountryIso.equalsIgnoreCase(CountryData.countryIsoCodes[i1])) {
                indexOfCountry = i1;
                break;
            }
        }

        if (indexOfCountry!=-1) {
            String countryDialCode = CountryData.dialCodes[indexOfCountry];

            // Each number loses a leading "+" and then the country dial code; with dial code "44",
            // "+4412345" becomes "4412345" and then "12345".
            phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();

            if (phoneNumbers != null) {
                for (int j = 0; j < phoneNumbers.size(); j++) {

                    String phone = phoneNumbers.get(j);
                    if (phone.startsWith("+"))
                        phone = phone.substring(1);
                    if (phone.startsWith(countryDialCode))
                        phone = phone.substring(countryDialCode.length());
                    phoneNumbers.set(j, phone);
                }
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        // On screens under 480 pixels tall the info bar is hidden to leave room for the rest of
        // the layout.
        if (height < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }

        // Initial state: signup shown, resend hidden; showResendButton swaps the two and onResend
        // or onSignUp swap them back.
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-arms signup after a timeout or failure: clearing resendRequested lets the next signup
     * timer's ticks send requests again.
     */
    public void onResend(View view){
        resendRequested = false;
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    public void onVoice(View view){
        // Removing first makes onCreateDialog rebuild the dialog, so its message shows the current
        // phoneNumber instead of a cached one.
        removeDialog(IVR_CONFIRM);
        showDialog(IVR_CONFIRM);
    }

    /**
     * Checks run in order, each stopping the attempt: SIM ready (otherwise an exit-only dialog),
     * dialer ready, signup available, terms accepted; only then is the SMS sent and the delayed
     * signup request scheduled.
     */
    public void onSignUp(View view) {
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        phoneNumber = "";

        TelephonyManager telephonyMngr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean ready = telephonyMngr.getSimState() == TelephonyManager.SIM_STATE_READY;
        if (ready == false) {
            // With no ready SIM the user can only leave: both the OK button and cancelling the
            // dialog exit the app.
            final Dialog dialog = new Dialog(SignupActivityWithSMS.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_signup);

            TextView positiveButton = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
            positiveButton.setEnabled(true);

            TextView terms = (TextView) dialog.findViewById(R.id.terms);
            // The shared signup dialog layout is reused here, so its terms text and checkbox are
            // hidden for this message.
            terms.setVisibility(View.GONE);

            CheckBox termsCheckBox = (CheckBox) dialog.findViewById(R.id.terms_checkbox);
            termsCheckBox.setVisibility(View.GONE);

            TextView cantNotReceivedPin = (TextView) dialog.findViewById(R.id.dialog_confirm_textview);
            cantNotReceivedPin.setText(R.string.signup_message_sim_card_not_present);

            positiveButton.setOnClickListener(new ExitOnClickListener(SignupActivityWithSMS.this, dialog));
            dialog.setOnCancelListener(new ExitOnCancelListener(SignupActivityWithSMS.this));
            dialog.show();

        } else {
            // This method only ever raises the flag, so a value set earlier stays true even if the
            // configured list is empty now.
            if(SIPProvider.getConfig().signupNumbers.size()>0)
                SIPProvider.signupAvailable = true;

            if (!EventBus.isReady()) {
                Toast.makeText(SignupActivityWithSMS.this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
                return;
            } else if(SIPProvider.signupAvailable!=true){
                return;
            }
            // This is the checkbox in the activity layout, not the hidden one in the no-SIM
            // dialog.
            CheckBox termsCheckBox = (CheckBox) findViewById(R.id.terms_checkbox);

            if (termsCheckBox.isChecked()) {

                // The SMS body is "IMEI:" followed by the id from UpdateChecker.getUniqueId; it
                // goes to the first configured signup number.
                String phoneIMEI = "IMEI:" + UpdateChecker.getUniqueId(SignupActivityWithSMS.this);
                try {
                    SmsManager manager = SmsManager.getDefault();
                    String text = phoneIMEI;
                    manager.sendTextMessage(SIPProvider.getConfig().signupNumbers.get(0), null, text, null, null);
                    Logger.info("Sending SMS to: "+ SIPProvider.getConfig().signupNumbers.get(0)+" Text: "+text);

                    // Same as showProgress: any earlier dialog is dismissed so only one progress
                    // dialog is referenced at a time.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    String msg = "SMS Sent. Waiting for response from server.";
                    progressDialog = ProgressDialog.show(SignupActivityWithSMS.this, "", msg, true);
                    phoneNumber = "";

                    Runnable sendSignupRequestRunnable = new SendSignupRequestRunnable();
                    // The signup request starts 15 seconds after the SMS is sent; onDestroy
                    // removes it if the activity goes first.
                    handler.postDelayed(sendSignupRequestRunnable, 15000);

                } catch (Exception e) {
                    // If sending throws, the progress dialog and delayed request are never set up,
                    // so the user can press signup again.
                    Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(SignupActivityWithSMS.this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Replaces any current progress dialog rather than stacking a second one, keeping
     * progressDialog pointing at the visible one.
     */
    static void showProgress(SignupActivityWithSMS activity, String message) {

        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        activity.progressDialog = ProgressDialog.show(activity, "", message, true);
    }

    /**
     * Volatile because it is written by the receiver and onResend and read by the signup timer's
     * ticks.
     */
    private volatile boolean resendRequested = false;


    static void showResendButton(SignupActivityWithSMS activity) {
        activity.signupButton.setVisibility(View.INVISIBLE);
        activity.resendButton.setVisibility(View.VISIBLE);
    }

    static void dismissProgress(SignupActivityWithSMS activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data is ignored; a pick from the multiple-number contact picker sets
        // the phoneNumber used in the confirm dialogs.
        if (data == null) {
            return;
        }
        if (data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            phoneNumber = data.getStringExtra("NumberPicked");
            return;
        }
        String countryDialCode = simCountryIso;
        int indexOfCountry = 0;
        for (; indexOfCountry < 239; indexOfCountry++) {
            String dialCode = CountryData.dialCodes[indexOfCountry];
            if (countryDialCode.equals(dialCode)) {
                break;
            }
        }

        Drawable flagDrawable = this.getResources().getDrawable(CountryData.flagDrawableIds[indexOfCountry]);
        flagDrawable.setBounds(0, 0, 60, 40);
    }

    /**
     * Request types sent through here are "signup", "pinverification" and "voicecall", all on the
     * dialerguiintent action.
     */
    static void sendServiceIntent(SignupActivityWithSMS activity, String requestType) {
        Intent intentMsg = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentMsg.putExtra("requesttype", requestType);

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intentMsg);
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = null;

        switch (id) {
            case IVR_CONFIRM: {
                builder = new AlertDialog.Builder(SignupActivityWithSMS.this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr),
                                phoneNumber, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the service for a voice call; the dialog closes on its
                                // own after a button press.
                                sendServiceIntent(SignupActivityWithSMS.this, "voicecall");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog(IVR_CONFIRM);
                            }
                        });
                break;
            }
            case MSG_CONFIRM: {
                builder = new AlertDialog.Builder(SignupActivityWithSMS.this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms),
                                getString(R.string.app_name), phoneNumber))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Posts the signup request at once, without the 15-second wait
                                // used after sending the SMS.
                                handler.post(new SendSignupRequestRunnable());

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface finalDialog, int which) {
                                dismissDialog(MSG_CONFIRM);

                            }
                        });
                break;
            }
            case MSG_EXIT: {
                builder = new AlertDialog.Builder(this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)

                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitApp(SignupActivityWithSMS.this);
                            }
                        })
                        .setNegativeButton(R.string.no_button, null);

                break;
            }
            default:
                return null;
        }

        return builder.create();
    }

    /**
     * Used by both exit listeners and the exit dialog: it tells the splash screen to exit through
     * a local broadcast, then closes this activity.
     */
    static void exitApp(SignupActivityWithSMS activity) {
        Intent exitIntent = new Intent("splash_intent");
        exitIntent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(exitIntent);
        activity.finish();
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);

        switch (keyCode) {
            // Back always asks for confirmation through the exit dialog instead of leaving
            // straight away; no key is reported as handled.
            case KeyEvent.KEYCODE_BACK: {

                showDialog(MSG_EXIT);
                return false;
            }
        }

        return false;
    }

    @Override
    protected final void onDestroy() {
        // Both registrations made in onCreate must be undone, local and context.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(receiver);
        // The delayed signup request and the timers would otherwise run on the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }

    private final class SendSignupRequestRunnable implements Runnable {

        @Override
        public void run() {
            Logger.debug("Sending signup request to server.. with number:  %s", phoneNumber);

            // Non-digits are stripped before saving, so "+1 555-0100" is stored as "15550100".
            preferences.edit()
                    .putString("username", phoneNumber.replaceAll("\\D", ""))
                    .putString("phone", phoneNumber.replaceAll("\\D", "")).commit();

            showProgress(SignupActivityWithSMS.this, "Sending Signup request");

            // Ticks start at once and repeat about every 3 seconds for 30 seconds, roughly ten
            // "signup" requests unless an "sms_ack" sets resendRequested; at the end the resend
            // button appears whatever happened.
            countDownTimer = new CountDownTimer(30000, 3000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    if (!resendRequested) {
                        sendServiceIntent(SignupActivityWithSMS.this, "signup");
                        Logger.debug("Sending intent mesage to Service for signup");
                    }
                }

                @Override
                public void onFinish() {
                    showResendButton(SignupActivityWithSMS.this);
                    dismissProgress(SignupActivityWithSMS.this);
                }
            };

            countDownTimer.start();
        }
    }

    private final class ActivateRunnable implements Runnable {

        @Override
        public void run() {
            activationStarted = true;
            Logger.debug("OnActivateRunnable");
            showProgress(SignupActivityWithSMS.this, getString(R.string.singup_in_progress));

            // This timer replaces the field, cancelling the signup timer still running, whose end
            // would show resend mid-verification. Pin verification is retried every 2 s for up to 20 s.
            if (countDownTimer != null) countDownTimer.cancel();
            // Ticks come about every 2 seconds for 20 seconds, so roughly ten "pinverification"
            // requests if no reply arrives.
            countDownTimer = new CountDownTimer(20000, 2000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (activationStarted) {
                        sendServiceIntent(SignupActivityWithSMS.this, "pinverification");
                        Logger.debug("Sending intent mesage to Service for pinverification");
                    } else {
                        // Stops this timer once a reply clears activationStarted; after "success"
                        // signedUp is true, so no failure is shown.
                        countDownTimer.cancel();

                        if (!signedUp) {
                            Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                            showResendButton(SignupActivityWithSMS.this);
                            dismissProgress(SignupActivityWithSMS.this);
                            signedUp = false;
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Twenty seconds with no "success" counts as failure: a toast, the resend
                    // button, and the progress dialog closed.
                    if (!signedUp) {
                        Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                        showResendButton(SignupActivityWithSMS.this);
                        dismissProgress(SignupActivityWithSMS.this);
                        signedUp = false;
                    }
                }
            };
            countDownTimer.start();

            // Sends one request straight away; the timer's first tick follows through its handler,
            // so two requests go out at the start.
            sendServiceIntent(SignupActivityWithSMS.this, "pinverification");
        }
    }
}
