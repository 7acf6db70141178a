package com.elvalio.itelmobiledialer.signalling;

/*
 * Wire format between the app and the VoIP switch (stubs/server/java/voipswitch speaks the same).
 *
 * Transport: UDP datagrams. The provisioning server is the setting "provisioning_address" (prefs
 * "MobileDialer", default R.string.provisioning_address, "host:port"); the switch is where the
 * provisioning says (SWITCH_IP, SWITCH_PORT). The switch answers to the address a datagram came from.
 *
 * Other transports (Transports here, stubs/server/java/voipswitch/Transports at the switch): the
 * provisioned signalingExtension names one (connectionMode=103: the "EF" one, 508) and
 * signalingAddress its "host:port"; provisioning itself stays on UDP. Framings (H = headerLength):
 *   500 TCP at SWITCH_PORT + 1: [H][length, 2 bytes][message]; 509 the same on one socket
 *   (SipTcpReceiver); 501 the same inside TLS; 508 "EF" TCP: [H][length][Base64 message], one
 *   exchange per connection, with two event connections that log in by "PING2U=<user>\r\n..." and
 *   wait for the user's next message; 504 HTTP: the message as body of a POST or a response;
 *   505 SSH binary packets; 507 MQTT: CONNECT, then PUBLISH on topic "sip"; 502 PTLS (510 too, whose
 *   receiver reconnects by itself): each message after a TLS application-data record header, not
 *   encrypted; 503 RTMP: audio messages on chunk stream 3 in 128-byte chunks; 506 SSL: a TLS record
 *   per message; 110 DNS: a query named by the Base64 message in 63-character labels, then
 *   StunInfo.domain, answered by a CNAME "###.<Base64 labels>" (no answer when nothing is queued;
 *   with useCipher a TXT query, answered by TXT strings of the message itself);
 *   116 DNS over HTTPS: GET /dns-query?type=TXT&name=<Base64>.<domain>, answered in JSON
 *   {"Answer": [{"data": "\"<Base64>\""}]}; 111 UDP with Base64 datagrams; 112 QUIC: datagrams
 *   through PacketCodec (a stand-in: unchanged). 508, 110 and 116 cannot be sent to unasked: each
 *   query, and each of 508's event connections (PingThread, "PING2U=<user>"), takes the user's next
 *   queued message; a 508 request's connection takes its first answer. Only 110, 111 and 112 carry
 *   the switch's messages scrambled.
 *   connectionMode=106, masked UDP: the plain UDP datagrams, each answered (scrambled) inside a DNS
 *   response as 110's, with the user's next queued message; one answer a socket (social bypass
 *   with signallingPacketSendingLimit=1 gives each send its own).
 *   Media under social bypass (enableSocialBypass=1): the switch gives the other party a relay
 *   socket for the app's SDP port; the app opens a connection of the transport by "MEDIA <SDP port>"
 *   (DNS, DNS over HTTPS: polls every 20 ms) and gets each RTP packet as one message (over TCP as
 *   mediaEncodeExtension 504, 505, 507 or 508 frames it for TcpReceiverThread); over UDP, 106, 111
 *   and 112 the relay sends the RTP to the SDP address itself (RtpReceiver's social bypass).
 *
 * Provisioning, plain text, one datagram each way (an answer with stunSelection=1 and domain sends
 * the app to ask again inside DNS as 110 does, to the same address, read by StunReceiver):
 *   app:    "STUN/1.0 GET <op_code>\r\nV: <version>\r\n\r\n"
 *   server: "STUN/1.0 200 OK\r\n" then one "name=value\r\n" per StunInfo field,
 *           or "STUN/1.0 404 Unknown operator\r\n".
 *   The 200 answer is kept in the file STUN_INFO_<op_code>[_index] (ExtensionManager) and applied
 *   from there, also on the next start.
 *
 * Signalling: one SIP 2.0 text message per datagram (request or status line, "Name: value\r\n"
 * headers, an empty line, Content-Length bytes of body). Each request carries Via (;rport;branch=),
 * From (;tag=), To, Call-ID, CSeq and Content-Length; an answer copies them from its request.
 * When StunInfo.key is not empty every signalling datagram is scrambled by PacketScrambler.wrap:
 *   w = H[0..L) + scrambled payload + 4 trailer bytes, 5 <= L <= 254 random header bytes,
 *   scrambled byte i = ((p[i] + key[i % key.length]) & 0xFF) ^ H[i % L],
 *   trailer = H[0], H[1], H[a], H[b] as they were, then w[a] = L >> 8, w[b] = L & 0xFF,
 *   w[0] = a ^ w[2], w[1] = b ^ w[3] (2 <= a != b < L).
 *   Decoding: a = w[0] ^ w[2], b = w[1] ^ w[3], L = w[a] << 8 | w[b]; the trailer goes back to
 *   H[0], H[1], H[a], H[b]; then PacketScrambler.unwrap (p[i] = (w[L + i] ^ H[i % L]) - key[i % k]).
 * Messages of this class:
 *   REGISTER sip:<switch> "Expires: <s>": 401 with WWW-Authenticate: Digest realm="..", nonce="..";
 *     again with Authorization: Digest username, realm, nonce, uri, response =
 *     MD5(MD5(user:realm:password):nonce:MD5(REGISTER:uri)) (hex); 200 with
 *     "X-Balance: <amount> <currency>", or 403 when the password is wrong.
 *   SUBSCRIBE sip:<switch> "Event: presence", "X-Type: 0|1" (subscribe/unsubscribe), body = a
 *     SubscriptionThread batch; its CSeq number is the request id, which the 200 echoes.
 *   PUBLISH sip:<switch> "Event: presence", body "<status>\r\n<note>".
 *   OPTIONS sip:<switch>: keep-alive; 200 while registered, 401 when the switch no longer knows us.
 *   MESSAGE sip:<user>@<switch> (MessageProcessor's queue, resent every 160 ms until answered):
 *     "Timestamp: <ms>", "X-iTelMultiPartIM: <i>/<n>" on each part of a text over 425 characters,
 *     body = the text. The switch passes it to the registered user, or answers 404; that user's
 *     200 OK goes back by Call-ID, and the sender ends it with ACK sip:<user>@<switch> (same Call-ID).
 * Calls (a dialog is its Call-ID; To names the other party, whom the switch routes to):
 *   INVITE sip:<number>@<switch> with an SDP body "v=0 / o=- 0 0 IN IP4 <ip> / s=- / c=IN IP4 <ip> /
 *     t=0 0 / m=audio <port> RTP/AVP 0 8" (this side's media socket; 0 = PCMU, 8 = PCMA), resent
 *     each second until an answer; 180 Ringing (ringback is played here), 183 (early media),
 *     200 OK with the callee's SDP (one payload type), then ACK; 4xx-6xx: the call failed.
 *   An INVITE that comes in is answered 180 Ringing, then 200 OK with SDP when the user accepts
 *     (resent until the ACK), or 486 Busy Here when rejected or busy.
 *   BYE ends a call from either side, CANCEL an unanswered outgoing one (the callee answers
 *     487 to the INVITE); both are answered 200.
 *   INFO "Content-Type: application/dtmf-relay", body "Signal=<digit>\r\nDuration=160": a DTMF key.
 *   Media: RTP over UDP between the two SDP addresses, 12-byte header, sequence +1 and timestamp
 *     +160 per packet, 20 ms of G.711 (160 bytes) each; nothing is sent while muted.
 * Signup (From = the new account, prefs "username"; each request has "X-IMEI: <the device's
 * UpdateChecker.getUniqueId>"):
 *   SIGNUP sip:<switch> "X-Request: signup|voicecall": 200 (the PIN is on its way: an SMS from the
 *     provider's signup number with the PIN as its text, or a SIGNUP sip:<user>@<switch>
 *     "X-Request: pin_received" with the PIN as body, answered 200).
 *   SIGNUP sip:<switch> "X-Request: pinverification", body = the PIN: 200 with "X-Username: <user>"
 *     and "X-Password: <SIP password>" (the account exists, the app registers with it), or 403
 *     when the PIN is wrong.
 *   By SMS (SignupActivityWithSMS, From empty): the device texts "IMEI:<id>" to the first of the
 *     provisioned signupNumbers; the switch takes the SMS's sender as the number of the requests
 *     whose X-IMEI is that id. Before that SMS it answers their "signup" 403 (the screen polls,
 *     then offers Resend); after it 200 (sms_ack) and the PIN as pin_received, and the
 *     pinverification's 200 names the number as X-Username.
 */

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.SystemClock;

