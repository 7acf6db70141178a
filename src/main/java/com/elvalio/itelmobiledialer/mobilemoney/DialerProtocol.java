/*
 * Encodes and decodes the money service's binary frames over a plain socket. A frame has a 4-byte
 * header whose bytes 2-3 hold the big-endian total length, followed by type-length-value
 * attributes. parseCountryList turns a response into CountryEntry objects and also stores any
 * type-1153 attribute in the static nonce field. sendLoginRequest reads that field, so the list
 * must be parsed before logging in, or the login carries an empty nonce. writeToSocket writes the
 * length into a frame just before sending it.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import logging.Logger;
import protocol.MessageCodec;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class DialerProtocol {
    public static String nonce = "";
    public static String loginUser = "";

    /**
     * Write errors are caught inside writeToSocket, so this returns normally even when nothing was
     * sent.
     */
    public static void sendLoginRequest(Socket socket, String username, String password) {
        Logger.trace("sendDialerLoginRequest:");
        writeToSocket(socket, loginRequest(username, password, nonce));
    }

    public static ArrayList<CountryEntry> parseCountryList(byte[] response) {
        Logger.trace("processCountryListResponse");
        // The declared length is capped at the array size, so a short buffer cannot push parsing
        // past its end; fewer than 4 bytes yields an empty list.
        int length = response.length >= 4 ? Math.min(readUnsignedShort(response, 2), response.length) : 0;
        ArrayList<CountryEntry> countries = new ArrayList<>();
        String countryName = null;
        int countryId = 0;
        // Each attribute is a 2-byte type, a 2-byte length and then the value.
        for (int offset = 4; offset + 4 <= length; ) {
            int attributeType = readUnsignedShort(response, offset);
            int attributeLength = readUnsignedShort(response, offset + 2);
            offset += 4;
            // A value that would run past the frame stops parsing, and the entries already built
            // are kept.
            if (attributeLength > length - offset) {
                break;
            }
            if (attributeType == 1153) {
                nonce = new String(copyBytes(response, offset, attributeLength));
                Logger.info("nonce :  %s", nonce);
            } else if (attributeType == 799) {
                // Throws NumberFormatException if the value is not a decimal number.
                countryId = Integer.parseInt(new String(copyBytes(response, offset, attributeLength)));
                Logger.info("Country id :  %s", countryId);
            } else if (attributeType == 796) {
                countryName = new String(copyBytes(response, offset, attributeLength));
                Logger.info(" Country Name :  %s", countryName);
            }
            // One entry is added for each name attribute, paired with the last id seen; the id is
            // never reset, so a name with no id before it reuses the previous id, or 0 if none
            // came yet.
            if (countryName != null) {
                countries.add(new CountryEntry(countryId, countryName));
                countryName = null;
            }
            offset += attributeLength;
        }
        return countries;
    }

    public static byte[] copyBytes(byte[] source, int start, int count) {
        byte[] copy = new byte[count];
        for (int i = 0; i < count; i++) {
            copy[i] = source[start];
            start += 1;
        }
        return copy;
    }

    /**
     * Reads big-endian: the bytes 0x01, 0x2C give 0x012C = 300.
     */
    public static int readUnsignedShort(byte[] data, int offset) {
        return 0xFF00 & (0xFF & data[offset]) << 8 | 0xFF & data[(offset + 1)];
    }

    public static void writeToSocket(Socket socket, byte[] data) {
        try {
            Logger.info(" data: " + new String(data) + " lenght: " + data.length);
            setTotalLength(data);
            socket.getOutputStream().write(data);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("while writing socket closed!!");
        }
    }

    /** The login (type 1154): the user, the nonce and the MD5 of nonce, user and password. */
    static byte[] loginRequest(String username, String password, String nonce) {
        MessageCodec mc = new MessageCodec(1154);
        mc.begin();
        mc.addString(769, username);
        mc.addString(1153, nonce);
        mc.addString(770, md5Hex(nonce + username + password));
        return MessageCodec.encode(mc.build());
    }

    /** Money frames count their 4-byte header in the length: rewrites bytes 2-3 in place. */
    static void setTotalLength(byte[] frame) {
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 32 characters; the input is
     * encoded with the platform default charset.
     */
    public static String md5Hex(String source) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(source.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
