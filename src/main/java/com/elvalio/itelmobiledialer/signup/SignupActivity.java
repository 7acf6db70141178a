/*
 * Runs phone-number signup: the user picks a country and enters a number, libphonenumber checks
 * it, and a confirmation dialog starts the request. SignupRequestRunnable then broadcasts "signup"
 * requests to the dialer every 3 seconds for 30 seconds until an "sms_ack" reply arrives, and the
 * screen moves to PIN entry. The PIN comes from an incoming SMS or from the user, is stored as
 * TEMP_PIN in preferences, and PinVerificationRunnable broadcasts "pinverification" every 2
 * seconds for 20 seconds until a reply flag changes. The runnables, the receiver and the timers
 * share countDownTimer, progressDialog and the flags smsAcknowledged, pinRequested and
 * signupSucceeded. One receiver is registered for both the local and the system broadcasts in
 * onCreate and is unregistered from both in onDestroy.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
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
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.hbb20.EventBus;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.CountryTable;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;
import logging.Logger;

import java.util.ArrayList;

public class SignupActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Visible only in the PIN step: showPinEntry shows it and showNumberEntry hides it.
     */
    private Button secondSignupButton;
    private Button signupButton;
    private EditText numberField;
    private EditText passField;
    private Button resendButton;
    /**
     * The "MobileDialer" preferences: username and phone are written when signup starts, and
     * TEMP_PIN before each PIN verification.
     */
    private SharedPreferences preferences;
    private TextView infoText;
    private TextView mainText;
    /**
     * At most one is held. showProgress reuses it while it is showing, and dismissProgress sets it
     * back to null.
     */
    private ProgressDialog progressDialog;

    private CountryCodePicker countryCodePicker;

    /**
     * Matched in onActivityResult to recognise the reply from CountrySelectionActivity.
     */
    private int countryPickerRequestCode = 110;
    /**
     * Shared by both runnables, and each replaces it with a new timer. Only
     * PinVerificationRunnable cancels the one before it, and onDestroy cancels whichever is
     * current.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set true only by the "success" reply and false by "failed"/"unsuccessful". The PIN timer
     * reads it to decide whether to show the invalid-password toast.
     */
    private boolean signupSucceeded = false;
    private Button noSmsButton;
    /**
     * Dialing code followed by the typed digits, with no plus, e.g. "880" + "1712345678". Set in
     * onSignUp and shown in the dialog messages and the PIN-step text.
     */
    private String phoneNumber;
    /**
     * True while PIN verification runs. A "failed" reply clears it, and the PIN timer's next tick
     * then stops and reports an invalid PIN.
     */
    boolean pinRequested;

    Country selectedCountry;
    ArrayList<String> phoneNumbers;
    private String simCountry;
    /**
     * Serves both the system SMS_RECEIVED broadcast and the local signup broadcast, and branches
     * on the action.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }

                // Only the first PDU is decoded, so a message split into several parts yields its
                // first part only.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);
                String strMessage = smsMessage.getMessageBody();
                String number = smsMessage.getOriginatingAddress();
                String smsCode = getString(R.string.signup_sms_token);

                // Only texts from the sender named by signup_sms_token are taken (compared
                // ignoring case), and the whole message body becomes the PIN.
                if (!number.equalsIgnoreCase(smsCode)) {
                    return;
                }

                Toast.makeText(SignupActivity.this, number + ":" + strMessage, Toast.LENGTH_LONG).show();
                // commit writes synchronously, so TEMP_PIN is stored before the posted
                // verification runs.
                preferences.edit().putString("TEMP_PIN", strMessage).commit();
                // The receiver runs on the main thread, so this Handler posts to the main looper,
                // and verification starts after onReceive returns.
                Handler h = new Handler();
                h.post(new PinVerificationRunnable());
                // Closes the "waiting for SMS" progress. The posted runnable then opens its own
                // "signup in progress" one.
                dismissProgress(SignupActivity.this);

            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.signupintent")) {// Signup intent

                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }

                String requestType = bundle.getString("requesttype");


                // Final success: the dialer GUI is asked to restart its SIP provider, and the
                // activity closes. onDestroy then cancels any running timer.
                if (requestType.equalsIgnoreCase("success")) {
                    dismissProgress(SignupActivity.this);
                    Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                    signupSucceeded = true;
                    synchronized (SignupActivity.this) {
                        Intent in = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        in.putExtra("restart_sip_provider", "");

                        LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(in);

                    }
                    SignupActivity.this.finish();
                } else if (requestType.equalsIgnoreCase("sms_ack")) {
                    // The signup timer keeps running, but its ticks stop resending. Its onFinish
                    // later calls showPinEntry again and dismisses the progress.
                    smsAcknowledged = true;
                    showPinEntry(SignupActivity.this);
                } else if (requestType.equalsIgnoreCase("pin_received")) {
                    // Starts verification with whatever TEMP_PIN currently holds, the same way as
                    // the SMS path.
                    Handler h = new Handler();
                    h.post(new PinVerificationRunnable());
                    dismissProgress(SignupActivity.this);
                } else if (requestType.equalsIgnoreCase("failed") || requestType.equalsIgnoreCase("unsuccessful")) {

                    // Clearing pinRequested makes the PIN timer's next tick cancel the timer and
                    // show the invalid-password message.
                    pinRequested = false;
                    signupSucceeded = false;

                }
            }
        }
    };
    /**
     * volatile, and read from the timer callbacks. Set by "sms_ack" and reset by onResend so that
     * a new signup sends again.
     */
    private volatile boolean smsAcknowledged = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);
        setContentView(R.layout.activity_signup_main);

        this.signupButton = (Button) this.findViewById(R.id.signup);
        secondSignupButton = (Button) findViewById(R.id.signup2);
        resendButton = (Button) findViewById(R.id.resend);
        noSmsButton = (Button) findViewById(R.id.nosms);
        mainText = (TextView) findViewById(R.id.text1);
        infoText = (TextView) findViewById(R.id.text2);
        countryCodePicker = (CountryCodePicker) findViewById(R.id.text_country_code);
        // a tap on the picker opens the app's country list (its whole table: with "country_names" it
        // would list none), whose choice comes back to onActivityResult
        countryCodePicker.setCcpClickable(false);
        countryCodePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(SignupActivity.this, CountrySelectionActivity.class), countryPickerRequestCode);
            }
        });

        this.numberField = (EditText) this.findViewById(R.id.numberfield);
        this.passField = (EditText) this.findViewById(R.id.passfield);

        // Same preferences file that the runnables write username, phone and TEMP_PIN into.
        preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // The same receiver is registered twice, locally and system-wide, so onDestroy has to
        // unregister it from both managers.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.intentReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        this.registerReceiver(this.intentReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        Drawable icon = getResources().getDrawable(R.drawable.arrow_down);
        icon.setBounds(0, 0, 30, 30);
        simCountry = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
        phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        if (simCountry != null && simCountry.length() != 0) {
            selectedCountry = CountryTable.countriesByIsoCode.get(simCountry);
            if (selectedCountry == null) {
                countryCodePicker.setCountryForNameCode("BD");
                selectedCountry = CountryTable.countriesByIsoCode.get("BD");
            }
        }
        // The list is reset and fetched again inside try, so an exception here leaves it empty
        // instead of ending onCreate.
        phoneNumbers = new ArrayList<String>();
        try {
            phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Displays less than 480 pixels high drop the info bar to make room for the form.
        if (size.y < 480) {
            this.findViewById(R.id.infobar).setVisibility(View.GONE);
        }

        showNumberEntry();
        // Second pass: an unknown SIM country falls back to the entry named "Bangladesh", and the
        // picker follows it.
        String countryIso = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
        selectedCountry = CountryTable.countriesByIsoCode.get(countryIso);
        if (selectedCountry == null) {
            selectedCountry = CountryTable.countriesByName.get("Bangladesh");
        }

        if (selectedCountry != null) {
            countryCodePicker.setCountryForNameCode(selectedCountry.isoCode);
            if (phoneNumbers != null) {
                // The number is formatted for the country's dialing code, and as many leading
                // characters as the code has are dropped. For "880" that is 3 characters, so only
                // the local part is prefilled and the cursor goes to its end.
                String phoneNo = UpdateChecker.formatPhoneNumber(Integer.parseInt(selectedCountry.dialingCode), phoneNumbers.get(0));
                numberField.setText(phoneNo.substring(selectedCountry.dialingCode.length()));
                numberField.setSelection(numberField.length());
            }
        }

        // Last fallback, for when neither lookup found a country, so the picker always shows some
        // country.
        if (this.selectedCountry == null) {
            countryCodePicker.setCountryForNameCode("BD");
            selectedCountry = CountryTable.countriesByIsoCode.get("BD");
        }
        if (this.selectedCountry != null) {
            countryCodePicker.setCountryForNameCode(this.selectedCountry.isoCode);
        }
    }

    /**
     * Number step: the picker, the number field and the first signup button show, while the PIN
     * controls hide.
     */
    private void showNumberEntry() {
        this.signupButton.setVisibility(View.VISIBLE);
        countryCodePicker.setVisibility(View.VISIBLE);
        this.secondSignupButton.setVisibility(View.INVISIBLE);
        this.resendButton.setVisibility(View.INVISIBLE);
        this.noSmsButton.setVisibility(View.INVISIBLE);
        this.numberField.setVisibility(View.VISIBLE);
        this.passField.setVisibility(View.GONE);
        this.mainText.setText(R.string.signup_text_1);
        this.infoText.setText(R.string.signup_info_1);
    }

    /**
     * PIN step: clears and focuses the PIN field, and fills signup_info_2 with phoneNumber, so
     * phoneNumber must already be set by onSignUp.
     */
    static void showPinEntry(SignupActivity activity) {
        activity.signupButton.setVisibility(View.INVISIBLE);
        activity.countryCodePicker.setVisibility(View.GONE);
        activity.secondSignupButton.setVisibility(View.VISIBLE);
        activity.resendButton.setVisibility(View.VISIBLE);
        activity.noSmsButton.setVisibility(View.VISIBLE);
        activity.numberField.setVisibility(View.GONE);
        activity.passField.setVisibility(View.VISIBLE);
        activity.passField.setText("");
        activity.passField.requestFocus();
        activity.mainText.setText(R.string.signup_text_2);
        activity.infoText.setText(String.format(activity.getString(R.string.signup_info_2), activity.phoneNumber));
    }

    public void onSignUp(View view) {

        showNumberEntry();
        // The dialing code is taken from the picker, not from selectedCountry, so a choice from
        // onActivityResult takes effect here.
        phoneNumber = countryCodePicker.getSelectedCountryCode() + numberField.getText().toString();
        boolean valid;
        String phoneNo = phoneNumber;
        String iso = countryCodePicker.getSelectedCountryCode();
        String countryCode = UpdateChecker.countryCode;
        String message;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        message = "Number: " + phoneNo + " CC: "
                + phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(iso.replaceAll("\\D", "")));
        Logger.debug(message);
        try {
            // "8801712345678" becomes "+8801712345678", so the parse reads the country code from
            // the number itself.
            if (!phoneNo.startsWith("+")) {
                phoneNo = "+" + phoneNo;
            }
            Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(phoneNo, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(iso.replaceAll("\\D", ""))));
            valid = phoneUtil.isValidNumber(parsedNumber);
        } catch (Exception e) {
            valid = false;
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        if (!valid) {
            String entered_number_not_valid = this.getString(R.string.entered_number_not_valid);

            // "Continue" on an invalid number always opens the SMS confirmation (4), even when SMS
            // signup mode would choose 5.
            DialogInterface.OnClickListener choicelistener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // SMS confirmation dialog
                    removeDialog(4);
                    showDialog(4);

                }

            };

            CancelClickListener cancellistener = new CancelClickListener();

            new AlertDialog.Builder(this).setMessage(entered_number_not_valid)
                    .setPositiveButton(R.string.continue_button, choicelistener)
                    .setNegativeButton(R.string.cancel, cancellistener)
                    .show();
        } else if (this.numberField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();

        } else if (EventBus.isReady()) {
            // SMS confirmation dialog, or the dialog that sends an SMS first
            int dialog = 4;
            if (SIPProvider.useSmsSignup) {
                dialog = 5;
            }
            // removeDialog drops the cached managed dialog, so onCreateDialog builds it again with
            // the current phoneNumber in its text.
            removeDialog(dialog);
            showDialog(dialog);
        }
        else {
            Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
        }
    }

    /** "Cancel" on the number-not-valid question: the number is entered again, as on the other dialogs. */
    private final class CancelClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            numberField.setText("");
        }
    }

    /**
     * The flag is reset so that the next SignupRequestRunnable sends again. The running timer
     * itself is not cancelled here.
     */
    public void onResend(View view) {
        smsAcknowledged = false;
        this.numberField.setText("");
        this.showNumberEntry();
    }

    /**
     * An empty PIN only shows a toast. Otherwise the typed PIN replaces TEMP_PIN and verification
     * starts.
     */
    public void onActivate(View view) {
        if (this.passField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
            return;

        }

        preferences.edit().putString("TEMP_PIN", this.passField.getText().toString()).commit();

        new Handler().post(new PinVerificationRunnable());
    }

    /**
     * Local broadcast to the dialer GUI. The request types sent are "signup", "pinverification"
     * and "voicecall".
     */
    static void sendSignupRequest(SignupActivity activity, String requestType) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("requesttype", requestType);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Updates the message of an open progress dialog instead of stacking a second one.
     */
    static void showProgress(SignupActivity activity, String message) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.setMessage(message);
        } else {
            activity.progressDialog = ProgressDialog.show(activity, "", message, true);
        }
    }

    /**
     * Can be called when no dialog is open. Nulling the field lets the next showProgress create a
     * new dialog.
     */
    static void dismissProgress(SignupActivity activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /**
     * Started from the OK button of dialogs 4 and 5. It stores the number as digits only, under
     * both username and phone.
     */
    private final class SignupRequestRunnable implements Runnable {
        public void run() {
            preferences.edit().putString("username", phoneNumber.replaceAll("\\D", "")).putString("phone", phoneNumber.replaceAll("\\D", "")).commit();

            showProgress(SignupActivity.this, getString(R.string.waiting_for_sms));

            // CountDownTimer ticks at the start and then about every 3 seconds, so up to about ten
            // "signup" requests are sent until an "sms_ack" arrives.
            countDownTimer = new CountDownTimer(30 * 1000, 3 * 1000) {
                public void onTick(long millisUntilFinished) {
                    if (!smsAcknowledged) {
                        sendSignupRequest(SignupActivity.this, "signup");
                    }
                }

                // After 30 seconds the PIN step opens whether or not an acknowledgement came, so
                // the user can still type a PIN.
                public void onFinish() {
                    showPinEntry(SignupActivity.this);
                    dismissProgress(SignupActivity.this);
                }


            };

            countDownTimer.start();

        }
    }

    /**
     * Started by a received SMS, by a "pin_received" reply or by onActivate. It reads nothing
     * itself: the dialer gets the PIN from TEMP_PIN.
     */
    private final class PinVerificationRunnable implements Runnable {
        public void run() {
            pinRequested = true;
            Logger.debug("OnActivateRunnable");
            showProgress(SignupActivity.this, getString(R.string.singup_in_progress));

            if (countDownTimer != null) countDownTimer.cancel(); // the signup timer, whose end would dismiss this progress
            // 20 seconds with 2-second ticks: about ten "pinverification" requests while
            // pinRequested stays true.
            countDownTimer = new CountDownTimer(20 * 1000, 2 * 1000) {
                public void onTick(long millisUntilFinished) {
                    if (pinRequested) {
                        sendSignupRequest(SignupActivity.this, "pinverification");
                        Logger.debug("Sending intent mesage to Service for pinverification");
                    } else {
                        // A failed reply has cleared pinRequested: resending stops, and unless
                        // success arrived the user is sent back to the PIN field.
                        countDownTimer.cancel();
                        if (!signupSucceeded) {
                            Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                            showPinEntry(SignupActivity.this);
                            dismissProgress(SignupActivity.this);
                            signupSucceeded = false;
                        }
                    }
                }

                // After 20 seconds with no success, the PIN step is shown again together with the
                // invalid-password toast.
                public void onFinish() {
                    showPinEntry(SignupActivity.this);
                    dismissProgress(SignupActivity.this);
                    if (!signupSucceeded) {
                        Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                        signupSucceeded = false;
                    }
                }


            };
            countDownTimer.start();

            // Sends one request right away, next to the first tick.
            sendSignupRequest(SignupActivity.this, "pinverification");

        }
    }

    /**
     * The IVR dialog (1) sends a single "voicecall" request, with no timer or progress dialog.
     */
    public void onVoice(View view) {
        // IVR confirmation dialog
        this.removeDialog(1);
        this.showDialog(1);

    }

    @Override
    protected final void onResume() {
        super.onResume();

        // Posting to the field's queue runs this after the view is attached, so
        // getApplicationWindowToken has a window to refer to.
        numberField.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(
                            numberField.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
                numberField.requestFocus();
            }
        });

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests and cancelled picks are ignored. Only the picker changes,
        // and selectedCountry keeps its earlier value.
        if (resultCode == Activity.RESULT_OK && requestCode == countryPickerRequestCode) {
            Country country = data.getParcelableExtra("KEY_COUNTRY");
            if (country != null) {
                countryCodePicker.setCountryForNameCode(country.isoCode);
            }
        }
    }

    @Override
    protected final Dialog onCreateDialog(int id) {

        switch (id) {

            case 4: // SMS confirmation

                // Signup starts on the next main-loop pass through SignupRequestRunnable.
                DialogInterface.OnClickListener smslistener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Handler h = new Handler();
                        h.post(new SignupRequestRunnable());
                    }
                };

                // Cancel clears the number so that it is entered again.
                DialogInterface.OnClickListener numbercancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberField.setText("");
                        dismissDialog(4);
                    }
                };

                return new AlertDialog.Builder(SignupActivity.this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(
                                String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), this.phoneNumber))
                        .setPositiveButton(R.string.ok_button, smslistener)
                        .setNegativeButton(R.string.cancel, numbercancel).create();


            case 5: // send an SMS with the device id, then start the signup
                smslistener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new Handler().post(new Runnable() {
                            public void run() {
                                // The SMS body is "IMEI:" followed by the unique id from
                                // UpdateChecker.
                                String message = "IMEI:" + UpdateChecker.getUniqueId(SignupActivity.this);
                                try {
                                    SmsManager.getDefault().sendTextMessage("01700000000", null, message, null, null);
                                    Toast.makeText(getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
                                    // Signup starts only when sendTextMessage did not throw. With
                                    // no sent intent, "sent" here means only that the call
                                    // returned.
                                    new Handler().post(new SignupRequestRunnable());
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                };

                numbercancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberField.setText("");
                        dismissDialog(5);
                    }
                };

                return new AlertDialog.Builder(SignupActivity.this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(R.string.signup_message_want_to_send_sms)
                        .setPositiveButton(R.string.ok_button, smslistener)
                        .setNegativeButton(R.string.cancel, numbercancel).create();


            case 1: // IVR confirmation

                DialogInterface.OnClickListener ivrlistener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendSignupRequest(SignupActivity.this, "voicecall");
                    }
                };

                numbercancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberField.setText("");
                    }
                };


                return new AlertDialog.Builder(SignupActivity.this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setTitle(R.string.continue_button)
                        .setMessage(
                                String.format(getString(R.string.signup_message_send_pass_by_ivr),

                                        this.phoneNumber, getString(R.string.app_name))).setPositiveButton(R.string.ok_button, ivrlistener)
                        .setNegativeButton(R.string.cancel, numbercancel).create();

            case 3: // exit confirmation
                return new AlertDialog.Builder(SignupActivity.this)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Asks the splash screen, through a local broadcast, to exit as
                                // well, then closes this activity.
                                Intent in = new Intent("splash_intent");
                                in.putExtra("exit", "");
                                LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(in);

                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no_button, null).
                        create();

        }

        return null;
    }

    @Override
    protected final void onDestroy() {

        // Undoes both registrations from onCreate and cancels the timer, so its callbacks do not
        // touch the closed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.intentReceiver);
        this.unregisterReceiver(this.intentReceiver);
        if (countDownTimer != null) countDownTimer.cancel();

        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens the exit confirmation (3), and the method returns false for every key.
        KeyCharacterMap load = KeyCharacterMap.load(event.getDeviceId());
        char numberChar = load.getNumber(keyCode);
        boolean returnValue = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // exit confirmation dialog
            showDialog(3);
        }

        return returnValue;
    }

}
