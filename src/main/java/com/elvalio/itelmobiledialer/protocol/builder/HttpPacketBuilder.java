package com.elvalio.itelmobiledialer.protocol.builder;

/** The HTTP transport (extension 504), write side: a message as the body of an HTTP POST. */
public final class HttpPacketBuilder {
    /** Wraps data[0..length) in place (the array needs room for the request head); returns the request's length. */
    public static int wrap(byte[] data, int length) {
        byte[] head = ("POST /sip HTTP/1.1\r\nHost: switch\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + length + "\r\n\r\n").getBytes();
        System.arraycopy(data, 0, data, head.length, length);
        System.arraycopy(head, 0, data, 0, head.length);
        return head.length + length;
    }
}
