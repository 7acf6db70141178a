package com.elvalio.itelmobiledialer.util;

/**
 * Whether the network log is being shared; while it is, the signalling sockets stay idle. No part
 * of the app starts a sharing session, so the flag stays off.
 */
public final class NetworkLogSharingManager {
    private static volatile boolean sharing;

    public static boolean isSharing() {
        return sharing;
    }
}