import app.contacts.CallLog;
import app.contacts.ContactRepository;
import app.media.RingtoneController;
import app.media.RtpReceiver;
import app.media.RtpSender;
import app.signalling.socket.UdpSocketManager;
import app.transport.PtlsSocket;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.ContactSyncTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.ServiceUtils;
import com.elvalio.itelmobiledialer.service.StunResultListener;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotificationHelper;
import com.elvalio.itelmobiledialer.protocol.builder.PacketCodec;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.Md5Hex;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

/**
 * The app's SIP user agent towards the switch: provisioning, registration, keep-alive, presence,
 * and the one place where every signalling datagram is sent (sendPacket) and received
 * (processPacket, then processMessage, which hands requests to onRequest and answers to
 * onResponse by method).
 */
public final class SIPProvider {
    private static final String PROVISIONING = "STUN/1.0 ";

    // ---- state that the screens and the threads read ----
    public static volatile boolean running;
    public static volatile boolean enabled;
    public static volatile boolean registered;
    public static volatile boolean imRegistered;
    public static volatile boolean useCipher;
    public static volatile CallState callState = CallState.READY;
    public static volatile InetSocketAddress serverAddress;
    /** Where the PTLS transport's connection (tlsSocket) goes; TlsAutoSignupReceiver connects it again there. */
    public static volatile InetSocketAddress tlsServerAddress;
    public static volatile String balance = "";
    public static volatile String balanceCurrency = "";
    /** SignupActivity texts the device id before its signup request; SignupActivityWithSMS needs signupNumbers. */
    public static volatile boolean useSmsSignup;
    public static volatile boolean signupAvailable;
    private static final StunInfo config = new StunInfo();

    public static StunInfo getConfig() {
        return config;
    }

    public static StunInfo getStunInfo() {
        return config;
    }

    public static String getVersion() {
        return DialerService.SERVICE_NAME;
    }

    public final DialerService service;
    public final Context context;
    public final ContactRepository dataHelper;
    public final PacketHandler packetHandler = new PacketHandler();
    public final ExtensionManager extensionManager = new ExtensionManager(this);
    public UdpSocketManager signalingSocket;
    public volatile PtlsSocket tlsSocket;
    /** The other transports than UDP (Transports), as provisioned. */
    final Transports transports = new Transports(this);
    public final ByteArray operatorCode = new ByteArray();
    public final ByteArray imei = new ByteArray();
    public final ByteArray userId = new ByteArray();
    public final ByteArray userName = new ByteArray();
    public final ByteArray password = new ByteArray();
    public final ByteArray displayName = new ByteArray();
    public volatile int unansweredCount;
    public volatile int stunState;
    public final MessageProcessor messageProcessor;
    /** The sms_log row of each IM, by the Call-ID of its first part. */
    private final Map<String, Long> imRows = new ConcurrentHashMap<String, Long>();

