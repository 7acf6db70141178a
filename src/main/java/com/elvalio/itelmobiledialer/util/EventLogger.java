/*
 * Collects event key/value pairs into a Bundle and adds context fields: a network label derived
 * from DialerService.networkType, a fixed app version string, the signalling provider's version
 * and an opcode whose prefix depends on the dialer type. A lazily created singleton holds the
 * app's "MobileDialer" preferences, from which the opcode is read.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class EventLogger {
    private static EventLogger instance = null;
    SharedPreferences pref;

    /**
     * Only the application context's preferences are kept, not the caller's context.
     */
    private EventLogger(Context context) {
        this.pref = context.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    public static EventLogger getInstance(Context context) {
        if (EventLogger.instance == null) {
            synchronized (EventLogger.class) {
                if (EventLogger.instance == null) {
                    EventLogger.instance = new EventLogger(context);
                }
            }
        }
        return EventLogger.instance;
    }

    /**
     * Pairs are written in order, so a later pair with the same key overwrites an earlier one.
     */
    public void logEvent(StringPair... events) {
        Bundle bundle = new Bundle();
        for (StringPair event : events) {
            bundle.putString(event.first, event.second);
        }
        String networkType;

        // Codes 100 through 107 each map to a fixed label; any other value becomes "Other
        // Network".
        switch (DialerService.networkType) {
            case 100:
                networkType = "Etisalat WiFi";
                break;
            case 101:
                networkType = "Etisalat Mobile Data";
                break;
            case 102:
                networkType = "Etisalat Social Pack";
                break;
            case 103:
                networkType = "Etisalat Free Data";
                break;
            case 104:
                networkType = "DU Mobile Data";
                break;
            case 105:
                networkType = "DU Social Pack";
                break;
            case 106:
                networkType = "DU Free Data";
                break;
            case 107:
                networkType = "DU Wifi";
                break;
            default:
                networkType = "Other Network";
                break;
        }

        bundle.putString("network_type", networkType);
        bundle.putString("app_version", "4.3.3");
        bundle.putString("stun_version", SIPProvider.getVersion());
        String opCodeValue;
        // SILVER prefixes "S" and PLUS prefixes "P"; any other dialer type uses the bare op_code.
        // Example: op_code "42" with SILVER gives "S42".
        if (DialerService.dialerType == DialerService.Dialer.SILVER) {
            opCodeValue = "S" + pref.getString("op_code", "");
        } else if (DialerService.dialerType != DialerService.Dialer.PLUS) {
            opCodeValue = pref.getString("op_code", "");
        } else {
            opCodeValue = "P" + pref.getString("op_code", "");
        }
        bundle.putString("opcode", opCodeValue);
    }
}
