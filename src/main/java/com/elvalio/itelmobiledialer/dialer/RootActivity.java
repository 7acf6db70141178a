/*
 * Runs the app's main tabbed screen: onCreate starts DialerService and CommonDataLoaderService,
 * binds DialerService through ServiceBinder, and shows either a splash layout or the five-tab
 * layout. While the splash is up, the screen waits for a local "splash_intent" broadcast carrying
 * "operator_name". That broadcast clears the static showSplash flag and builds the tabs through
 * setupMainLayout. Commands reach the service in two ways: local broadcasts on the
 * "com.elvalio.itelmobiledialer.dialerguiintent" action, and Message objects sent through the
 * bound service. The static fields and the "MobileDialer" preferences are process-wide, and the
 * tab indices 0 to 4 used throughout depend on the order in which setupMainLayout adds the tabs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contacts.ContactRepository;
import app.contacts.Message2;

import gallenor.ContactsTabTouchListener;
import gallenor.RootDismissCancelListener;
import gallenor.RootFinishClickListener;
import gallenor.ContextTaskRunnable;
import gallenor.IntentFactory;
import gallenor.RootActionClickListener;
import gallenor.RootFinishCancelListener;
import gallenor.RootShowListener;
import gallenor.RecentsTabTouchListener;
import gallenor.SettingsTabTouchListener;

import logging.Logger;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.protocol.domain.GPSTracker;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceBinder;
import com.elvalio.itelmobiledialer.service.ServiceUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyConnection;
import com.elvalio.itelmobiledialer.topup.TopUpClient;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.DebugUtils;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.Locale;

public class RootActivity extends TabActivity {
    /**
     * Process-wide and initially true; the first "operator_name" broadcast clears it, so a
     * RootActivity created later in the same process skips the splash and builds the tabs straight
     * away.
     */
    public static boolean showSplash = true;
    /**
     * Created anew in each onCreate and stopped in onDestroy; public and static, so it is readable
     * without a reference to this activity.
     */
    public static GPSTracker gpsTracker;
    public static Geocoder geocoder;

    /**
     * Filled in setupMainLayout from SIPProvider.getStunInfo(); openSettingsIfIncomplete reads it,
     * so that check must run after this assignment, as it does in setupMainLayout.
     */
    static StunInfo stunInfo;
    private ShowNetworkDialogTask networkDialogTask = new ShowNetworkDialogTask();

    private ImageView registrationStatusView;
    private TextView balanceView;
    /**
     * Created while the activity is constructed on the main thread, so every task posted to it
     * (the dialog tasks and the delayed exit) runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Intent serviceIntent;
    /**
     * Assigned only after bind() in onCreate returns without throwing; openTopUp,
     * requestRegistration, exitApp, onDestroy and onActivityResult reach the service through it.
     */
    private ServiceBinder dialerServiceConnection = null;

    /**
     * Kept so showOperatorCodeDialog can tell whether a dialog is already on screen.
     */
    private AlertDialog operatorDialog;
    private String operatorName;
    private ShowOperatorDialogTask operatorDialogTask;
    private TabHost tabHost;
    private SharedPreferences preferences;
    /**
     * Set by markPendingRestart and consumed once in onResume, which restarts the SIP provider and
     * clears it.
     */
    boolean pendingRestart = false;

    /**
     * Deletes the cached STUN file for the current operator code, resets the shared STUN info,
     * finishes the activity and schedules a fresh RootActivity through AlarmManager about one
     * second later. The file name is "STUN_INFO_" plus the op_code preference, plus "_" and the
     * STUN index when that index is not 0: op_code "42" with index 2 gives "STUN_INFO_42_2", and
     * with index 0 gives "STUN_INFO_42".
     */
    public static void restartApplication(RootActivity activity) {
        DebugUtils.logStackTrace();
        Context context = activity;
        SharedPreferences sharedPreferences = activity.preferences;

        int stunIndex = ServiceUtils.getStunIndex(DialerService.stunSelection);
        String prefix = "STUN_INFO_" + sharedPreferences.getString("op_code", "");
        if (stunIndex != 0)
            prefix += "_" + stunIndex;

        // Context.deleteFile returns false rather than throwing when the file is absent, so a
        // missing cache file is simply skipped.
        activity.deleteFile(prefix);

        SIPProvider.getStunInfo().reset();

        activity.finish();
        Intent intent = new Intent(context, RootActivity.class);
        PendingIntent mPendingIntent = null;
        // The fixed request code 123456 with FLAG_CANCEL_CURRENT replaces any earlier pending
        // restart intent instead of reusing it; FLAG_IMMUTABLE only exists from API 23 (M), hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device: the relaunch fires 1000 ms from now, or at the first
        // moment the device is awake after that.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

        SIPProvider.getStunInfo().reset();
    }

    /**
     * Posting instead of calling showDialog directly lets any thread request the network dialog;
     * ShowNetworkDialogTask then calls showDialog(12) on the UI thread.
     */
    static void showNetworkDialog(RootActivity activity) {
        activity.handler.post(activity.networkDialogTask);
    }

    /**
     * Builds a new operator-code dialog only when none exists or the previous one is no longer
     * showing, so repeated "get_operator" requests never stack dialogs. The OK button gets no
     * listener here. The EditText is passed to RootShowListener, which is attached before show()
     * so it is in place when the dialog appears. Cancelling goes to RootFinishCancelListener.
     */
    static void showOperatorCodeDialog(final RootActivity activity) {
        if (activity.operatorDialog == null || !activity.operatorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Operator Code");
            builder.setMessage(R.string.opcode_message);
            View layout = activity.getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
            EditText editText = (EditText) layout.findViewById(R.id.opcode);
            builder.setView(layout);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null);
            builder.setOnCancelListener(new RootFinishCancelListener(activity));

            activity.operatorDialog = builder.create();
            activity.operatorDialog.setOnShowListener(new RootShowListener(activity, editText));
            activity.operatorDialog.show();

        }
    }

    // Saves the entered operator code and restarts the SIP provider.
    public static void submitOperatorCode(RootActivity activity, EditText editText, DialogInterface dialog) {
        // Blank or whitespace-only input only shows a toast and leaves the dialog open; otherwise
        // the untrimmed text is stored, so " 42 " is saved with its spaces.
        if (editText.getText().toString().trim().length() > 0) {
            dialog.dismiss();
            String opCode = editText.getText().toString();
            // commit() writes synchronously, so the new code is persisted before the restart
            // broadcast goes out.
            activity.preferences.edit().putString("op_code", opCode).commit();
            activity.restartSipProvider();
        } else {
            Toast.makeText(activity, "Please enter operator code first.", Toast.LENGTH_LONG).show();
        }
    }

    // Marks the SIP provider for a restart on the next resume.
    static void markPendingRestart(RootActivity activity) {
        activity.pendingRestart = true;
    }

    /**
     * Local broadcast on the dialer GUI action, delivered only inside this app's process;
     * onNewIntent uses it for "startcall" and "startims".
     */
    private void sendDialerGuiIntent(String command, String value) {
        Intent broadcastIntent = IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", command, value);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("Root Activity started");
        UpdateChecker.applyStatusBarStyle(this);

        // "MobileDialer" is the same preferences file the splash screen reads.
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // first_launch defaults to true when the key has never been written.
        ITelMobileDialerGUI.firstLaunch = preferences.getBoolean("first_launch",
                true);

        // Starts both services and binds DialerService; an exception is only logged, in which case
        // the rest of the block is skipped and dialerServiceConnection may stay null.
        try {
            serviceIntent = new Intent(this, DialerService.class);
            startService(serviceIntent);
            Intent dataloaderIntent = new Intent(this, CommonDataLoaderService.class);
            startService(dataloaderIntent);

            ServiceBinder serviceBinder = new ServiceBinder(this);
            serviceBinder.bind();
            this.dialerServiceConnection = serviceBinder;
            CustomizationImageManager.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);
        } catch (final Exception e) {
            Logger.error(e);
        }

        // Replaced on every onCreate; onDestroy stops tracking on whatever instance the static
        // field holds at that moment.
        RootActivity.gpsTracker = new GPSTracker(this);
        RootActivity.geocoder = new Geocoder(this, Locale.getDefault());

        // Registered before the GET_REGISTRATION_STATUS broadcast below, so any reply sent on
        // "splash_intent" reaches controlReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, new IntentFilter("splash_intent"));

        // Seeds op_code from the R.string.opcode resource when it is empty, before the splash
        // branch and restartApplication read it.
        if (preferences.getString("op_code", "").length() == 0) {
            preferences.edit().putString("op_code", getString(R.string.opcode)).apply();
        }

        // Both defaults are view IDs of the "no" radio options; writing the values straight back
        // makes both keys exist for later readers without changing any stored choice.
        int autoStart = preferences.getInt("autostart", R.id.auto_start_no);
        int integrateWithDialer = preferences.getInt("integratewithdialer", R.id.integrate_native_no);

        preferences.edit().putInt("autostart", autoStart)
                .putInt("integratewithdialer", integrateWithDialer).apply();

        operatorDialogTask = new ShowOperatorDialogTask();

        // The splash layout is shown only while showSplash is true and no restricted-country
        // message is set; otherwise the tabs are built at once. With the splash up,
        // setupMainLayout runs later from controlReceiver.
        if (RootActivity.showSplash && SIPProvider.getStunInfo().restrictedCountryErrorMsg.isEmpty()) {
            Logger.debug("Splash Flag == True");
            setContentView(R.layout.splash);
            ImageView bgImageViewSplash = (ImageView) findViewById(R.id.splash_bg_image_view);
            String opCode = preferences.getString("op_code", "");
            String url = SIPProvider.getStunInfo().imageDownloadURL;
            String under_score = getString(R.string.under_score);
            String imageName = getString(R.string.splash_file_name);
            // The customization flag and the stored image checksum (0 when never written) are
            // passed to loadSplash together with the splash view.
            boolean enableCustomization = preferences.getBoolean("enable_customization", false);
            long checksum = preferences.getLong("image_checksum", 0);
            Logger.info("enableCustomization: " + enableCustomization + " ImageChecksum: " + checksum);
            CustomizationImageManager.getInstance(this).loadSplash(this, bgImageViewSplash, checksum, enableCustomization);
        } else {
            Logger.debug("Splash Flag == False");
            setupMainLayout();
        }

        // Asks for the current registration status on the dialer GUI action, with an empty value.
        Intent broadcastIntent = IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            for (String key : intent.getExtras().keySet()) {
                Logger.debug("IntentExtra: " + key + " -> " + intent.getExtras().get(key));
            }
        }

        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String link = intent.getStringExtra("link");

        // A launch intent carrying both "title" and "body" extras is treated as a push message: it
        // is stored as a Message2 and then shown through DialogActivity. If either extra is
        // missing or empty, both steps are skipped.
        if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(title)) {
            Logger.info("Going to create message entry!!");
            Message2 newMessage = new Message2();
            // The body goes into number and the title into groupId; date is the current time and
            // deliveryStatus is 0.
            newMessage.number = body;
            newMessage.groupId = title;
            newMessage.date = System.currentTimeMillis();
            newMessage.deliveryStatus = 0;
            // messageType is 1 when a non-empty "link" extra is present, else 0; the same
            // condition adds KEY_DIALOG_LINK below.
            if(!TextUtils.isEmpty(link)) newMessage.messageType = 1;
            else newMessage.messageType = 0;
            ContactRepository.getInstance(this).insertMessage(newMessage);
            Logger.info("message entry created");

            Logger.info("Going to create alert dialog");
            Intent dIntent = new Intent(this, DialogActivity.class);
            // REORDER_TO_FRONT brings an already running DialogActivity in the task to the front
            // instead of starting a second one.
            dIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            dIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
            dIntent.putExtra("KEY_DIALOG_MESSAGE", body);
            dIntent.putExtra("KEY_DIALOG_TITLE", title);
            if(!TextUtils.isEmpty(link)) dIntent.putExtra("KEY_DIALOG_LINK", link);
            startActivity(dIntent);

            Logger.info("alert dialog created");
        }

        // Reopens the call screen if a call is in progress; onNewIntent does the same.
        showActiveCallFrame();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        AlertDialog.Builder builder;
        switch (dialogId) {
            case 12:
                builder = new AlertDialog.Builder(this);

                builder.setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon());
                builder.setMessage(R.string.network_dialog_content);
                builder.setTitle(R.string.network_dialog_title);
                builder.setPositiveButton(R.string.network_dialog_connect, new NetworkConnectClickListener(this));
                builder.setNegativeButton(R.string.network_dialog_work_offlie, new WorkOfflineClickListener(this));
                builder.setOnCancelListener(new CancelDialogListener(this));

                return builder.create();
            case 100011:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.empty_credential_title)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button, new CredentialYesClickListener(this))
                        .setNegativeButton(R.string.no_button, new RootFinishClickListener(this))
                        .setOnCancelListener(new RootDismissCancelListener(this));
                return builder.create();
            case 100012:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.opcode_changed_title)
                        .setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.opcode_changed_alert)
                        .setPositiveButton(R.string.ok_button, new RootActionClickListener(this))
                        .setCancelable(false);
                return builder.create();
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        String action = newIntent.getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Logger.debug(newIntent.getDataString());
            Uri contactData = newIntent.getData();
            ContactLookup.ContactInfo contactInfo = null;
            if (contactData != null) {
                try {
                    ContactLookup.ContactInfo queriedInfo = new ContactLookup.ContactInfo();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // An empty cursor leaves every field of queriedInfo null, so the mime type
                    // check below sends nothing; any exception during the query leaves contactInfo
                    // null and the intent is ignored.
                    if (c != null && c.moveToFirst()) {
                        queriedInfo.mimeType = c.getString(c.getColumnIndex("mimetype"));
                        queriedInfo.number = c.getString(c.getColumnIndex("data1"));
                        queriedInfo.summary = c.getString(c.getColumnIndex("data2"));
                        queriedInfo.details = c.getString(c.getColumnIndex("data3"));
                        queriedInfo.displayName = c.getString(c.getColumnIndex("display_name"));
                    }
                    c.close();
                    contactInfo = queriedInfo;
                } catch (Exception ignored) {

                }

            }

            if (contactInfo != null) {
                Logger.debug("name: " + contactInfo.displayName + "number: " + contactInfo.number + "mimetype: " + contactInfo.mimeType
                        + "summery: " + contactInfo.summary + "details: " + contactInfo.details);
                // Only the app's own call and IM mime types act; a row with any other mime type is
                // logged and dropped.
                if (contactInfo.mimeType != null) {
                    if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call")) {
                        sendDialerGuiIntent("startcall", contactInfo.number);
                    } else if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im")) {
                        sendDialerGuiIntent("startims", contactInfo.number);
                    }
                }
            }
        }
        Bundle extras = newIntent.getExtras();
        if (extras != null) {
            // A "hi" extra selects the dialpad tab (index 2) and wins over "missed", which selects
            // recents (index 0); with neither key the current tab is unchanged.
            String checkDefault = null;

            if (extras.containsKey("hi"))
                checkDefault = "goto_default_tab";

            if (checkDefault != null)
                this.tabHost.setCurrentTab(2);
            else if (extras.containsKey("missed"))
                this.tabHost.setCurrentTab(0);
        }
        showActiveCallFrame();
    }

    private class ShowNetworkDialogTask implements Runnable {
        ShowNetworkDialogTask() {
        }

        public final void run() {
            RootActivity.this.showDialog(12);
        }
    }

    private class ShowOperatorDialogTask implements Runnable {
        ShowOperatorDialogTask() {
        }

        public final void run() {
            RootActivity.showOperatorCodeDialog(RootActivity.this);
        }
    }

    /**
     * balanceView is null while the splash layout is showing, so calls made before setupMainLayout
     * are ignored.
     */
    public final void setBalance(String str) {
        Logger.debug("called setBalance: " + str + " Registartion status: " + SIPProvider.registered);
        if (this.balanceView != null) {
            this.balanceView.setText(str);
        }
    }

    /**
     * Selects the dialpad tab, then copies the service's username and password plus the SIP server
     * host address and port into TopUpClient and MobileMoneyConnection, and switches to the more
     * tab (index 4). A failure while reading these values is printed and skips both setters, but
     * the tab switch still happens.
     */
    public final void openTopUp() {
        selectDefaultTab();

        DialerService service = this.dialerServiceConnection.getService();

        try {
            String username = service.getUsername();
            String password = service.getPassword();
            String serverAddress = SIPProvider.serverAddress.getAddress().getHostAddress();
            TopUpClient.setServer(SIPProvider.serverAddress.getPort(), username, password, serverAddress);
            MobileMoneyConnection.setConnectionParams(SIPProvider.serverAddress.getPort(), username, password, serverAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.tabHost.setCurrentTab(4);
    }

    /**
     * Opens SettingsActivity for result 100010 when required credentials are missing, unless a
     * restricted-country message is set. Without auto provisioning, username and password are both
     * required. With call-through, authentication type 1 needs a PIN and type 2 needs both PIN and
     * pass; other types add nothing. Example: AUTO_PROVISION false with a username but an empty
     * password counts as incomplete, and so does AUTO_PROVISION true with CALLTHROUGH type 2, PIN
     * "1234" and an empty pass.
     */
    private void openSettingsIfIncomplete() {
        String username = this.preferences.getString("username", "");
        String password = this.preferences.getString("password", "");
        String pin = this.preferences.getString("PIN", "");
        String pass = this.preferences.getString("pass", "");

        boolean accountIncomplete = false;

        if ((!stunInfo.AUTO_PROVISION)
                && ((username.length() == 0) || (password.length() == 0))) {
            accountIncomplete = true;
        }

        if ((stunInfo.CALLTHROUGH)
                && (((stunInfo.DID_AUTHENTICATION_TYPE == 1)
                && (pin.length() == 0))
                || ((stunInfo.DID_AUTHENTICATION_TYPE == 2)
                && ((pin.length() == 0)
                || (pass.length() == 0))))) {
            accountIncomplete = true;
        }

        if ((accountIncomplete) && stunInfo.restrictedCountryErrorMsg.isEmpty()) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.putExtra("started_from", "root_check_for_settings");
            startActivityForResult(settingsIntent, 100010);
        }
    }

    /**
     * Brings CallFrameGUIActivity forward only while CallFrameGUIActivity.inCall is true and the
     * SIP call state is neither INITIATING nor READY.
     */
    private void showActiveCallFrame() {
        if (((SIPProvider.callState != CallState.INITIATING) && (SIPProvider.callState != CallState.READY))
                && (CallFrameGUIActivity.inCall)) {
            Intent callGUIIntent = new Intent(this, CallFrameGUIActivity.class);
            callGUIIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(callGUIIntent);
        }
    }

    /**
     * The request is carried only by the presence of the "restart_sip_provider" extra, whose value
     * is empty. The method is synchronized on this activity, so concurrent callers send their
     * broadcasts one after another.
     */
    synchronized final void restartSipProvider() {
        Intent myIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        myIntent.putExtra("restart_sip_provider", "");

        LocalBroadcastManager.getInstance(this).sendBroadcast(myIntent);
    }

    /**
     * Replaces the content with the tab layout and wires it up; it runs from onCreate when no
     * splash is shown, or from controlReceiver on the first "operator_name" broadcast. Any
     * exception is logged and ends the setup at that point, which can leave later tabs or checks
     * unset.
     */
    private void setupMainLayout() {
        try {
            setContentView(R.layout.activity_root);

            this.registrationStatusView = ((ImageView) findViewById(R.id.registration_status));

            // The registration indicator is hidden unless the STUN info enables VoIP; INVISIBLE
            // keeps its space in the layout.
            if (!SIPProvider.getStunInfo().VOIP)
                this.registrationStatusView.setVisibility(View.INVISIBLE);

            this.balanceView = ((TextView) findViewById(R.id.info));
            stunInfo = SIPProvider.getStunInfo();

            this.tabHost = ((TabHost) findViewById(android.R.id.tabhost));
            this.tabHost.setup();

            // The tabs are added in this order, and the fixed indices used elsewhere rely on it: 0
            // recents, 1 contacts, 2 dialpad (the default), 3 settings, 4 more.
            TabHost.TabSpec missedcallsSpec = this.tabHost.newTabSpec("tide1");
            TabHost.TabSpec contactsSpec = this.tabHost.newTabSpec("tid2");
            TabHost.TabSpec dialPadSpec = this.tabHost.newTabSpec("tid3");
            TabHost.TabSpec settingsSpec = this.tabHost.newTabSpec("tid4");
            TabHost.TabSpec moreSpec = this.tabHost.newTabSpec("tid5");

            addTab(missedcallsSpec, getResources().getDrawable(R.drawable.tab_selector_recents),
                    new Intent(this, CallLogActivity.class));
            addTab(contactsSpec, getResources().getDrawable(R.drawable.tab_selector_contacts),
                    new Intent(this, PhoneBookActivity.class));
            addTab(dialPadSpec, getResources().getDrawable(R.drawable.tab_selector_dialpad),
                    new Intent(this, ITelMobileDialerGUI.class));
            addTab(settingsSpec, getResources().getDrawable(R.drawable.tab_selector_settings),
                    new Intent(this, SettingsActivity.class));
            addTab(moreSpec, getResources().getDrawable(R.drawable.tab_selector_more),
                    new Intent(this, MorePageActivity.class));

            // Touch listeners go on tabs 0, 1 and 3; the dialpad tab gets none, and the more tab
            // gets a click listener instead.
            this.tabHost.getTabWidget().getChildTabViewAt(0).setOnTouchListener(new RecentsTabTouchListener(this));
            this.tabHost.getTabWidget().getChildTabViewAt(1).setOnTouchListener(new ContactsTabTouchListener(this));
            this.tabHost.getTabWidget().getChildTabViewAt(3).setOnTouchListener(new SettingsTabTouchListener(this));
            // the more tab holds the payment screens: openTopUp sets up their servers and shows it
            this.tabHost.getTabWidget().getChildTabViewAt(4).setOnClickListener(v -> openTopUp());

            // The default tab is selected first and the credential check runs second, so
            // SettingsActivity opens on top of the dialpad.
            selectDefaultTab();
            openSettingsIfIncomplete();

            refreshTabNotifications();

            // Prompts automatically when an update is known and "check_update_automatically" is
            // not turned off (it defaults to true); the receiver's "check_for_update" path passes
            // mode 1 instead of 0.
            if (UpdateChecker.isUpdateAvailable() && preferences.getBoolean("check_update_automatically", true)) {
                UpdateChecker.showUpdateDialog(this, 0);
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Unregisters the receiver, unbinds and stops DialerService, and stops GPS tracking; any
     * failure is printed and super.onDestroy still runs.
     */
    protected final void onDestroy() {
        try {
            DebugUtils.logStackTrace();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            this.dialerServiceConnection.unbind();

            stopService(this.serviceIntent);
            RootActivity.gpsTracker.stopTracking();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * A restart requested while the activity was paused is sent here, once; then the registration
     * icon and balance are refreshed from SIPProvider's static state.
     */
    protected final void onResume() {
        super.onResume();

        if (pendingRestart) {
            restartSipProvider();
            pendingRestart = false;
        }
        showRegistrationState();
    }

    /**
     * With a non-empty SIPProvider.balance, the text is R.string.balance_colon followed by the
     * balance, a space and the currency, so balance "5.00" with currency "USD" ends in "5.00 USD".
     */
    private void showRegistrationState() {
        setRegistrationStatus(SIPProvider.registered);
        if ((SIPProvider.balance != null) && (SIPProvider.balance.length() > 0)) {
            setBalance(getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.balanceCurrency);
        } else {
            setBalance(""); // a lost registration has none
        }
    }

    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Handles "splash_intent" broadcasts; the first matching key in the order below wins, so an
     * intent with both "operator_name" and "exit" acts only on "operator_name".
     */
    BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("operator_name")) {
                    // Only the first operator name ends the splash, stores the name for
                    // getOperatorName and builds the tabs; later ones only update the registration
                    // state.
                    if (RootActivity.showSplash) {
                        RootActivity.showSplash = false;
                        RootActivity.this.operatorName = intent.getExtras().getString("operator_name");
                        RootActivity.this.setupMainLayout();
                    }
                    // also the service's answer when the registration changes
                    RootActivity.this.showRegistrationState();
                } else if (extras.containsKey("get_operator")) {
                    RootActivity.this.requestOperatorDialog();
                } else if (extras.containsKey("newtork_unavialble")) {
                    RootActivity.showNetworkDialog(RootActivity.this);
                } else if (extras.containsKey("exit")) {
                    RootActivity.this.exitApp();
                } else if (extras.containsKey("show_tab_notification")) {
                    RootActivity.this.refreshTabNotifications();
                } else if (extras.containsKey("check_for_update")) {
                    UpdateChecker.showUpdateDialog(RootActivity.this, 1);
                } else if (extras.containsKey("showCredentialDialog")){
                    showDialog(100011);
                }

            }
        }
    };

    /**
     * Selects the dialpad tab and sends message code 12 to the bound DialerService.
     */
    public final void requestRegistration() {
        selectDefaultTab();

        Message msg = this.dialerServiceConnection.getService().obtainMessage();
        msg.what = 12;
        this.dialerServiceConnection.getService().sendServiceMessage(msg);
    }

    public final void setRegistrationStatus(boolean registrationStatus) {
        int backgroundResourceID;
        if (registrationStatus)
            backgroundResourceID = R.drawable.active;
        else {
            backgroundResourceID = R.drawable.inactive;
        }

        // The view exists only after setupMainLayout, so no status is shown during the splash.
        if (this.registrationStatusView != null)
            this.registrationStatusView.setBackgroundResource(backgroundResourceID);
    }

    public final void refreshTabNotifications() {
        ContactRepository.getInstance(this).refresh();
    }

    public final void finish() {
        DebugUtils.logStackTrace();
        super.finish();
    }

    /**
     * Unbinds and stops DialerService right away, then runs ContextTaskRunnable with this activity
     * and 0 on the UI handler 1000 ms later.
     */
    public final void exitApp() {
        DebugUtils.logStackTrace();

        this.dialerServiceConnection.unbind();

        stopService(this.serviceIntent);

        this.handler.postDelayed(new ContextTaskRunnable(this, 0), 1000L);
    }

    public final void requestOperatorDialog() {
        this.handler.post(this.operatorDialogTask);
    }

    public final String getOperatorName() {
        return this.operatorName;
    }

    public final void selectDefaultTab() {
        // Index 2 is the dialpad in the order setupMainLayout adds the tabs.
        this.tabHost.setCurrentTab(2);
    }

    /**
     * Messages are dropped without notice while SIPProvider is not registered; exceptions from the
     * service are printed.
     */
    public final void sendToDialerService(String message) {
        try {
            if (SIPProvider.registered) {
                this.dialerServiceConnection.getService().sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the settings screen opened by openSettingsIfIncomplete closes, message code 11 goes to
     * the service only if both username and password are now stored; the result code itself is
     * ignored.
     */
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100010) {
            if ((!TextUtils.isEmpty(this.preferences.getString("username", "")))
                    && (!TextUtils.isEmpty(this.preferences.getString("password", "")))) {

                Message msg = this.dialerServiceConnection.getService().obtainMessage();
                msg.what = 11;
                this.dialerServiceConnection.getService().sendServiceMessage(msg);
            }
        }
    }

    private void addTab(TabHost.TabSpec tabSpec, Drawable d, Intent intent) {
        // Inflated against the tab widget with attachToRoot false, so it gets the widget's layout
        // params while tabHost.addTab does the actual attaching.
        View tabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
        icon.setImageDrawable(d);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        tabSpec.setIndicator(tabView);
        tabSpec.setContent(intent);
        this.tabHost.addTab(tabSpec);
    }
}
