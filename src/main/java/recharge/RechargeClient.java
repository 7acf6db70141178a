/*
 * Runs a card recharge against a server on a background thread and reports the outcome through
 * Android dialogs and toasts. startRecharge resets the shared retry count and success text, then
 * starts RechargeTask, which shows a spinner, asks the server for a nonce with getNonceNew, and
 * posts the recharge with a password hashed from nonce, user and password by md5Hash. Server
 * replies are plain text key=value pairs separated by commas or "<br/>", which parseServerResponse
 * and parseBreakResponse reduce to their values, the first being an integer status code.
 * onPostExecute turns that code into an alert or toast, and the alert's Ok button sends a local
 * broadcast; successMessage, filled in by rechargeByCard, is appended to the alert text.
 */
package recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import logging.Logger;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the Context used for dialogs, toasts and broadcasts, plus two fields that the inner task
 * reads and writes during one recharge run.
 */
public final class RechargeClient {
    /**
     * Extra text taken from the second reply value in rechargeByCard. showDialog appends it under
     * the main message for errors as well as successes, so startRecharge clears it before each
     * run.
     */
    String successMessage;
    private Context context;
    /**
     * Counts connection exceptions in rechargeByCard across its recursive retries; the retries
     * stop once it reaches 5, and startRecharge resets it to 0.
     */
    private int retryCount = 0;

    /**
     * The context is kept for building the task's ProgressDialog and AlertDialog, for toasts, and
     * for LocalBroadcastManager.
     */
    public RechargeClient(Context context) {
        this.context = context;
    }

