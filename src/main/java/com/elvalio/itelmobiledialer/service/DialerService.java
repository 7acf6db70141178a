package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.util.CallNotificationHelper;
import com.elvalio.itelmobiledialer.util.MultiValueMap;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import gallenor.IntentFactory;
import logging.Logger;

/**
 * The background service that owns the SIP provider. Screens talk to it by local broadcasts
 * ("com.elvalio.itelmobiledialer.dialerguiintent", one extra key per command, see onGuiCommand)
 * and by service messages (sendServiceMessage); it answers on "splash_intent"
 * (sendSplashIntent). Work that touches the network runs on the worker thread.
 */
public class DialerService extends Service {
    public static final String SERVICE_NAME = "1.0.0";
    public static final String GUI_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";

    public enum Dialer {
        SILVER,
        PLUS,
        TEST
    }

    public static Dialer dialerType = Dialer.SILVER;
    public static int networkType;
    public static int connectionMode;
    public static int serviceType;
    /** 103: the TCP transport's messages come in Base64 (provisioned, as connectionMode). */
    public static int encodingType;
    public static int stunSelection;
    public static DialerService instance;

    // presence: the phone's numbers with their contact names, once loaded (SubscriptionThread);
    // ContactSyncTask fills it through presenceCache
    public static volatile MultiValueMap<String, String> contacts;
    public static final Object contactsLock = new Object();
    public static List<String> subscribedNumbers = new ArrayList<String>();
    public static final PresenceCache presenceCache = new PresenceCache();
    public final PresenceManager presenceManager = new PresenceManager();

