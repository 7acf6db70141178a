/*
 * Process-wide client for the top-up server: a lazily created singleton holding one socket, with a
 * static login id, secret and server address set by setServer, plus a shared progress dialog used
 * by the UI tasks. connect opens the socket and starts a reader thread. The reader reads framed
 * messages and dispatches each by type to handleResponse. handleResponse parses each known
 * response into a public field and broadcasts an intent so activities can read that field. A
 * top-up result, an unknown type or a read error signs off and disconnects.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import com.elvalio.itelmobiledialer.mobilemoney.DialerProtocol;
import com.elvalio.itelmobiledialer.util.Sha1Util;

import logging.Logger;
import protocol.MessageCodec;

public final class TopUpClient {
    /**
     * Created by the first getInstance call and never reset to null here, so every caller shares
     * one client.
     */
    private static TopUpClient instance = null;

    private Socket socket = null;
    /**
     * Replaced on every getInstance call, so broadcasts go through the most recent caller's
     * application context.
     */
    private Context context = null;

    /**
     * Static and set by setServer; read by the UI tasks and by every signature source.
     */
    public static String loginId = "";
    public static String loginSecret = "";
    /**
     * Created with the first caller's context, then replaced by the UI tasks. handleResponse
     * dismisses it on a login failure or an unknown response.
     */
    public static ProgressDialog progressDialog = null;

    private TopUpClient() {
    }

    public static TopUpClient getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpClient();
            progressDialog = new ProgressDialog(context);
        }

        instance.context = context;

        return instance;
    }

    /**
     * connect reads these statics, so this has to run before connecting.
     */
    public static void setServer(int port, String id, String secret, String ip) {
        TopUpClient.loginId = id;
        TopUpClient.loginSecret = secret;
        TopUpClient.serverHost = ip;
        TopUpClient.serverPort = port;
    }


    /**
     * Filled by handleResponse on the reader thread before the matching broadcast. Each new
     * response replaces the previous object rather than merging into it.
     */
    public CountryListHolder countryList = null;
    public OperatorListHolder operatorList = null;
    public TopUpAmountResponse amountResponse = null;
    public TopUpStatus topUpStatus = null;
    /**
     * Set by the login challenge and again by each country list response; combined with loginId
     * and loginSecret for login signatures and the sign-off.
     */
    public String password = null;
    private static String serverHost = "";
    private static int serverPort = 0;

    public ArrayList<TopUpStatus> topUpStatuses = null;
    /**
     * Starts true and is cleared on disconnect, on a read error or on an unknown type; connect
     * sets it again before starting a new reader.
     */
    private boolean connected = true;

    public void connect() {
        try {
            // Returning here keeps a second reader thread from being started on a live socket.
            if (isConnected()) {
                Logger.warn("Already connected.. Doing nothing..");
                return;
            }

            Logger.info("Connecting to " + serverHost + " on " + serverPort + "...");
            // Opening the socket blocks until it connects or fails, which is why the shown callers
            // run connect from background tasks.
            socket = new Socket(serverHost, serverPort);
            connected = true;
            // Each connection gets a new reader; the reader loops only while this socket stays
            // open and the flag stays set.
            readerThread = new ResponseReader();
            readerThread.start();
            Logger.debug("Connected");
        } catch (IOException e) {
            Logger.error("Not Connected");
            e.printStackTrace();
            // On failure the socket field keeps its earlier closed or null value, so isConnected
            // stays false; callers check it afterwards.
            return;
        }
    }

    ResponseReader readerThread = null;

    /**
     * Order matters: clear the flag, interrupt the reader, then close the socket. Closing makes a
     * reader blocked in readMessage throw, and the cleared flag keeps its loop from continuing.
     * When the reader's catch block calls this after an earlier disconnect, socket is already null
     * and the method returns early.
     */
    public void disconnect() {
        if (socket == null || socket.isClosed()) {
            Logger.warn("Connection already closed.. Nothing to do..");
            return;
        }

        Logger.info("Clossing Connection " + serverHost + " on " + serverPort + "...");

        try {
            connected = false;
            readerThread.interrupt();
            socket.close();

            // Set to null rather than left as a closed socket; both the early return above and
            // isConnected treat null as closed.
            socket = null;

            Logger.debug("Connection Closed");
        } catch (Exception e) {
            Logger.error("Connection not Closed");
            e.printStackTrace();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * True only when the singleton exists and the socket is open and connected with neither
     * direction shut down. These are local socket states, so a silently dropped link still reads
     * as connected until a read or write fails.
     */
    public boolean isConnected() {
        if (instance == null
                || socket == null
                || socket.isClosed()
                || !socket.isConnected()
                || socket.isInputShutdown()
                || socket.isOutputShutdown()) {
            return false;
        }

        return true;
    }

    /**
     * Reads and handles messages on its own thread until the flag is cleared or the socket closes.
     * Any exception from reading or handling ends the session: a sign-off if the socket still
     * looks connected, then a disconnect.
     */
    private final class ResponseReader extends Thread {
        @Override
        public final void run() {
            while (connected && isConnected()) {
                try {
                    Logger.verbose("waiting");
                    // Handling runs on this thread, so field updates and broadcasts happen here,
                    // one message at a time.
                    handleResponse(instance.readMessage());
                } catch (Exception e) {
                    e.printStackTrace();

                    // Cleared first so nothing restarts the loop even if disconnect fails.
                    connected = false;

                    if (isConnected()) {
                        String signSource = password + loginId + loginSecret;
                        final String signature = loginSignature(signSource);
                        signOff(socket, loginId, signature);
                    }

                    disconnect();
                    break;
                }
            }
        }
    }

    /**
     * A frame is a 2-byte type, a 2-byte payload length, then the payload. All three are returned
     * joined, so parsers find the type at offset 0, the length at offset 2 and the entries from
     * offset 4. Example: a type 522 header with length 10 gives a 14-byte array with the payload
     * at offsets 4 to 13.
     */
    public byte[] readMessage() throws java.io.IOException {
        // A new wrapper per call is enough, since readFully takes exactly the requested bytes from
        // the socket stream.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] type = new byte[2];
        in.readFully(type, 0, 2);

        Logger.verbose("ReadData: Type :  %s", MessageCodec.readShort(type, 0));

        byte[] len = new byte[2];
        in.readFully(len, 0, 2);
        int length = MessageCodec.readShort(len, 0);
        // The IOException reaches the reader loop, which signs off and disconnects.
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }
        byte[] response = new byte[length];
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // first.
        in.readFully(response, 0, length);

        byte[] typeAndLengthAndResponse = new byte[2 + 2 + length];

        System.arraycopy(type, 0, typeAndLengthAndResponse, 0, 2);
        System.arraycopy(len, 0, typeAndLengthAndResponse, 2, 2);
        System.arraycopy(response, 0, typeAndLengthAndResponse, 4, length);
        Logger.verbose("ReadData: Returnig :  %s", new String(typeAndLengthAndResponse));

        return typeAndLengthAndResponse;
    }

    /**
     * Dispatches on the type at offset 0. Each parsed response is stored in its field before the
     * broadcast, so receivers see the new data. Type 514 only dismisses the dialog and broadcasts
     * a login failure. Type 525 also signs off and disconnects after broadcasting. Any unknown
     * type signs off, disconnects and dismisses the dialog.
     */
    public void handleResponse(final byte[] response) {
        int pos = 0;
        int type = MessageCodec.readShort(response, pos);


        // One intent is reused for whichever action is chosen. It carries no extras, so receivers
        // read the client's fields instead.
        Intent intent = new Intent();

        Logger.info("Message Type:  %s", Integer.toHexString(type));
        switch (type) {
            case 271:
                processLoginChallengeRequest(response);
                break;
            case 522:
                processTopupCountryListResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case 523:
                processTopupOperatorListResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case 524:
                processTopupAmountResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            case 525:
                processDialerTopupResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                context.getApplicationContext().sendBroadcast(intent);

                if (isConnected()) {
                    String signSource = password + loginId + loginSecret;
                    final String signature = loginSignature(signSource);
                    signOff(socket, loginId, signature);
                }

                disconnect();
                break;
            case 514:
                progressDialog.dismiss();
                Logger.info("Login Failed");
                intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(intent);
                Logger.info("Login Failed broadcast Message Sent");
                break;
            case 526:
                processCheckTopupStatusResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                context.getApplicationContext().sendBroadcast(intent);
                break;
            default:
                Logger.warn("Unknown Response :  %s", Integer.toHexString(type));
                // Cleared before disconnect so the reader loop stops once this returns.
                connected = false;
                if (isConnected()) {
                    String signSource = password + loginId + loginSecret;
                    final String signature = loginSignature(signSource);
                    signOff(socket, loginId, signature);
                }

                disconnect();
                progressDialog.dismiss();
        }
    }

    /**
     * Walks tag-length-value entries from offset 4: a 2-byte tag, a 2-byte length, then the value.
     * The loop runs while pos is below the header's length field. It stops early at the first
     * entry whose length is negative or runs past the array, keeping copyOfRange inside the
     * message.
     */
    private void processLoginChallengeRequest(byte[] data) {
        Logger.debug("processLoginChallengeRequest");

        String password = "";
        int pos = 0;

        pos += 2;
        int len = MessageCodec.readShort(data, pos);

        pos += 2;
        final int end = len;
        while (pos < end) {
            int tag = MessageCodec.readShort(data, pos);
            pos += 2;

            len = MessageCodec.readShort(data, pos);
            pos += 2;

            if (len < 0 || pos + len > data.length) {
                break;
            }

            // If several 770 entries arrive, the last one wins.
            if (tag == 770) {
                password = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Password received");
            }

            pos += len;
        }

        // challenge password, used to sign the following requests
        this.password = password;
        Logger.info("Login challenge password received");

        // The reply goes out at once from the reader thread, before any further message is read.
        this.sendLoginChallengeResponse(password);
    }

    /**
     * Tag 775 values hold a 2-byte id followed by the name bytes; for a length of 7, the id comes
     * from the first two bytes and the name from the other five. Unknown tags are skipped by their
     * length. Countries keep their arrival order, so a position indexes them directly.
     */
    private void processTopupCountryListResponse(byte[] data) {
        Logger.debug("processTopupCountryListResponse");

        CountryListHolder countries = new CountryListHolder();

        int pos = 0;

        pos += 2;
        int len = MessageCodec.readShort(data, pos);

        pos += 2;
        final int end = len;
        while (pos < end) {
            int tag = MessageCodec.readShort(data, pos);
            pos += 2;

            len = MessageCodec.readShort(data, pos);
            pos += 2;

            if (len < 0 || pos + len > data.length) {
                break;
            }

            if (tag == 770) {
                countries.password = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.info("Password received");
            } else if (tag == 775) {
                int id = MessageCodec.readShort(data, pos);

                String name = new String(Arrays.copyOfRange(data, pos + 2, pos + len));
                Logger.info("Country id : " + id + " <-> Country Name : " + name);
                countries.countries.add(new OperatorEntry(id, name));
            }

            pos += len;
        }

        // Both fields are replaced. The UI tasks' request signatures read countryList.password,
        // and the login signatures read password, so both use this value from now on.
        countryList = countries;
        password = countryList.password;
    }

    /**
     * Tags 772 and 787 nest by order: each 772 adds an operator with a fresh top-up list, and
     * every following 787 goes into that list until the next 772. Example: 772 A, 787 x, 787 y,
     * 772 B, 787 z gives operators [A, B] and top-ups [[x, y], [z]]. A 787 before any 772 lands in
     * a list that is never attached.
     */
    private void processTopupOperatorListResponse(byte[] data) {
        Logger.debug("processTopupOperatorListResponse");

        OperatorListHolder operators = new OperatorListHolder();
        ArrayList<OperatorEntry> topUps = new ArrayList<OperatorEntry>();

        int pos = 0;

        pos += 2;
        int len = MessageCodec.readShort(data, pos);

        pos += 2;
        final int end = len;
        while (pos < end) {
            int tag = MessageCodec.readShort(data, pos);
            pos += 2;

            len = MessageCodec.readShort(data, pos);
            pos += 2;

            if (len < 0 || pos + len > data.length) {
                break;
            }

            if (tag == 776) {
                operators.currency = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Currency :  %s", operators.currency);
            } else if (tag == 772) {
                topUps = new ArrayList<OperatorEntry>();

                int id = MessageCodec.readShort(data, pos);

                String name = new String(Arrays.copyOfRange(data, pos + 2, pos + len));

                Logger.debug("Operator Name :  %s", name);

                operators.operators.add(new OperatorEntry(id, name));
                // Added by reference, so the 787 entries that follow fill this same list.
                operators.operatorTopUps.add(topUps);
            } else if (tag == 787) {
                int id = MessageCodec.readShort(data, pos);

                String name = new String(Arrays.copyOfRange(data, pos + 2, pos + len));
                Logger.debug("TopUp Name :  %s", name);

                topUps.add(new OperatorEntry(id, name));
            }

            pos += len;
        }

        operatorList = operators;
    }

    /**
     * Copies each recognised string tag into a new response object. Unknown tags are skipped by
     * their length, and a tag that never arrives keeps the object's initial value.
     */
    private void processTopupAmountResponse(byte[] data) {
        Logger.debug("processTopupAmountResponse");

        TopUpAmountResponse topUpAmountResponse = new TopUpAmountResponse();

        int pos = 0;

        pos += 2;
        int len = MessageCodec.readShort(data, pos);

        pos += 2;
        final int end = len;
        while (pos < end) {
            int tag = MessageCodec.readShort(data, pos);
            pos += 2;

            len = MessageCodec.readShort(data, pos);
            pos += 2;

            if (len < 0 || pos + len > data.length) {
                break;
            }

            if (tag == 800) {
                topUpAmountResponse.balanceStatus = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Balance Status :  %s", topUpAmountResponse.balanceStatus);
            } else if (tag == 795) {
                topUpAmountResponse.statusMessage = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Status Message :  %s", topUpAmountResponse.statusMessage);
            } else if (tag == 778) {
                topUpAmountResponse.orgCost = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Org cost :  %s", topUpAmountResponse.orgCost);
            } else if (tag == 774) {
                topUpAmountResponse.topUpAmount = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Top up Amount :  %s", topUpAmountResponse.topUpAmount);
            } else if (tag == 804) {
                topUpAmountResponse.systemCurrency = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("System Currency :  %s", topUpAmountResponse.systemCurrency);
            }

            pos += len;
        }

        amountResponse = topUpAmountResponse;
    }

    /**
     * Parses a single status. Tag 798 is logged but not stored.
     */
    private void processDialerTopupResponse(byte[] data) {
        Logger.debug("processDialerTopupResponse");

        TopUpStatus currentStatus = new TopUpStatus();

        int pos = 0;

        pos += 2;
        int len = MessageCodec.readShort(data, pos);

        pos += 2;
        final int end = len;
        while (pos < end) {
            int tag = MessageCodec.readShort(data, pos);
            pos += 2;

            len = MessageCodec.readShort(data, pos);
            pos += 2;

            if (len < 0 || pos + len > data.length) {
                break;
            }

            if (tag == 784) {
                currentStatus.topUpId = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Top up ID :  %s", currentStatus.topUpId);
            } else if (tag == 791) {
                currentStatus.statusId = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Status id :  %s", currentStatus.statusId);
            } else if (tag == 798) {
                String statusType = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Status Type :  %s", statusType);
            } else if (tag == 795) {
                currentStatus.statusMessage = new String(Arrays.copyOfRange(data, pos, pos + len));

                Logger.debug("Status Message :  %s", currentStatus.statusMessage);
            }

            pos += len;
        }

        topUpStatus = currentStatus;
    }

    /**
     * Records are delimited by order. A 784 starts a new status, and a 795 adds the current one to
     * the list. So a status with no 795 is left out, and two 795 entries after one 784 add the
     * same object twice.
     */
    private void processCheckTopupStatusResponse(byte[] data) {
        Logger.debug("processCheckTopupStatusResponse");

        ArrayList<TopUpStatus> statuses = new ArrayList<TopUpStatus>();
        TopUpStatus currentStatus = new TopUpStatus();

        int pos = 0;

        pos += 2;
        int len = MessageCodec.readShort(data, pos);

        pos += 2;
        final int end = len;
        while (pos < end) {
            int tag = MessageCodec.readShort(data, pos);
            pos += 2;

            len = MessageCodec.readShort(data, pos);
            pos += 2;

            if (len < 0 || pos + len > data.length) {
                break;
            }

            if (tag == 784) {
                currentStatus = new TopUpStatus();
                currentStatus.topUpId = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Top up ID :  %s", currentStatus.topUpId);
            } else if (tag == 791) {
                currentStatus.statusId = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Status id :  %s", currentStatus.statusId);
            } else if (tag == 798) {
                String statusType = new String(Arrays.copyOfRange(data, pos, pos + len));
                Logger.debug("Status Type :  %s", statusType);
            } else if (tag == 795) {
                currentStatus.statusMessage = new String(Arrays.copyOfRange(data, pos, pos + len));

                Logger.debug("Status Message :  %s", currentStatus.statusMessage);
                statuses.add(currentStatus);
            }

            pos += len;
        }

        topUpStatuses = statuses;
    }

    /** Signature of the requests: the MD5 of the country list password, login id and secret, in hex. */
    static String requestSignature(String source) {
        return DialerProtocol.md5Hex(source);
    }

    /** Answer to the login challenge, and signature of the sign-off: the SHA-1 in hex. */
    static String loginSignature(String source) {
        return Sha1Util.sha1Hex(source);
    }

    /** Sign-off (type 272) with the login id and its signature. A write failure is only logged. */
    static void signOff(Socket socket, String loginId, String signature) {
        MessageCodec mc = new MessageCodec(272);
        mc.begin();
        mc.addString(769, loginId);
        mc.addString(770, signature);
        try {
            socket.getOutputStream().write(MessageCodec.encode(mc.build()));
        } catch (IOException e) {
            Logger.error("while writing socket closed!!");
        }
    }

    /**
     * Answers the challenge with message type 527, carrying only the SHA-1 signature over the
     * challenge password, login id and secret. A failed write is only logged, and nothing is
     * retried.
     */
    private void sendLoginChallengeResponse(String password) {
        Logger.debug("sendLoginChallengeResponse ");
        MessageCodec mc = new MessageCodec(527);
        mc.begin();
        String signSource = password + loginId + loginSecret;
        String signature = loginSignature(signSource);
        mc.addString(770, signature);
        try {
            byte[] toSend = MessageCodec.encode(mc.build());
            socket.getOutputStream().write(toSend);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("while writing socket closed!!");
            return;
        }
    }
}