    private final Random random = new Random();
    private final StunResultListener stunListener;
    private RegistrationThread registrationThread;
    private SubscriptionThread subscriptionThread;
    private final String registerCallId = random.nextInt(Integer.MAX_VALUE) + "@";
    private final String tag = Integer.toHexString(random.nextInt());
    private int cseq;
    private volatile String realm;
    private volatile String nonce;

    public SIPProvider(DialerService service) {
        this.service = service;
        this.context = service;
        this.dataHelper = ContactRepository.getInstance(service);
        this.stunListener = new StunResultListener(service.guiReceiver);
        this.messageProcessor = new MessageProcessor(service, this);
    }

    // ---- life cycle ----

    public void start() {
        running = true;
        config.reset(); // a provider started again in the same process provisions afresh (the transport too)
        DialerService.stunSelection = 0; // from the first provisioning path, which may point to another
        serverAddress = null; // and is not ready (EventBus) before that
        signalingSocket = new UdpSocketManager(this);
        signalingSocket.resume();
        registrationThread = new RegistrationThread(this, "UDP");
        registrationThread.start();
        messageProcessor.startProcessor();
        provision();
    }

    /** A new operator code or account: provisions and registers again. */
    public void restart() {
        setRegistered(false);
        nonce = null;
        config.reset();
        DialerService.stunSelection = 0;
        DialerService.serviceType = 0; // the provisioning answer comes unmasked (Transports.open sets it again)
        serverAddress = null;
        provision();
        resumeRegistration();
    }

    public void shutdown() {
        running = false;
        stunState = 0;
        registrationThread.shutdown();
        if (subscriptionThread != null) {
            subscriptionThread.shutdown();
        }
        messageProcessor.stopProcessor();
        signalingSocket.close();
        transports.close();
        setRegistered(false);
        hangUp();
        retransmission.stopThread();
        if (rtpReceiver != null) {
            rtpReceiver.release();
        }
    }

    public void reconnect() {
        signalingSocket.resume();
        resumeRegistration();
        scheduleRegistration(RegistrationThread.expiresSeconds);
    }

    // ---- provisioning ----

