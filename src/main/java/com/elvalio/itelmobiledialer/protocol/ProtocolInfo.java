package com.elvalio.itelmobiledialer.protocol;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/** The provisioned addresses of the signalling transport (StunInfo.signalingAddress: "host:port", comma separated). */
public final class ProtocolInfo {
    private final List<String> addresses;

    public ProtocolInfo(String addresses) {
        this.addresses = Arrays.asList(addresses.split(","));
    }

    public List<String> getAddressList() {
        return addresses;
    }

    public static InetSocketAddress getSocketAddress(String address) {
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon).trim(), Integer.parseInt(address.substring(colon + 1).trim()));
    }
}
