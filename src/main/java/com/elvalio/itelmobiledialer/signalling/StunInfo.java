package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The provisioning (STUN) answer for the operator code: where the switch is, how to reach it, what
 * the operator offers, plus the voice gains of the call screen. There is one object:
 * SIPProvider.getConfig() and getStunInfo() both return it.
 * <p>
 * The provisioning reply and its cache file STUN_INFO_&lt;op_code&gt;[_index] hold one
 * "name=value" line per field below (see SIPProvider's wire format); a field added here is
 * provisioned by that name with no other change. Unknown names are ignored.
 */
public final class StunInfo {
    // the switch and the signalling transport
    public String SWITCH_IP = "";
    public int SWITCH_PORT;
    /** PacketScrambler key of the signalling datagrams; empty: they go plain. */
    public String key = "";
    public String signalingExtension = "";
    public int headerLength;
    public int enableSocialBypass;
    public int signallingPacketSendingLimit;
    public boolean IM;
    /** The provisioning path the operator answers by: 0 plain UDP, 1 DNS (StunReceiver); DialerService.stunSelection follows it. */
    public int stunSelection;
    // the other transports (SIPProvider's wire format, Transports)
    public String signalingAddress = "";
    public int connectionMode;
    public int encodingType;
    public String domain = "";
    public int socialPacketSendingLimit;
    public boolean useXorEncoding;
    /** DNS (110) and masked UDP (106): the switch's answers in TXT strings (SIPProvider.useCipher, SignalingCipher), else CNAME. */
    public boolean useCipher;
    public ByteArray HEADER = new ByteArray(0);
    public List<InetSocketAddress> signallingReplySendingAddress = new ArrayList<InetSocketAddress>();

    // the operator and what it offers
    public String operatorName = "";
    public boolean VOIP = true;
    public boolean SMS = true;
    /** The provider's signup numbers (provisioned comma-separated): SignupActivityWithSMS texts the device id to the first. */
    public List<String> signupNumbers = new ArrayList<String>();
    public boolean AUTO_PROVISION;
    public boolean CALLTHROUGH;
    public int DID_AUTHENTICATION_TYPE;
    public String restrictedCountryErrorMsg = "";
    public String rechargeURL = "";
    public ByteArray SUPPORT_EXTENSION = new ByteArray(0);

    // customization images and updates
    public boolean enableCustomization;
    public String imageDownloadURL = "";
    public long imageChecksum;
    public long splashDuration;
    public boolean mandatoryAutoUpdate;
    public String mandatoryUpdateReason = "";
    public String autoUpdateUrl;
    public ByteArray dialerVersion = new ByteArray(0);

    // call screen gains
    public int orgVoiceGain = 1;
    public int terVoiceGain = 1;

    // media (RtpReceiver's framings; all off gives plain RTP)
    public ByteArray mediaEncodeExtension = new ByteArray(0);
    public int rtpHeaderLength;
    public int byteSaver;
    public int useXorRTP;
    public int duplicateOutgoingPacket;
    public int useOneByteSequence;
    public int jitterBufferLength;
    public int dialerMaxRandomLength;
    public int dialerMinRandomLength;
    public int useFixedPortMedia;
    public boolean randomOutgoingPacket;
    public int OUTGOING_FRAME_PER_PACKET = 1;

    public String getCurrentSignalingExtension() {
        return signalingExtension;
    }

    public ProtocolInfo getCurrentSignalingProtocol() {
        return new ProtocolInfo(signalingAddress);
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getRtpHeaderLength() {
        return rtpHeaderLength;
    }

    public boolean invalidSwitchIpAndPort() {
        return SWITCH_IP.isEmpty() || SWITCH_PORT <= 0 || SWITCH_PORT > 65535;
    }

    /** Back to the unprovisioned values. */
    public synchronized void reset() {
        StunInfo defaults = new StunInfo();
        try {
            for (Field field : StunInfo.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(this, field.get(defaults));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the "name=value" lines of a provisioning reply. */
    synchronized void load(String text) {
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            try {
                Field field = StunInfo.class.getField(line.substring(0, eq).trim());
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(this, value);
                } else if (type == int.class) {
                    field.setInt(this, Integer.parseInt(value));
                } else if (type == long.class) {
                    field.setLong(this, Long.parseLong(value));
                } else if (type == boolean.class) {
                    field.setBoolean(this, Boolean.parseBoolean(value));
                } else if (type == ByteArray.class) {
                    field.set(this, new ByteArray(value));
                } else if (type == List.class) {
                    field.set(this, new ArrayList<String>(Arrays.asList(value.split(","))));
                }
            } catch (NoSuchFieldException | IllegalAccessException | NumberFormatException e) {
                logging.Logger.warn("provisioning: skipped %s", line);
            }
        }
    }
}