    /**
     * @param nonceUrl
     * @param user
     * @return the status code and nonce sent by the server, or null if the request failed
     */
    private RechargeResponse getNonceNew(String nonceUrl, String user) {
        Logger.debug("**********Inside get nonce new************");
        // Starts with statusCode -1 and a null nonce. These stay when the entity is null, the body
        // cannot be read, or the value count is neither one nor two, so the caller gets a reply
        // object that carries no nonce.
        RechargeResponse nonceResponse = new RechargeResponse();
        HttpResponse response = null;
        String[] parsedResponse = null;

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpEntityEnclosingRequestBase httpPost = new HttpPost(nonceUrl);

            List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>(1);
            // The nonce request sends only the user name as a form field.
            postParameters.add(new BasicNameValuePair("user", user));
            // A null charset leaves the form encoding to the library default.
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters, (String) null));

            response = httpClient.execute(httpPost);
            Logger.verbose("Nonce URL: " + nonceUrl + "user=" + user);
        } catch (Exception e) {
            Logger.error("Exeption while http execute of get nonce -  %s", e);
            e.printStackTrace();
            // Returning null instead of a reply object tells doInBackground that no server answer
            // exists; paymentStatus then stays at -1.
            return null;
        }

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            Logger.debug("responseEntity is null");
        } else {
            try {
                String responseString = EntityUtils.toString(response.getEntity());
                Logger.debug("Response before parsing  %s", responseString.trim());

                // Example: "code=110,nonce=abc" splits on commas and then on '=' into
                // ["110","abc"]. A non-numeric first value makes Integer.parseInt throw
                // NumberFormatException, which these catches do not handle, so it reaches the
                // catch in doInBackground.
                parsedResponse = parseServerResponse(responseString.trim());
                if (parsedResponse != null) {
                    // One value means the server sent only a status, so the nonce stays null; two
                    // values carry the status and then the nonce.
                    if (parsedResponse.length == 1) {
                        int statusCode = Integer.parseInt(parsedResponse[0]);
                        nonceResponse.statusCode = statusCode;
                        nonceResponse.nonce = null;
                    } else if (parsedResponse.length == 2) {
                        int statusCode = Integer.parseInt(parsedResponse[0]);
                        nonceResponse.statusCode = statusCode;
                        nonceResponse.nonce = parsedResponse[1];
                    }
                } else {
                    nonceResponse.statusCode = -1;
                    nonceResponse.nonce = null;
                    Logger.debug("Response can not be parsed properly");
                }

            } catch (ParseException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return nonceResponse;
    }

    /**
     * Must be called on the UI thread, as AsyncTask.execute and the dialogs built in the task's
     * constructor need it.
     */
    public final void startRecharge(String rechargeUrl, String user, String password, String cardNo, String cardSerial) {
        // Both shared fields are reset first; otherwise a second recharge would inherit an
        // exhausted retry count or show an earlier run's success text.
        retryCount = 0;
        successMessage = null;
        // Card number and serial arrive in doInBackground as params[0] and params[1]. A new task
        // is made per call because an AsyncTask instance can run only once.
        new RechargeTask(rechargeUrl, user, password).execute(new String[]{cardNo, cardSerial});
    }

    /**
     * Splits on commas, then each piece on '=', keeping the right-hand sides in order without
     * trimming. Any piece that does not split into exactly two parts makes the whole result null:
     * "a=" drops its empty trailing part and gives length 1, and "a=b=c" gives length 3. An empty
     * reply splits to one piece with no '=' and also returns null.
     */
    private String[] parseServerResponse(String responseString) {
        Logger.debug("Trying to parse server response");
        String[] parsedResponse = null;

        parsedResponse = responseString.split(",");
        // value has one slot per piece, so index i lines up with piece i.
        String[] value = new String[parsedResponse.length];

        for (int i = 0; i < parsedResponse.length; i++) {
            String[] temp = parsedResponse[i].split("=");
            if (temp.length != 2) {
                return null;
            } else {
                Logger.debug(parsedResponse[i].trim());
                value[i] = temp[1];
            }
        }
        return value;

    }

    /**
     * Same key=value reduction as parseServerResponse, but it uses "<br/>" as the separator when
     * the reply contains it and commas otherwise, and it trims each value. Example:
     * "r=118<br/>m=Done" gives ["118","Done"]. It returns null as soon as a piece does not split
     * into exactly two parts.
     */
    String[] parseBreakResponse(String responseString) {
        Logger.debug("Trying to parse server response");
        String[] parsedResponse = null;
        String[] value = null;
        if (responseString.contains("<br/>")) {
            parsedResponse = responseString.split("<br/>");
            value = new String[parsedResponse.length];
            for (int i = 0; i < parsedResponse.length; i++) {
                String[] temp = parsedResponse[i].split("=");
                if (temp.length != 2) {
                    return null;
                } else {
                    Logger.debug(parsedResponse[i].trim());
                    // The assignment to value[i] sits inside the log call, so removing this
                    // logging line would also stop the value from being stored.
                    Logger.debug("RechargeByCard parsed response:   %s", value[i] = temp[1].trim());
                }
            }
        } else {
            parsedResponse = responseString.split(",");
            value = new String[parsedResponse.length];
            for (int i = 0; i < parsedResponse.length; i++) {
                String[] temp = parsedResponse[i].split("=");
                if (temp.length != 2) {
                    return null;
                } else {
                    Logger.debug(parsedResponse[i].trim());
                    // Same inline assignment as in the "<br/>" branch; the log call is what fills
                    // value[i].
                    Logger.debug("RechargeByCard parsed response:   %s", value[i] = temp[1].trim());
                }
            }
        }

        return value;
    }

    /**
     * Maps a status to a label for doInBackground's log lines. Codes not listed here, such as -1,
     * 1125, 1126 and 1128, give null, which string concatenation prints as "null".
     */
    String describeResponse(int paymentStatus) {
        String response = null;
        switch (paymentStatus) {
            case 109:
                response = "RESPONSE_INVALID_USER";
                break;

            case 119:
                response = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;

            case 106:
                response = "RESPONSE_INVALID_NONCE";
                break;

            case 110:
                response = "RESPONSE_NEW_NONCE_CREATED";
                break;

            case 108:
                response = "RESPONSE_INVALID_PASSWORD";
                break;

            case 120:
                response = "RESPONSE_PAYMENT_FAILURE";
                break;

            case 118:
                response = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;

            case 101:
                response = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;

            case 122:
                response = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;

            case 121:
                response = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;

            // 0 is the success value of the online payment path, including the two-part "<br/>"
            // reply handled in rechargeForPaypal.
            case 0:
                response = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;

            case 105:
                response = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;

            case 114:
                response = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;

            case 124:
                response = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;

            case 125:
                response = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;

            case 103:
                response = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;

        }
        return response;
    }

    /**
     * Returns lowercase hex MD5 of nonce, user and password, joined in that order and encoded as
     * UTF-8; MD5 yields 16 bytes, so the result is 32 characters.
     */
    String md5Hash(String nonce, String user, String password) {
        String stringToBeMd5 = nonce + user + password;

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(stringToBeMd5.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] stringToBeMd5InBytes = digest.digest();

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < stringToBeMd5InBytes.length; i++) {
            // Adding 0x100 makes every byte print as three hex digits, and substring(1) keeps the
            // last two, so leading zeros survive: byte 0x0a gives 10+256=266, hex "10a", kept as
            // "0a".
            s.append(Integer.toString((stringToBeMd5InBytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return s.toString();
    }

    /**
     * Raw AsyncTask: params is an Object array of Strings and the result is an Integer status.
     * Each instance fixes the URL, credentials and paymentType for one run, and it must be
     * constructed where UI objects can be built, because the constructor creates the
     * ProgressDialog.
     */
    private final class RechargeTask extends AsyncTask {


        private String rechargeUrl;

        private String user;

        private String password;

        /**
         * Selects the request flow in doInBackground: 2 online payment, 1 card, 3 pin, 4 balance
         * transfer, with matching wording in onPostExecute.
         */
        private int paymentType;

        private ProgressDialog recharge_progress;

        private AlertDialog dialog;

        public RechargeTask(String rechargeUrl, String user, String password) {
            Logger.info("RechargeAyncTask constructor");
            this.rechargeUrl = rechargeUrl;
            this.user = user;
            this.password = password;
            // Fixed to card recharge here, so startRecharge always takes the rechargeByCard path.
            this.paymentType = 1;
            recharge_progress = new ProgressDialog(context);
            // Indeterminate, because the request flow gives no progress fraction to report.
            recharge_progress.setIndeterminate(true);
            recharge_progress.setTitle("Processing");
        }

        /**
         * Builds a non-cancelable alert, so the only way out is Ok, which always dismisses and
         * sends the broadcast.
         */
        private void showDialog(String title, String message) {


            dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(successMessage == null ? message : message + "\n" + successMessage).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // RechargeTask.this.dialog is needed because the click parameter named dialog
                    // shadows the field.
                    RechargeTask.this.dialog.dismiss();

                    Intent newIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    // The extra carries an empty string, so receivers can only test for its
                    // presence.
                    newIntent.putExtra("start_registration", "");
                    // LocalBroadcastManager delivers only to receivers registered in this app's
                    // process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);

                }
            }).create();
            dialog.show();


        }

        /**
         * Runs on the UI thread before doInBackground, so the spinner is up for the whole network
         * exchange.
         */
        @Override
        protected final void onPreExecute() {
            Logger.info(">>>>>>>>>>>>>>>>onPreExecute..............");
            recharge_progress.setMessage("One Moment...");
            recharge_progress.show();
        }


        /**
         * Runs off the UI thread and returns an Integer status for onPostExecute. Nothing is sent
         * unless URL, user and password are all non-null; otherwise -1 is returned. Any exception,
         * including a NumberFormatException from a non-numeric status, is caught here, and the
         * last value assigned to paymentStatus is returned.
         */
        @Override

        protected final Object doInBackground(final Object[] params) {
            RechargeResponse nonceResponse = null;
            String md5;
            int paymentStatus = -1;
            Integer responseToreturn = null;

            try {
                if ((this.rechargeUrl != null) && (this.user != null) && (this.password != null)) {
                    // Online payment skips the nonce step and reads amount, reference, currency
                    // and method from params[0] to params[3] in that order, four values rather
                    // than the two the card flow gets.
                    if (paymentType == 2) {
                        Logger.info("calling rechargeRequestForOnlinePayments....");
                        String amount = (String) params[0];
                        String transactionRefNo = (String) params[1];
                        String currency = (String) params[2];
                        String paymentMethod = (String) params[3];
                        paymentStatus = rechargeForPaypal(user, amount, currency, paymentMethod, transactionRefNo);
                        Logger.debug("Response code : " + paymentStatus + " Description : " + describeResponse(paymentStatus));
                        return paymentStatus;
                    } else {
                        // Other types fetch a nonce first. If none comes back, the nonce reply's
                        // own status becomes the result.
                        nonceResponse = getNonceNew(rechargeUrl, user);
                        if (nonceResponse != null) {
                            Logger.debug("Status Code :" + nonceResponse.statusCode + " Nonce :" + nonceResponse.nonce);
                            paymentStatus = nonceResponse.statusCode;
                            Logger.debug("Response code : " + paymentStatus + " Description : " + describeResponse(paymentStatus));
                            if (nonceResponse.nonce != null) {
                                // md5 goes to the pin and balance transfer calls, while
                                // rechargeByCard computes its own hash so it can rehash after a
                                // nonce renewal.
                                md5 = md5Hash(nonceResponse.nonce, user, password);
                                if (paymentType == 1) {
                                    paymentStatus = rechargeByCard((String) params[0], (String) params[1], nonceResponse.nonce);
                                    Logger.debug("Response code : " + paymentStatus + " Description : " + describeResponse(paymentStatus));
                                } else if (paymentType == 3) {
                                    paymentStatus = rechargeByPin((String) params[0], (String) params[1], md5, nonceResponse.nonce);
                                    Logger.debug("Response code : " + paymentStatus + " Description : " + describeResponse(paymentStatus));
                                } else if (paymentType == 4) {
                                    Logger.info("payment type balance transfer");
                                    paymentStatus = rechargeByBalanceTransfer((String) params[0], (String) params[1], md5, nonceResponse.nonce);
                                    Logger.debug("Response code : " + paymentStatus + " Description : " + describeResponse(paymentStatus));
                                }
                            } else if (paymentStatus == 0 || paymentStatus == 118) {
                                paymentStatus = -1; // no nonce, so no recharge was made
                            }
                        }
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Boxed into an Integer because onPostExecute casts the Object result to Integer
            // before switching on it.
            responseToreturn = paymentStatus;

            return responseToreturn;//This is passed to onPostExecute
        }

        /*onPostExecute(Result result) Runs on the UI thread after doInBackground(Params...). The specified result is the value returned by doInBackground.*/
        @Override

        protected final void onPostExecute(final Object result) {
            // Dismisses the spinner, then chooses feedback by status. 118 and 0 show a Success
            // alert and return, 122 and 121 show a toast, and 110 shows nothing. Every other code,
            // listed or not, breaks out to the Error alert at the end with the message its case
            // picked.
            String message = null;

            if (recharge_progress.isShowing()) {
                recharge_progress.dismiss();
            }

            switch ((Integer) result) {
                case 118:
                    // 118 with paymentType 2 matches none of these branches and returns without
                    // showing anything.
                    if (paymentType == 1) {
                        message = "Recharge Successful";
                        showDialog("Success", message);
                    } else if (paymentType == 4) {
                        message = "Balance transfer Successful";
                        showDialog("Success", message);
                    } else if (paymentType == 3) {
                        message = "Recharge by pin Successful";
                        showDialog("Success", message);
                    }
                    return;
                case 120:
                    if (paymentType == 4) {
                        message = "Balance transfer Failed, Payment Failure";

                    } else if (paymentType == 3) {
                        message = "Recharge by pin failed";
                    } else {
                        message = "Recharge Failed, Payment Failure";
                    }
                    break;
                case 108:
                    message = "Recharge Failed, Invalid password";
                    break;
                case 119:
                    message = "Recharge Failed, Invalid Information";
                    break;
                case 109:
                    message = "Recharge Failed, Invalid User";
                    break;
                case 122:
                    // History and range codes use a short toast and skip the alert, so no
                    // broadcast is sent.
                    Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
                    return;
                case 121:
                    Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
                    return;
                case 0:
                    message = "Recharge Successful";
                    showDialog("Success", message);
                    return;
                case 105:
                    message = "Recharge Failed, Insufficient Parameter";
                    break;
                case 114:
                    message = "Recharge Failed, Invalid parameter";
                    break;
                case 124:
                    message = "Recharge Failed, Currency Mismatch";
                    break;
                case 125:
                    message = "Recharge Failed, Duplicate Request";
                    break;
                // 110 means a new nonce was issued. It arrives here only as a final status, for
                // example a nonce reply carrying just 110, or a second 110 after rechargeByCard's
                // single resend, and the user sees nothing.
                case 110:
                    return;

                case 123:
                    message = "Recharge Failed, Amount Mismatch";
                    break;

                case 131:
                    message = "Recharge Failed, Transaction was cancelled";
                    break;
                case 130:
                    message = "Recharge Failed, Incomplete Payment";
                    break;
                case 133:
                    message = "Recharge Failed, Uncertain Payment";
                    break;
                case 132:
                    message = "Recharge Failed, Payment refused by aquirer";
                    break;
                case 103:
                    message = "Recharge Failed, Invalid User";
                    break;

                case 101:
                    message = "Recharge Failed, Internal server error";
                    break;

                // default sits before case -1 but ends with break, so it does not fall into it;
                // both give the same text. Codes such as 1125, 1126 and 1128 from rechargeByCard
                // land here.
                default:
                    if (paymentType == 4) {
                        message = "Balance transfer Failed";
                    } else {
                        message = "Recharge Failed";
                    }
                    break;
                // -1 is the last label, so its message flows straight to the showDialog call
                // below.
                case -1:
                    if (paymentType == 4) {
                        message = "Balance transfer Failed";
                    } else {
                        message = "Recharge Failed";
                    }

            }

            showDialog("Error", message);


        }

        /**
         * Posts the card recharge through HttpURLConnection with one nonce renewal: if the first
         * reply's status is 110, its second value becomes the new nonce, the hash is recomputed,
         * and the same form is posted once more. Returns the final status, 1128 for a body that
         * does not parse, and 1126 if parsing throws. On a connection exception it calls itself
         * with the nonce it currently holds until retryCount reaches 5, then returns 1125.
         */
        private int rechargeByCard(String cardNo, String cardSerialNo, String nonce) {
            int responseToreturn = 1128;
            int statusCode = -1;

            // =========started/http post method=============

            Logger.debug("*******Inside rechargeRequestByCardHttpPost*******");
            HttpURLConnection urlConnection = null;

            try {
                Logger.debug("Provided Card serial " + cardSerialNo + " card no " + cardNo);
                urlConnection = (HttpURLConnection) ((new URL(rechargeUrl).openConnection()));
                // 20 second connect and 60 second read limits. A timeout throws and goes to the
                // retry catch at the end.
                urlConnection.setConnectTimeout(20 * 1000);
                urlConnection.setReadTimeout(60 * 1000);

                BufferedReader response = null;

                //param part started here
                String pass = md5Hash(nonce, user, password);
                // The server gets the hash rather than the raw password, together with the nonce
                // the hash was built from.
                HashMap<String, String> requestMap = new HashMap<String, String>();
                requestMap.put("user", user);
                requestMap.put("password", pass);
                requestMap.put("nonce", nonce);
                requestMap.put("type", "recharge");
                requestMap.put("paymentType", String.valueOf(1));
                // A null or empty serial leaves the field out entirely instead of sending an empty
                // value.
                if (!TextUtils.isEmpty(cardSerialNo)) {
                    requestMap.put("cardSerial", cardSerialNo);
                }
                requestMap.put("cardNo", cardNo);

                // encode parameters as form data
                String requestJson = SocketCreator.buildPostData(requestMap);

                //param part finished here
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");

                // Send the request to the server
                urlConnection.setFixedLengthStreamingMode(requestJson.getBytes().length);


                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The fixed length set above is the default-charset byte count, and PrintWriter
                // also writes with the default charset, so the declared and written lengths agree.
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(requestJson);
                out.close();

                // Anything but 200 sets statusCode to -1 without reading the body, and that -1 is
                // returned below.
                int httpStatusCode = urlConnection.getResponseCode();
                Logger.debug("HTTP status code  %s", httpStatusCode);
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    response = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder rawResponse = new StringBuilder();

                    String readLine;
                    // Lines are joined without separators, so a multi-line body becomes one string
                    // before parsing.
                    while ((readLine = response.readLine()) != null) {
                        rawResponse.append(readLine);
                    }

                    response.close();

                    String responseString = rawResponse.toString().trim();
                    Logger.debug("Response before parsing  %s", responseString);

                    try {

                        Logger.debug("Response before parsing  %s", responseString.trim());
                        String[] parsedResponse = null;
                        parsedResponse = parseBreakResponse(responseString.trim());
                        if (parsedResponse != null) {
                            statusCode = Integer.parseInt(parsedResponse[0]);
                            if (parsedResponse.length > 1) {
                                // On 110 the second value is a fresh nonce rather than message
                                // text, so it replaces the nonce used for the resend.
                                if (statusCode == 110) {
                                    nonce = parsedResponse[1].trim();
                                } else {
                                    // For any other status, the second value is kept as the text
                                    // shown under the final dialog.
                                    successMessage = parsedResponse[1].trim();
                                    Logger.debug("RechargeByCardSuccessfulMessage:  %s", successMessage);
                                }

                            }

                        } else {
                            statusCode = 1128;//invalid response error code
                        }


                    } catch (ParseException e) {

                        e.printStackTrace();
                        return 1126;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1126;
                    }

                } else {

                    statusCode = -1;
                    Logger.error("HTTP status code is not http ok!!!. status code :  %s", httpStatusCode);
                }


                // The first connection is released before the resend; the resend needs a new
                // connection, since each HttpURLConnection carries one request.
                urlConnection.disconnect();
                // Only status 110 triggers the single resend. Any other status, including -1 from
                // a non-200 reply and 1128 from an unparseable body, is returned at once.
                if (statusCode == 110) {
                    Logger.debug("Got new nonce: " + nonce + " Sending request again with new nonce");
                    urlConnection = (HttpURLConnection) ((new URL(rechargeUrl).openConnection()));
                    urlConnection.setConnectTimeout(20 * 1000);
                    urlConnection.setReadTimeout(60 * 1000);
                    response = null;

                    //param part started here
                    pass = md5Hash(nonce, user, password);
                    // The resend rebuilds the same form with the new nonce and its hash. A second
                    // 110 in its reply is not resent again and is returned as is.
                    requestMap = new HashMap<>();
                    requestMap.put("user", user);
                    requestMap.put("password", pass);
                    requestMap.put("nonce", nonce);
                    requestMap.put("type", "recharge");
                    requestMap.put("paymentType", String.valueOf(1));
                    if (!TextUtils.isEmpty(cardSerialNo)) {
                        requestMap.put("cardSerial", cardSerialNo);
                    }
                    requestMap.put("cardNo", cardNo);

                    // encode parameters as form data
                    requestJson = SocketCreator.buildPostData(requestMap);

                    //param part finished here
                    urlConnection.setDoOutput(true);

                    urlConnection.setRequestMethod("POST");

                    // Send the request to the server
                    urlConnection.setFixedLengthStreamingMode(requestJson.getBytes().length);


                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    PrintWriter newOut = new PrintWriter(urlConnection.getOutputStream());
                    newOut.print(requestJson);
                    newOut.close();
                } else {
                    responseToreturn = statusCode;
                    return responseToreturn;
                }

                // If the resend's reply is not 200, statusCode keeps the 110 from the first reply,
                // and that is what is returned.
                httpStatusCode = urlConnection.getResponseCode();
                Logger.debug("HTTP status code  %s", httpStatusCode);

                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    response = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder rawResponse = new StringBuilder();

                    String readLine;
                    while ((readLine = response.readLine()) != null) {
                        rawResponse.append(readLine);
                    }

                    response.close();

                    String responseString = rawResponse.toString().trim();
                    Logger.debug("Response before parsing  %s", responseString);


                    try {

                        Logger.debug("Response before parsing  %s", responseString.trim());
                        String[] parsedResponse = null;
                        parsedResponse = parseBreakResponse(responseString.trim());
                        if (parsedResponse != null) {
                            statusCode = Integer.parseInt(parsedResponse[0]);

                            if (parsedResponse.length > 1) {
                                // Here the second value is always taken as message text, whatever
                                // the status.
                                successMessage = parsedResponse[1].trim();
                                Logger.debug("RechargeByCardSuccessfulMessage:  %s", successMessage);
                            }
                        } else {
                            statusCode = 1128;//invalid response error code
                        }

                    } catch (ParseException e) {

                        e.printStackTrace();
                        return 1126;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1126;
                    }

                } else {
                    Logger.error("HTTP status code is not http ok!!!. status code :  %s", httpStatusCode);
                }
                urlConnection.disconnect();

            } catch (Exception e) {
                Logger.error("Exeption during httpExecute of rechargeRequestByCardHttpPost - %s", e);
                // retryCount lives on the outer client, so it counts across every nested call in
                // this run, and each retry starts again from the first request. Example: five
                // failures in a row raise it to 1 through 4 with a retry each time, and the fifth
                // returns 1125.
                retryCount++;
                if (retryCount < 5) {
                    return rechargeByCard(cardNo, cardSerialNo, nonce);
                } else {
                    return 1125;
                }

            }

            // =========ended/http post method=============
            responseToreturn = statusCode;

            return responseToreturn;
        }


        /**
         * Posts a balanceTransfer form with the user, nonce, the md5 passed in as password, the
         * target pin and the amount. Returns the first parsed value as the status, or -1 when the
         * body is missing or does not parse. There is no nonce renewal or retry as in
         * rechargeByCard.
         */
        private int rechargeByBalanceTransfer(String pinNoToRecharge, String transferAmount, String password, String nonce) {

            int responseToreturn = -1;
            int statusCode = -1;


            Logger.debug("*******Inside rechargeRequestByBalanceTransferHttpPost*******");
            HttpResponse response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(rechargeUrl);

                List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>(1);
                postParameters.add(new BasicNameValuePair("user", user));
                postParameters.add(new BasicNameValuePair("nonce", nonce));
                postParameters.add(new BasicNameValuePair("password", password));
                postParameters.add(new BasicNameValuePair("type", "balanceTransfer"));
                postParameters.add(new BasicNameValuePair("pinNoToRecharge", pinNoToRecharge));
                postParameters.add(new BasicNameValuePair("transferAmount", transferAmount));

                httpPost.setEntity(new UrlEncodedFormEntity(postParameters, (String) null));

                response = httpClient.execute(httpPost);
                // The logged URL masks the password but prints every other field.
                Logger.verbose("Balance Tranfer URL: " + rechargeUrl + "user=" + user + "&nonce=" + nonce + "&password=***&type=balanceTransfer&pinNoToRecharge=" +
                        pinNoToRecharge + "&transferAmount=" + transferAmount);
            } catch (Exception e) {
                Logger.error("Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost - %s", e);
            }

            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                Logger.debug("responseEntity is null");
            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    String[] parsedResponse = null;
                    Logger.debug("Response before parsing  %s", responseString.trim());
                    // Only comma-separated replies parse here. "a=1<br/>b=2" stays one piece,
                    // splits into three parts on '=', gives null, and the status stays -1.
                    parsedResponse = parseServerResponse(responseString.trim());
                    if (parsedResponse != null) {
                        statusCode = Integer.parseInt(parsedResponse[0]);
                    }

                } catch (ParseException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

            responseToreturn = statusCode;

            return responseToreturn;
        }


        // Recharges a Paypal payment to the server.
        private int rechargeForPaypal(String user, String amount, String currency, String paymentMethod, String transactionRef) {

            // Sends the online payment fields without a nonce or hash. Returns -1 when the request
            // throws or the body cannot be read; otherwise the status comes from the reply checks
            // below.
            int responseToreturn = 0;
            int statusCode = -1;

            Logger.debug("*******Inside rechargeRequestForPaypal*******");
            HttpResponse response = null;
            String[] parsedResponse = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(rechargeUrl);

                List<BasicNameValuePair> postParameters = new ArrayList<>(1);
                // This flow uses its own field names, and the caller's method string is sent as
                // paymentType.
                postParameters.add(new BasicNameValuePair("CustomerID", user));
                postParameters.add(new BasicNameValuePair("paymentType", paymentMethod));
                postParameters.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                postParameters.add(new BasicNameValuePair("Amount", amount));
                postParameters.add(new BasicNameValuePair("Currency", currency));
                httpPost.setEntity(new UrlEncodedFormEntity(postParameters, (String) null));

                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                Logger.error("Exeption during rechargeRequestForOnlinePayments - %s", e);
                return statusCode;
            }


            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                Logger.debug("responseEntity is null");
            } else {


                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Logger.debug("Response before parsing  %s", responseString.trim());

                    // A two-part reply counts as success only when its first part is exactly "0":
                    // "0<br/>Thanks" gives 0 and "5<br/>x" gives -1. "0<br/>" drops its empty
                    // trailing part, has length 1, falls to the comma parser, gives null, and ends
                    // as -1.
                    String[] str = responseString.trim().split("<br/>");
                    if (str.length == 2) {
                        if ((str[0]).equals("0")) {
                            statusCode = 0;
                        } else {
                            statusCode = -1;
                        }
                    } else {
                        parsedResponse = parseServerResponse(responseString.trim());
                        if (parsedResponse != null) {
                            statusCode = Integer.parseInt(parsedResponse[0]);
                        }
                    }

                } catch (ParseException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

            responseToreturn = statusCode;
            return responseToreturn;
        }

        /**
         * Posts a recharge with paymentType 3, the pin number and pin password, plus the nonce and
         * the md5 passed in as password. The status is the first comma-parsed value, or -1. With
         * no renewal here, a 110 reply reaches onPostExecute, which shows nothing.
         */
        private int rechargeByPin(String pinNo, String pinPassword, String password, String nonce) {

            int responseToreturn = -1;
            int statusCode = -1;


            Logger.debug("*******Inside rechargeRequestByPinHttpPost*******");
            HttpResponse response = null;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(rechargeUrl);

                List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>(1);
                postParameters.add(new BasicNameValuePair("user", user));
                postParameters.add(new BasicNameValuePair("nonce", nonce));
                postParameters.add(new BasicNameValuePair("password", password));
                postParameters.add(new BasicNameValuePair("type", "recharge"));
                postParameters.add(new BasicNameValuePair("paymentType", String.valueOf(3)));
                postParameters.add(new BasicNameValuePair("pinNo", pinNo));
                postParameters.add(new BasicNameValuePair("pinPassword", pinPassword));

                httpPost.setEntity(new UrlEncodedFormEntity(postParameters, (String) null));

                response = httpClient.execute(httpPost);
            } catch (Exception e) {
                Logger.error("Exeption during httpExecute of rechargeRequestByPinHttpPost - %s", e);
            }

            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                Logger.debug("responseEntity is null");
            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    String[] parsedResponse = null;
                    Logger.debug("Response before parsing  %s", responseString.trim());
                    parsedResponse = parseServerResponse(responseString.trim());
                    if (parsedResponse != null) {
                        // Only the status is used; any further values in the reply are ignored, so
                        // successMessage is not set by this flow.
                        statusCode = Integer.parseInt(parsedResponse[0]);
                    }

                } catch (ParseException e) {

                    e.printStackTrace();
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

            responseToreturn = statusCode;

            return responseToreturn;
        }
    }

    /**
     * Holder for the nonce reply. getNonceNew relies on the defaults, statusCode -1 and a null
     * nonce, when the reply cannot be read.
     */
    private static final class RechargeResponse {
        public int statusCode = -1;
        public String nonce;

        RechargeResponse() {

        }
    }

}
