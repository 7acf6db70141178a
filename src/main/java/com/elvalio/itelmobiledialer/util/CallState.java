package com.elvalio.itelmobiledialer.util;

/** The state of the current call (SIPProvider.callState). */
public enum CallState {
    READY,
    INITIATING,
    _183_PROGRESS,
    RINGING,
    CONNECTED
}
