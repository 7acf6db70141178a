package com.hbb20;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The app's own "dialer ready" check of the signup screens (no CountryCodePicker class, though it
 * sits in that package): the service runs and the switch's address is provisioned, so a signup
 * request can reach the switch.
 */
public final class EventBus {
    public static boolean isReady() {
        return DialerService.instance != null && SIPProvider.serverAddress != null;
    }
}