    public SIPProvider sipProvider;
    public final ReceiverOwner guiReceiver = new ReceiverOwner(this);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onServiceMessage(msg);
        }
    };

    public final class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    /** Receives the screens' dialerguiintent commands; the tasks it starts keep it as their owner. */
    public static final class ReceiverOwner extends BroadcastReceiver {
        public final DialerService service;

        ReceiverOwner(DialerService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            service.onGuiCommand(intent);
        }
    }

    /** Runs ContactSyncTask for the service. */
    public static final class ContactSyncOwner {
        public final DialerService service;

        public ContactSyncOwner(DialerService service) {
            this.service = service;
        }
    }

    /** ContactSyncTask's view of contacts: the numbers it keeps subscribed, with their names. */
    public static final class PresenceCache {
        /** The first call makes contacts, so that it is loaded (SubscriptionThread) once the task has run. */
        public Set<String> getNumbers() {
            synchronized (contactsLock) {
                if (contacts == null) {
                    contacts = new MultiValueMap<>();
                }
                return new HashSet<>(contacts.keySet());
            }
        }

        public void add(String number, String name) {
            synchronized (contactsLock) {
                contacts.put(number, name);
            }
        }

        public void remove(String number) {
            synchronized (contactsLock) {
                contacts.remove(number);
            }
        }
    }

    /** ContactSyncTask's unsubscriptions: each goes out as it is made, so flush finds none left. */
    public final class PresenceManager {
        public boolean isSubscribed(String number) {
            return subscribedNumbers.contains(number);
        }

        public void unsubscribe(String number) {
            sipProvider.sendPresenceRequest(1, number);
        }

        public void flush() {
        }
    }

    // ---- life cycle ----

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SIPProvider.enabled = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, new IntentFilter(GUI_ACTION));
        CallNotificationHelper.getInstance(this).startForegroundNotification(this);
        initSipProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        SIPProvider.enabled = false;
        if (sipProvider != null) {
            sipProvider.shutdown();
            sipProvider = null;
        }
        worker.shutdown();
        instance = null;
        super.onDestroy();
    }

    public void initSipProvider() {
        sipProvider = new SIPProvider(this);
        sipProvider.start();
    }

    // ---- commands from the screens ----

    /** One branch per dialerguiintent key. */
    void onGuiCommand(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Logger.debug("dialerguiintent %s", extras.keySet());
        if (extras.containsKey("restart_sip_provider")) {
            if (sipProvider == null) {
                initSipProvider();
            } else {
                sipProvider.restart();
            }
        } else if (extras.containsKey("start_registration")) {
            worker.execute(new ReceiverResumeTask(guiReceiver));
        } else if (extras.containsKey("GET_REGISTRATION_STATUS")) {
            if (SIPProvider.serverAddress != null) {
                sendSplashIntent("operator_name", SIPProvider.getConfig().operatorName);
            }
        } else if (extras.containsKey("startsms") || extras.containsKey("startims")) {
            // the thread with the number, from a contact's SMS button or an IM contact link
            startActivity(new Intent(this, ShowSMSDetailsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("number", extras.getString(extras.containsKey("startsms") ? "startsms" : "startims")));
        } else if (extras.containsKey("sendsms")) {
            final String[] numbers = extras.getStringArray("to1");
            final String text = extras.getString("compose", "");
            if (numbers != null && !text.isEmpty() && sipProvider != null) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (String number : numbers) {
                            sipProvider.messageProcessor.sendText(sipProvider.dataHelper.normalizeNumber(number), text, false);
                        }
                    }
                });
            }
        } else if (extras.containsKey("startcall")) {
            final String number = extras.getString("startcall");
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // the call is under way (not READY) when its screen resumes
                    sipProvider.startCall(number);
                    startCallScreen("outgoing", number);
                }
            });
        } else if (extras.containsKey("from_call")) {
            final String action = extras.getString("from_call");
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    sipProvider.onCallAction(action);
                }
            });
        } else if (extras.containsKey("requesttype")) {
            // the signup screens: signup, pinverification, voicecall
            final String type = extras.getString("requesttype");
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    sipProvider.sendSignupRequest(type);
                }
            });
        } else if (extras.containsKey("send_dtmf")) {
            final String digit = extras.getString("send_dtmf");
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    sipProvider.sendDtmf(digit);
                }
            });
        }
    }

    public Message obtainMessage() {
        return handler.obtainMessage();
    }

    public void sendServiceMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /** A screen's command by its key (RootActivity.sendToDialerService), as a dialerguiintent with that key. */
    public void sendMessage(String message) {
        onGuiCommand(new Intent(GUI_ACTION).putExtra(message, ""));
    }

    /** The service's side of gallenor.ContextTaskRunnable (the activity's side finishes it): the service stops. */
    public static void handlePostedTask(DialerService service) {
        service.stopSelf();
    }

    private void onServiceMessage(Message msg) {
        switch (msg.what) {
            case 11: // registers with the credentials just entered
            case 12: // registration requested
                worker.execute(new ReceiverResumeTask(guiReceiver));
                break;
            default:
                Logger.debug("service message %s", msg.what);
        }
    }

    // ---- answers to the screens ----

    public void sendSplashIntent(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(IntentFactory.createIntentWithExtra("splash_intent", key, value));
    }

    // ---- signup ----

    /** Answers to the signup screens: requesttype sms_ack, pin_received, success or failed. */
    public void sendSignupIntent(String requestType) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.signupintent", "requesttype", requestType));
    }

    /** An operator that provisions its accounts (AUTO_PROVISION) signs up a user who has none yet. */
    public void startSignupIfNoAccount() {
        SharedPreferences prefs = getSharedPreferences("MobileDialer", 0);
        if (SIPProvider.getConfig().AUTO_PROVISION && (prefs.getString("username", "").isEmpty() || prefs.getString("password", "").isEmpty())) {
            startActivity(new Intent(this, SIPProvider.getConfig().signupNumbers.isEmpty() ? SignupActivity.class : SignupActivityWithSMS.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // ---- the call screen ----

    private void startCallScreen(String from, String number) {
        startActivity(new Intent(this, CallFrameGUIActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("from_dialer", from).putExtra("number", number));
    }

    /** Answers to CallFrameGUIActivity on "com.elvalio.dialer.broadcastfromdialer". */
    public void sendToCallScreen(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(IntentFactory.createIntentWithExtra("com.elvalio.dialer.broadcastfromdialer", key, value));
    }

    /** display_duration once a second, as minutes:seconds since the call connected. */
    private final Runnable durationTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - sipProvider.connectTime) / 1000;
            sendToCallScreen("display_duration", String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    public void onIncomingCall(String number) {
        startCallScreen("incoming", number);
        CallNotificationHelper.getInstance(this).showIncomingCall(number);
    }

    public void onCallStatus(int status) {
        sendToCallScreen("display_status", getString(status));
    }

    public void onCallConnected(String number) {
        CallNotificationHelper.getInstance(this).cancelIncomingCallNotification();
        CallNotificationHelper.getInstance(this).showRunningCall(number);
        onCallStatus(R.string.connected);
        handler.post(durationTick);
    }

    public void onCallEnded(String number, boolean missed) {
        handler.removeCallbacks(durationTick);
        onCallStatus(R.string.call_end);
        sendToCallScreen("call_finish", "");
        CallNotificationHelper.getInstance(this).cancelIncomingCallNotification();
        CallNotificationHelper.getInstance(this).cancelRunningCallNotification();
        if (missed) {
            CallNotificationHelper.getInstance(this).showMissedCallNotification(number);
        }
    }

    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---- what the provider and the screens read ----

    /** The operator code, the key of the provisioning cache file STUN_INFO_&lt;op_code&gt;. */
    public String getStunInfoKey() {
        return getSharedPreferences("MobileDialer", 0).getString("op_code", "");
    }

    public NetworkInfo getNetworkInfo() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** The payment login (RootActivity.openTopUp): the account's username ... */
    public String getUsername() {
        return getSharedPreferences("MobileDialer", 0).getString("username", "");
    }

    /** ... and its password. */
    public String getPassword() {
        return getSharedPreferences("MobileDialer", 0).getString("password", "");
    }
}
