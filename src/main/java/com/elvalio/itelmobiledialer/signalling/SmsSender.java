/*
 * Sends SMS requests to the signalling server and reports how they ended. sendSms starts one
 * SmsSendThread per message, and each thread joins the one started before it, so messages go out
 * one after another in call order. A thread builds a packet of type-length-value fields, counts it
 * in pendingRequests and sends it up to three times, three seconds apart. handleResponse takes the
 * server's answer, lowers that count, stores the result through the data helper and shows a
 * message. If no answer arrives, the thread records the failure itself.
 */
package com.elvalio.itelmobiledialer.signalling;

import app.contacts.Transaction;

import android.text.Html;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

public final class SmsSender {

    private final class SmsSendThread extends Thread {
        private String number;
        private String message;
        /**
         * Thread started just before this one; run waits for it to finish before sending.
         */
        private SmsSendThread previous;

        public SmsSendThread(String number, String message) {
            this.number = number;
            this.message = message;
            // one message at a time, in the order sent, so the result and the pending count are the message's in flight
            previous = last;
            last = this;
        }

        @Override
        public void run() {
            try {
                if (previous != null) {
                    // An interrupt here only skips the wait, and the message is then sent at once.
                    previous.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            previous = null;
            // Shared with handleResponse, which fills in status and id for the message in flight.
            // Here topupId holds the receiver and number holds the text.
            result = new Transaction();
            result.topupId = number;
            result.time = System.currentTimeMillis();
            result.number = message;
            lastPacket.reset(); // the answer to the message before (same number, same code) is no repeat of this one's
            // Raised per message; handleResponse lowers it when an answer arrives, and this thread
            // lowers it itself after a timeout.
            pendingRequests++;
            ByteArray packet = new ByteArray(2000);
            // Header: two bytes of 1, then two length bytes filled in once the packet is complete.
            // Each field after it is a two-byte type 0x01nn, a two-byte big-endian length and the
            // value.
            packet.appendByte(1);
            packet.appendByte(1);
            packet.appendByte(0);
            packet.appendByte(0);
            packet.appendByte(1);
            packet.appendByte(4);
            packet.appendByte((provider.userId.length >> 8) & 0xff);
            packet.appendByte((provider.userId.length) & 0xff);
            packet.append(provider.userId);
            packet.appendByte(1);
            packet.appendByte(5);
            packet.appendByte((provider.userName.length >> 8) & 0xff);
            packet.appendByte((provider.userName.length) & 0xff);
            packet.append(provider.userName);
            // The password field 0x0107 goes out only when the sms_auth string resource equals
            // true, ignoring case.
            if (provider.service.getString(R.string.sms_auth).equalsIgnoreCase("true")) {
                packet.appendByte(1);
                packet.appendByte(7);
                packet.appendByte((provider.password.length >> 8) & 0xff);
                packet.appendByte((provider.password.length) & 0xff);
                packet.append(provider.password);
            }
            // Field 0x0106 carries the caller id: the user name when no display name is set,
            // otherwise the display name.
            if (provider.displayName.length == 0) {
                packet.appendByte(1);
                packet.appendByte(6);
                packet.appendByte((provider.userName.length >> 8) & 0xff);
                packet.appendByte((provider.userName.length) & 0xff);
                packet.append(provider.userName);
            } else {
            	String callerId = provider.displayName.toString();
            	// Quotes are removed only when the name starts with one; a display name written in
            	// quotes, such as "Ann", becomes Ann.
            	if (callerId.startsWith("\"")) {
            		callerId = callerId.replaceAll("\"", "");
            	}
                packet.appendByte(1);
                packet.appendByte(6);
                packet.appendByte((callerId.length() >> 8) & 0xff);
                packet.appendByte((callerId.length()) & 0xff);
                packet.append(callerId);
            }
            //receiver
            packet.appendByte(1);
            packet.appendByte(2);
            ByteArray receiver = new ByteArray(number);
            packet.appendByte((receiver.length >> 8) & 0xff);
            packet.appendByte((receiver.length) & 0xff);
            packet.append(receiver);
            // message
            packet.appendByte(1);
            packet.appendByte(3);
            ByteArray body = new ByteArray(message);
            packet.appendByte((body.length >> 8) & 0xff);
            packet.appendByte((body.length) & 0xff);
            packet.append(body);

            // The length counts everything after the four header bytes: a 60-byte packet stores 56
            // as 0x00, 0x38.
            packet.arr[2] = (byte) (((packet.length - 4) >> 8) & 0xff);
            packet.arr[3] = (byte) ((packet.length - 4) & 0xff);
            // At most three sends, about nine seconds in all; the loop ends early once
            // handleResponse has brought pendingRequests to zero.
            for (int i = 0; i < 3; i++) {
                ByteArray m = new ByteArray(2000);
                m.copy(packet);
                provider.sendPacket(provider.signalingSocket, m, SIPProvider.serverAddress);

                try {
                    Thread.sleep(3000);
                    if (pendingRequests == 0) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // check for any response
            if (pendingRequests != 0) {
                String s = Html
                        .fromHtml("<p>SMS could not be sent to " + number + "</p><p>No response from Server!!</p>")
                        .toString();
                provider.service.showMessage(s);

                result.status = 1;
                result.topupId = number;
                provider.dataHelper.saveSmsResult(result);
                pendingRequests--;
            }
        }
    }

    private SIPProvider provider = null;
    /**
     * Last answer accepted, kept so that a repeated copy of it is ignored; it is reset before each
     * new message.
     */
    private ByteArray lastPacket = new ByteArray();
    private volatile int pendingRequests = 0;
    private Transaction result;
    /**
     * Most recently created send thread, the one the next thread will join.
     */
    private SmsSendThread last;

    public SmsSender(final SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Called with a server answer. An answer identical to the last accepted one is dropped, and so
     * is any answer while nothing is pending. Otherwise one pending request is counted off before
     * parsing, even for a buffer shorter than two bytes.
     */
    public final void handleResponse(ByteArray buffer) {
        if (buffer.equals(lastPacket)) {
            return;
        }
        if (pendingRequests == 0) {
            return;
        }

        lastPacket.copy(buffer);
        pendingRequests--;
        if (buffer.length < 2) {
            return;
        }
        // The first two bytes are the big-endian result code, followed by fields of a two-byte
        // key, a two-byte length and the value. For 04 01 01 02 00 03 followed by the text 123,
        // the code is 0x0401 and the id is 123, so the message reads SMS Successfully sent to 123.
        int code = ((0xFF & buffer.charAt(0)) << 8) | (buffer.charAt(1) & 0xFF);
        int element = 2;
        int len = 0;
        String value = "";
        String id = "";
        while (element + 4 <= buffer.length) {
            short key = (short) (((buffer.charAt(element++) & 0xFF) << 8) | (buffer.charAt(element++) & 0xFF));
            len = ((0xFF & buffer.charAt(element++)) << 8) | (buffer.charAt(element++) & 0xFF);
            // A length that runs past the buffer ends parsing; fields read so far are kept.
            if (len > buffer.length - element) {
                break;
            }
            value = new String(buffer.arr, buffer.offset + element, len);
            element += len;
            // Only key 0x0102 is used; if it repeats, the last value wins.
            if (key == 0x0102) {
                // id
                id = value;
            }
        }
        String message = "";
        switch (code) {
        case 0x0401:
            // success
            message = "SMS Successfully sent";
            result.status = 0;
            result.topupId = id;
            provider.dataHelper.saveSmsResult(result);
            break;
        case 0x0402:
            // Failed
            message = "SMS Could not be sent";
            result.status = 1;
            result.topupId = id;
            provider.dataHelper.saveSmsResult(result);
            break;
        // Other codes save nothing and show an empty message, or only the id part.
        default:
            break;
        }
        if (id.length() > 0) {
            message += " to " + id;
        }
        provider.service.showMessage(message);

    }

    /**
     * Synchronized, so the chaining of previous and last in the thread constructor happens in call
     * order. A null or empty number is ignored.
     */
    public final synchronized void sendSms(String number, String message) {
        if (number == null || number.length() == 0) {
            return;
        }
        new SmsSendThread(number, message).start();
    }

}