    /** Asks the provisioning server (or the cache) for the operator's configuration, off the caller's thread. */
    private void provision() {
        new Thread("STUNProvisioning") {
            @Override
            public void run() {
                if (service.getStunInfoKey().isEmpty()) {
                    service.sendSplashIntent("get_operator", "");
                    return;
                }
                NetworkInfo network = service.getNetworkInfo();
                if (network == null || !network.isConnected()) {
                    service.sendSplashIntent("newtork_unavialble", "");
                    return;
                }
                stunState = 1;
                if (extensionManager.isCached(ServiceUtils.getStunIndex(DialerService.stunSelection))) {
                    stunListener.onStunResult(DialerService.stunSelection);
                    return;
                }
                String[] hostPort = service.getSharedPreferences("MobileDialer", 0)
                        .getString("provisioning_address", service.getString(R.string.provisioning_address)).split(":");
                InetSocketAddress address = new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
                ByteArray request = new ByteArray(PROVISIONING + "GET " + service.getStunInfoKey() + "\r\nV: " + getVersion() + "\r\n\r\n");
                for (int i = 0; i < 10 && running && stunState == 1; i++) {
                    try {
                        if (!transports.provision(request, address)) {
                            signalingSocket.send(request, address);
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        }.start();
    }

    private void onProvisioningReply(String reply) {
        if (stunState != 1) {
            return;
        }
        if (reply.startsWith(PROVISIONING + "200")) {
            extensionManager.save(ServiceUtils.getStunIndex(DialerService.stunSelection), reply);
            stunListener.onStunResult(DialerService.stunSelection);
        } else {
            stunState = 0;
            service.sendSplashIntent("get_operator", "");
        }
    }

    /** Called when a provisioning answer became the configuration. */
    void onProvisioned() {
        if (config.stunSelection != DialerService.stunSelection) { // the operator answers by another path: ask there
            DialerService.stunSelection = config.stunSelection;
            provision();
            return;
        }
        serverAddress = new InetSocketAddress(config.SWITCH_IP, config.SWITCH_PORT);
        loadAccount(); // before the transport's event connections log in with it
        transports.open();
        CustomizationImageManager.getInstance(service).applyDownloadInfo(config);
        service.sendSplashIntent("operator_name", config.operatorName);
        service.startSignupIfNoAccount();
    }

    // ---- registration ----

    public void resumeRegistration() {
        registrationThread.resumeRegistration();
    }

    /** Registers now for expires seconds (RegistrationThread refreshes it). */
    public void scheduleRegistration(int expires) {
        RegistrationThread.expiresSeconds = expires;
        sendRegister(expires);
    }

    /** The account from the settings: REGISTER's credentials, and the login of the transport's event connections (508's PING2U). */
    private void loadAccount() {
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", 0);
        userName.copy(prefs.getString("username", "").getBytes(StandardCharsets.UTF_8));
        userId.copy(userName);
        password.copy(prefs.getString("password", "").getBytes(StandardCharsets.UTF_8));
        operatorCode.copy(service.getStunInfoKey().getBytes(StandardCharsets.UTF_8));
    }

    public void sendRegister(int expires) {
        loadAccount();
        if (userName.isEmpty() || password.isEmpty() || config.invalidSwitchIpAndPort()) {
            return;
        }
        expectAnswer();
        String uri = "sip:" + config.SWITCH_IP;
        String headers = "Expires: " + expires + "\r\n";
        if (nonce != null) {
            String response = md5(md5(userName + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
            headers += "Authorization: Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                    + "\", uri=\"" + uri + "\", response=\"" + response + "\"\r\n";
        }
        sendRequest("REGISTER", "", registerCallId + config.SWITCH_IP, nextCseq(), headers, "");
    }

    private void onRegisterResponse(int code, ByteArray message) {
        switch (code) {
            case 200:
                String[] amount = header(message, "X-Balance: ").split(" ");
                balance = amount[0];
                balanceCurrency = amount.length > 1 ? amount[1] : "";
                setRegistered(true);
                // the phone's numbers into DialerService.contacts, their presence subscribed
                new ContactSyncTask(new DialerService.ContactSyncOwner(service)).run();
                startSubscriptions();
                break;
            case 401:
            case 407:
                String challenge = header(message, "Authenticate: ");
                realm = param(challenge, "realm");
                nonce = param(challenge, "nonce");
                sendRegister(RegistrationThread.expiresSeconds);
                break;
            case 403:
                setRegistered(false);
                nonce = null;
                registrationThread.pause();
                service.sendSplashIntent("showCredentialDialog", "");
                break;
            default:
                setRegistered(false);
        }
    }

    public void sendKeepAlive() {
        expectAnswer();
        sendRequest("OPTIONS", "", random.nextInt(Integer.MAX_VALUE) + "@" + config.SWITCH_IP, nextCseq(), "", "");
    }

    private void expectAnswer() {
        // a switch that stopped answering has lost us: RegistrationThread registers again
        if (++unansweredCount > 3 && registered) {
            setRegistered(false);
        }
    }

    private void setRegistered(boolean state) {
        boolean changed = registered != state;
        registered = state;
        if (!state) {
            balance = ""; // a lost registration has none
        }
        imRegistered = state && config.IM;
        if ((changed || state) && serverAddress != null) {
            // the screens show the new state and each registration's balance (RootActivity's answer to GET_REGISTRATION_STATUS)
            service.sendSplashIntent("operator_name", config.operatorName);
        }
    }

    // ---- signup (the signup screens' requests, through DialerService) ----

    /** SIGNUP for the account prefs "username": signup, voicecall, or pinverification with prefs "TEMP_PIN". */
    public void sendSignupRequest(String type) {
        SharedPreferences prefs = service.getSharedPreferences("MobileDialer", 0);
        userName.copy(prefs.getString("username", "").getBytes(StandardCharsets.UTF_8));
        sendRequest("SIGNUP", "", random.nextInt(Integer.MAX_VALUE) + "@" + config.SWITCH_IP, nextCseq(),
                "X-Request: " + type + "\r\nX-IMEI: " + UpdateChecker.getUniqueId(service) + "\r\n", type.equals("pinverification") ? prefs.getString("TEMP_PIN", "") : "");
    }

    private void onSignupResponse(int code, ByteArray message) {
        String password = header(message, "X-Password: ");
        if (code != 200) {
            service.sendSignupIntent("failed");
        } else if (password.isEmpty()) {
            service.sendSignupIntent("sms_ack");
        } else {
            service.getSharedPreferences("MobileDialer", 0).edit().putString("username", header(message, "X-Username: "))
                    .putString("password", password).commit();
            service.sendSignupIntent("success");
        }
    }

    /** The PIN sent by the switch itself: kept as prefs "TEMP_PIN" for the screen to verify. */
    private void onSignupPin(ByteArray message) {
        String text = message.toString();
        service.getSharedPreferences("MobileDialer", 0).edit().putString("TEMP_PIN", text.substring(text.indexOf("\r\n\r\n") + 4)).commit();
        sendResponse(message, "200 OK", "", "");
        service.sendSignupIntent("pin_received");
    }

    // ---- presence ----

    private synchronized void startSubscriptions() {
        if (subscriptionThread == null && DialerService.contacts != null) {
            subscriptionThread = new SubscriptionThread(this);
            subscriptionThread.start();
        }
    }

    public void sendSubscribe(String body, int type, int reqId) {
        sendRequest("SUBSCRIBE", "", registerCallId + "presence", reqId, "Event: presence\r\nX-Type: " + type + "\r\n", body);
    }

    /** One number's presence: 0 subscribes, 1 unsubscribes (ContactSyncTask). */
    public void sendPresenceRequest(int type, String number) {
        sendSubscribe(number, type, nextCseq());
    }

    public void onAllSubscribed() {
        Logger.debug("every presence subscription is answered");
    }

    public void sendPresence(String status, String note) {
        sendRequest("PUBLISH", "", registerCallId + "publish", nextCseq(), "Event: presence\r\n", status + "\r\n" + note);
    }

    // ---- calls ----

    /** RTP payload type of the current call (0 PCMU, 8 PCMA), from the SDP. */
    public static volatile int codecType;
    public static volatile long receivedBytes;
    public volatile boolean onHold;
    public volatile boolean muted;
    public volatile boolean playRingback;
    public int paddingMode;
    /** Media over PTLS, RTMP and SSL: above 0 read as whole packets (readPacket), else one read each. */
    public int mediaPacketMode;
    public volatile DatagramSocket mediaSocket;
    /** Where this side's RTP goes: the peer's SDP address. */
    public volatile SocketAddress mediaPeer;
    public volatile long connectTime;
    public final PacketCodec extension119Decoder = new PacketCodec();
    public final PacketCodec extension123Decoder = new PacketCodec();
    public final PacketCodec extension124Decoder = new PacketCodec();
    public final PacketCodec strideCodec = new PacketCodec();
    private final InCallRetransmissionThread retransmission = new InCallRetransmissionThread(this);
    private RingtoneController ringtone;
    private RtpReceiver rtpReceiver;
    private RtpSender rtpSender;
    private boolean mediaAttached;
    private boolean incoming;
    private String callId = "";
    private String callNumber;
    private ByteArray invite;
    private int inviteCseq;
    private long callStart;

    /** Dials number: an INVITE with this side's media address, resent until the switch answers. */
    public synchronized void startCall(String number) {
        if (callState != CallState.READY) {
            return;
        }
        beginCall(false, number, random.nextInt(Integer.MAX_VALUE) + "@" + config.SWITCH_IP);
        callState = CallState.INITIATING;
        inviteCseq = nextCseq();
        retransmission.retransmit(buildRequest("INVITE", number, callId, inviteCseq, "Content-Type: application/sdp\r\n", sdp("0 8")),
                InCallRetransmissionThread.State.INVITE);
    }

    private void beginCall(boolean incoming, String number, String id) {
        this.incoming = incoming;
        callNumber = number;
        callId = id;
        callStart = System.currentTimeMillis();
        connectTime = 0;
        muted = false;
        onHold = false;
        mediaAttached = false;
        mediaPeer = null;
        try {
            mediaSocket = new DatagramSocket();
        } catch (Exception e) {
            Logger.error(e);
        }
        if (rtpReceiver == null) {
            rtpReceiver = new RtpReceiver(this);
        }
    }

    private synchronized void onInviteResponse(int code, ByteArray message) {
        if (incoming || !header(message, "Call-ID: ").equals(callId) || callState == CallState.READY) {
            return;
        }
        retransmission.resetIfState(InCallRetransmissionThread.State.INVITE);
        if ((code == 180 || code == 183) && callState != CallState.CONNECTED) { // one that comes after the 200 (reordered) is late
            callState = CallState._183_PROGRESS;
            playRingback = code == 180;
            readSdp(message);
            attachMedia();
            service.onCallStatus(R.string.call_progressing);
        } else if (code == 200) {
            sendRequest("ACK", callNumber, callId, inviteCseq, "", "");
            if (callState != CallState.CONNECTED) {
                readSdp(message);
                connect();
            }
        } else if (code >= 300) {
            endCall(android.provider.CallLog.Calls.OUTGOING_TYPE);
        }
    }

    private synchronized void onInvite(ByteArray message) {
        if (callState != CallState.READY) {
            sendResponse(message, "486 Busy Here", "", "");
            return;
        }
        beginCall(true, user(header(message, "From: ")), header(message, "Call-ID: "));
        callState = CallState.RINGING;
        // a copy: stream transports' receive threads reuse the message's buffer
        invite = new ByteArray(message);
        readSdp(message);
        sendResponse(message, "180 Ringing", "", "");
        if (ringtone == null) {
            ringtone = new RingtoneController(context);
        }
        ringtone.startRinging();
        service.onIncomingCall(callNumber);
    }

    /** The user took the incoming call: 200 OK with this side's SDP, resent until the ACK. */
    public synchronized void acceptCall() {
        if (callState != CallState.RINGING) {
            return;
        }
        ringtone.stopRinging(true);
        retransmission.retransmit(buildResponse(invite, "200 OK", "Content-Type: application/sdp\r\n", sdp(String.valueOf(codecType))),
                InCallRetransmissionThread.State.ACCEPT);
        connect();
    }

    /** The user ended the call: reject, CANCEL or BYE, by the state it is in. */
    public synchronized void hangUp() {
        if (callState == CallState.READY) {
            return;
        }
        if (callState == CallState.RINGING) {
            sendResponse(invite, "486 Busy Here", "", "");
            endCall(android.provider.CallLog.Calls.REJECTED_TYPE);
        } else if (callState == CallState.CONNECTED) {
            retransmission.retransmit(buildRequest("BYE", callNumber, callId, nextCseq(), "", ""), InCallRetransmissionThread.State.DISCONNECT);
            endCall(incoming ? android.provider.CallLog.Calls.INCOMING_TYPE : android.provider.CallLog.Calls.OUTGOING_TYPE);
        } else {
            retransmission.retransmit(buildRequest("CANCEL", callNumber, callId, inviteCseq, "", ""), InCallRetransmissionThread.State.DISCONNECT);
            endCall(android.provider.CallLog.Calls.OUTGOING_TYPE);
        }
    }

    private synchronized void onBye(ByteArray message) {
        sendResponse(message, "200 OK", "", "");
        if (header(message, "Call-ID: ").equals(callId) && callState != CallState.READY) {
            endCall(incoming ? android.provider.CallLog.Calls.INCOMING_TYPE : android.provider.CallLog.Calls.OUTGOING_TYPE);
        }
    }

    private synchronized void onCancel(ByteArray message) {
        sendResponse(message, "200 OK", "", "");
        if (header(message, "Call-ID: ").equals(callId) && callState == CallState.RINGING) {
            sendResponse(invite, "487 Request Terminated", "", "");
            endCall(android.provider.CallLog.Calls.MISSED_TYPE);
        }
    }

    /** A key of the call screen's key pad, as SIP INFO. */
    public void sendDtmf(String digit) {
        if (callState == CallState.CONNECTED) {
            sendRequest("INFO", callNumber, callId, nextCseq(), "Content-Type: application/dtmf-relay\r\n", "Signal=" + digit + "\r\nDuration=160\r\n");
        }
    }

    /** The call screen's from_call actions. */
    public void onCallAction(String action) {
        if (action.equals("accept")) {
            acceptCall();
        } else if (action.equals("reject")) {
            hangUp();
        } else if (action.endsWith("_mute")) {
            muted = action.startsWith("start");
        } else if (action.endsWith("_sound")) {
            onHold = action.startsWith("stop");
        } else if (rtpReceiver == null) {
            return;
        } else if (action.equals("start_speaker")) {
            rtpReceiver.speakerOn();
        } else if (action.equals("stop_speaker")) {
            rtpReceiver.speakerOff();
        } else if (action.equals("start_bluetooth")) {
            rtpReceiver.startBluetooth();
        } else if (action.equals("stop_bluetooth")) {
            rtpReceiver.stopBluetooth();
        }
    }

    private void connect() {
        callState = CallState.CONNECTED;
        connectTime = SystemClock.elapsedRealtime();
        playRingback = false;
        attachMedia();
        rtpSender = new RtpSender(this);
        rtpSender.start();
        service.onCallConnected(callNumber);
    }

    /** Starts the receiving side once a call: ringback while playRingback, then the peer's RTP. */
    private void attachMedia() {
        if (!mediaAttached) {
            mediaAttached = true;
            rtpReceiver.setSocialBypass(transports.udpBypass());
            rtpReceiver.reconfigure();
            transports.attachMedia(rtpReceiver);
        }
    }

    /** Ends the current call here: media off, its row in the call log, the screens told. */
    private synchronized void endCall(int logType) {
        if (callState == CallState.READY) {
            return;
        }
        callState = CallState.READY;
        playRingback = false;
        if (ringtone != null && RingtoneController.ringing) {
            ringtone.stopRinging(false);
        }
        if (rtpSender != null) {
            rtpSender.halt();
            rtpSender = null;
        }
        rtpReceiver.stop();
        transports.detachMedia();
        mediaSocket.close();
        CallLog log = new CallLog();
        log.number = callNumber;
        log.type = (short) logType;
        log.time = callStart;
        log.duration = connectTime > 0 ? (SystemClock.elapsedRealtime() - connectTime) / 1000 : 0;
        dataHelper.insertCallLog(log);
        service.onCallEnded(callNumber, logType == android.provider.CallLog.Calls.MISSED_TYPE);
    }

    /** InCallRetransmissionThread gave up on the request of the current call. */
    public void onRetransmissionFailed() {
        if (callState == CallState.INITIATING) {
            endCall(android.provider.CallLog.Calls.OUTGOING_TYPE);
        }
    }

    /** Social bypass: the peer's media comes from here, so this side's goes there. */
    public void updateMediaAddress(SocketAddress address) {
        mediaPeer = address;
    }

    /** The SDP of this side's media socket, offering the given payload types. */
    private String sdp(String payloadTypes) {
        String ip = "127.0.0.1";
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(serverAddress);
            ip = probe.getLocalAddress().getHostAddress();
        } catch (Exception e) {
            Logger.error(e);
        }
        return "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio "
                + mediaSocket.getLocalPort() + " RTP/AVP " + payloadTypes + "\r\n";
    }

    /** Takes the peer's media address and the first G.711 payload type from an SDP body. */
    private void readSdp(ByteArray message) {
        String body = message.toString();
        Matcher address = Pattern.compile("c=IN IP4 (\\S+)").matcher(body);
        Matcher media = Pattern.compile("m=audio (\\d+) RTP/AVP ([\\d ]+)").matcher(body);
        if (address.find() && media.find()) {
            mediaPeer = new InetSocketAddress(address.group(1), Integer.parseInt(media.group(1)));
            for (String type : media.group(2).trim().split(" ")) {
                if (type.equals("0") || type.equals("8")) {
                    codecType = Integer.parseInt(type);
                    break;
                }
            }
        }
    }

    // ---- instant messages (MessageProcessor) ----

    public String getUsername() {
        return service.getSharedPreferences("MobileDialer", 0).getString("username", "");
    }

    public String getToTag() {
        return "";
    }

    public void appendRandomDigits(ByteArray buffer) {
        buffer.append(Integer.toString(random.nextInt(Integer.MAX_VALUE)));
    }

    /** What the queue sends: an IM (part), the ACK of an answered one, else the 200 OK of a received request. */
    public void sendMessage(Message msg) {
        switch (msg.msgType) {
            case IM_SEND:
                sendRequest("MESSAGE", msg.user, msg.callID, msg.sequenceNumber, "Timestamp: " + msg.timeStamp + "\r\n"
                        + (msg.multiPart ? "X-iTelMultiPartIM: " + msg.multiPartNumber + "\r\n" : "")
                        + (msg.groupId.isEmpty() ? "" : "X-GroupID: " + msg.groupId + "\r\n"), msg.msgContent);
                break;
            case IM_ACK_SEND:
                sendRequest("ACK", msg.user, msg.callID, msg.sequenceNumber, "", "");
                break;
            default:
                String host = config.SWITCH_IP;
                sendPacket(serverAddress, new ByteArray("SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 0.0.0.0;branch=" + msg.branch
                        + "\r\nFrom: <sip:" + msg.fromUser + "@" + host + ">;tag=" + msg.fromTag
                        + "\r\nTo: <sip:" + msg.user + "@" + host + ">;tag=" + msg.toTag
                        + "\r\nCall-ID: " + msg.callID + "\r\nCSeq: " + msg.sequenceNumber + " MESSAGE\r\nContent-Length: 0\r\n\r\n"));
        }
    }

    /** A sent IM, all its parts in one row, pending in its number's thread. */
    public void broadcastSentIM(Message msg, String text) {
        imRows.put(msg.callID, dataHelper.insertSms(msg.user, text, 2, msg.timeStamp));
    }

    /** A received IM, or the longer text of a long one as its parts come. */
    public void broadcastNewIM(Message msg, String callId) {
        Long row = imRows.get(callId);
        if (row == null) {
            imRows.put(callId, dataHelper.insertSms(msg.getFromUser(), msg.msgContent, 3, msg.timeStamp));
        } else {
            dataHelper.updateSmsContent(row, msg.msgContent);
        }
        CallNotificationHelper.getInstance(context).showMessageNotification(msg.getFromUser(), msg.msgContent);
    }

    /** 200: delivered, 404: failed; 100 leaves it pending. */
    public void updateMessageStatus(String callId, short code, boolean isGroup) {
        Long row = imRows.get(callId);
        if (row != null && code != 100) {
            dataHelper.updateSmsType(row, code == 200 ? 0 : 1);
        }
    }

    // no screen of the app shows groups: their answers are logged only
    public void onGroupCreated(String fromUser, String callId, String groupId, String groupName, String members, int isOwn) {
        Logger.debug("group %s %s created by %s: %s", groupId, groupName, fromUser, members);
    }

    public void onGroupInfoReceived(int isCreator, String groupId, String subject, String members) {
        Logger.debug("group %s %s: %s", groupId, subject, members);
    }

    public void onGroupSubjectChanged(Message msg) {
        Logger.debug("group %s subject %s", msg.getGroupId(), msg.getGroupName());
    }

    public void onGroupMembersAdded(Message msg) {
        Logger.debug("group %s added %s", msg.getGroupId(), msg.getGroupMembers());
    }

    public void onGroupMembersRemoved(Message msg) {
        Logger.debug("group %s removed %s", msg.getGroupId(), msg.getGroupMembers());
    }

    public void onGroupLeft(Message msg) {
        Logger.debug("%s left group %s", msg.getFromUser(), msg.getGroupId());
    }

    // ---- sending ----

    private synchronized int nextCseq() {
        return ++cseq;
    }

    /** Sends a request to the switch; toUser empty addresses the switch itself. */
    public void sendRequest(String method, String toUser, String callId, int sequence, String headers, String body) {
        sendPacket(serverAddress, buildRequest(method, toUser, callId, sequence, headers, body));
    }

    private ByteArray buildRequest(String method, String toUser, String callId, int sequence, String headers, String body) {
        String host = config.SWITCH_IP;
        String to = toUser.isEmpty() ? userName.toString() : toUser;
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        ByteArray message = new ByteArray(600 + content.length);
        message.append(method + " sip:" + (toUser.isEmpty() ? "" : toUser + "@") + host + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 0.0.0.0;rport;branch=z9hG4bK" + Integer.toHexString(random.nextInt()) + "\r\n"
                + "From: <sip:" + userName + "@" + host + ">;tag=" + tag + "\r\n"
                + "To: <sip:" + to + "@" + host + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + sequence + " " + method + "\r\n"
                + "User-Agent: " + getVersion() + "\r\n"
                + headers
                + "Content-Length: " + content.length + "\r\n\r\n");
        message.append(new String(content, StandardCharsets.UTF_8));
        return message;
    }

    /** Answers a request that came in, with its Via, From, To, Call-ID and CSeq. */
    public void sendResponse(ByteArray request, String status, String headers, String body) {
        sendPacket(serverAddress, buildResponse(request, status, headers, body));
    }

    private ByteArray buildResponse(ByteArray request, String status, String headers, String body) {
        StringBuilder text = new StringBuilder("SIP/2.0 ").append(status).append("\r\n");
        for (String name : new String[] {"Via: ", "From: ", "To: ", "Call-ID: ", "CSeq: "}) {
            text.append(name).append(header(request, name)).append("\r\n");
        }
        text.append("User-Agent: ").append(getVersion()).append("\r\n").append(headers)
                .append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
        return new ByteArray(text.toString());
    }

    public void sendPacket(InetSocketAddress address, ByteArray packet) {
        sendPacket(signalingSocket, packet, address);
    }

    public void sendPacket(UdpSocketManager socket, ByteArray packet, InetSocketAddress address) {
        if (address == null) {
            return;
        }
        try {
            ByteArray wire = new ByteArray(packet);
            encodeMessage(wire);
            if (!transports.send(wire)) {
                socket.send(wire, address);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /** Scrambles a signalling message in place with the provisioned key (PacketScrambler.wrap). */
    public void encodeMessage(ByteArray message) {
        byte[] key = config.key.getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            return;
        }
        byte[] data = Arrays.copyOfRange(message.arr, message.offset, message.offset + message.length + 260);
        int end = PacketScrambler.wrap(data, 0, message.length, key);
        if (end > 0) {
            message.arr = data;
            message.offset = 0;
            message.length = end;
        }
    }

    /** The other side of encodeMessage; false when the datagram is no scrambled message. */
    private boolean decodeMessage(ByteArray message) {
        byte[] key = config.key.getBytes(StandardCharsets.UTF_8);
        if (key.length == 0) {
            return true;
        }
        byte[] w = message.getBytes();
        int n = w.length;
        if (n < 9) {
            return false;
        }
        int a = (w[0] ^ w[2]) & 0xFF;
        int b = (w[1] ^ w[3]) & 0xFF;
        if (a < 2 || b < 2 || a == b || a >= n || b >= n) {
            return false;
        }
        int headerLength = (w[a] & 0xFF) << 8 | (w[b] & 0xFF);
        if (headerLength <= Math.max(a, b) || headerLength + 4 >= n) {
            return false;
        }
        w[0] = w[n - 4];
        w[1] = w[n - 3];
        w[a] = w[n - 2];
        w[b] = w[n - 1];
        int end = PacketScrambler.unwrap(0, n - 4, headerLength, w, key);
        if (end <= 0) {
            return false;
        }
        message.copy(Arrays.copyOf(w, end));
        return true;
    }

    // ---- receiving ----

    /** A provisioning answer or a signalling datagram, as the receive threads hand them in. */
    public final class PacketHandler {
        public void handlePacket(byte[] data, int length, int source, String from) {
            ByteArray packet = new ByteArray(length);
            packet.copy(Arrays.copyOf(data, length));
            if (packet.iTelStrstr(PROVISIONING) == 0) {
                onProvisioningReply(packet.toString());
            } else if (decodeMessage(packet)) {
                processMessage(packet);
            }
        }
    }

    /** A QUIC datagram (QuicRecvThread), decoded. */
    public void processDatagram(ByteArray packet, InetSocketAddress from) {
        processPacket(packet, from);
    }

    public void processPacket(ByteArray packet, InetSocketAddress from) {
        packetHandler.handlePacket(packet.getBytes(), packet.length, 0, String.valueOf(from));
    }

    public void processMessage(byte[] data, int length) {
        ByteArray message = new ByteArray(length);
        message.copy(Arrays.copyOf(data, length));
        processMessage(message);
    }

    /** The frame prefix of the stream transports (its first headerLength bytes; random bytes fill the rest). */
    public static byte[] getTcpHeader() {
        return config.HEADER.getBytes();
    }

    /** Drops the header that the switch puts before a message when headerLength is set. */
    public static void stripHeader(ByteArray message) {
        message.forward(config.getHeaderLength());
    }

    public void removeHeader(ByteArray message) {
        stripHeader(message);
    }

    public void processMessage(ByteArray message) {
        unansweredCount = 0;
        String text = message.toString();
        int lineEnd = text.indexOf("\r\n");
        if (lineEnd < 0) {
            return;
        }
        String[] first = text.substring(0, lineEnd).split(" ", 3);
        try {
            if (first[0].equals("SIP/2.0")) {
                String[] sequence = header(message, "CSeq: ").split(" ");
                onResponse(Integer.parseInt(first[1]), sequence[1], Integer.parseInt(sequence[0]), message);
            } else {
                onRequest(first[0], message);
            }
        } catch (RuntimeException e) {
            Logger.warning(e, "unreadable signalling message");
        }
    }

    private void onRequest(String method, ByteArray message) {
        switch (method) {
            case "MESSAGE":
                messageProcessor.handleIncoming(message, sequence(message), Message.MessageType.IM_RECEIVE, null);
                break;
            case "ACK": // the call's ACK of its 200 OK, else the ACK of an IM's 200 OK (one of no queued IM changes nothing there)
                if (header(message, "Call-ID: ").equals(callId)) {
                    retransmission.resetIfState(InCallRetransmissionThread.State.ACCEPT);
                } else {
                    messageProcessor.handleIncoming(message, sequence(message), Message.MessageType.IM_ACK_RECV, null);
                }
                break;
            case "INVITE":
                onInvite(message);
                break;
            case "BYE":
                onBye(message);
                break;
            case "CANCEL":
                onCancel(message);
                break;
            case "SIGNUP":
                onSignupPin(message);
                break;
            default:
                Logger.debug("not handled: %s", method);
        }
    }

    private void onResponse(int code, String method, int sequence, ByteArray message) {
        switch (method) {
            case "REGISTER":
                onRegisterResponse(code, message);
                break;
            case "SIGNUP":
                onSignupResponse(code, message);
                break;
            case "SUBSCRIBE":
                if (code == 200 && subscriptionThread != null) {
                    subscriptionThread.removeSubscription(sequence);
                }
                break;
            case "OPTIONS":
                if (code == 401) {
                    setRegistered(false);
                }
                break;
            case "MESSAGE":
                messageProcessor.handleIncoming(message, sequence, code == 100 ? Message.MessageType.IM_100_TRYING
                        : code == 200 ? Message.MessageType.IM_200_OK_RECV : Message.MessageType.IM_404_NOT_FOUND, null);
                break;
            case "INVITE":
                onInviteResponse(code, message);
                break;
            case "BYE":
            case "CANCEL":
                retransmission.resetIfState(InCallRetransmissionThread.State.DISCONNECT);
                break;
            default:
                Logger.debug("not handled: %s %s", code, method);
        }
    }

    // ---- message helpers ----

    /** The value of a header (name with its ": "), or "". */
    public static String header(ByteArray message, String name) {
        ByteArray value = new ByteArray(100);
        message.getStrValueUptoSlashR(name, value, 500);
        return value.toString().trim();
    }

    private static int sequence(ByteArray message) {
        return Integer.parseInt(header(message, "CSeq: ").split(" ")[0]);
    }

    /** The user of a From or To value: sip:&lt;user&gt;@host. */
    private static String user(String address) {
        Matcher m = Pattern.compile("sip:([^@>;]*)@").matcher(address);
        return m.find() ? m.group(1) : "";
    }

    private static String param(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : "";
    }

    private static String md5(String text) {
        ByteArray hex = new ByteArray(32);
        Md5Hex.hashInto(hex, new ByteArray(text));
        return hex.toString();
    }
}
