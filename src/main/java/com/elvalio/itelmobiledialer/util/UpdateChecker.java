/*
 * Static helpers for the dialer: normalizing dialed strings to digit-only international numbers,
 * deciding whether an update is offered and showing the update prompt, querying network state and
 * the local IPv4 address, random numbers and hex/byte conversion, and a persistent device ID. The
 * update check and the update dialog both read their settings from SIPProvider.getConfig(). The
 * dialog and saveResourceChecksum write to the "MobileDialer" shared preferences. getUniqueId
 * keeps its result in a static field under the class lock, and getLocalIpAddress stores its result
 * in ipAddress.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.app.R;
import logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateChecker {
    /**
     * Used both as the name of the preferences file and as the key inside it that stores the
     * device ID.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * One shared generator feeds randomPositiveInt, randomInt and randomBytes, and through
     * randomInt also fillRandomBytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Cache for getUniqueId, read and written only while holding the UpdateChecker class lock, so
     * once it is set the preferences are not read again in this process.
     */
    private static String uniqueId = null;
    public static String countryCode;

    public UpdateChecker() {
    }

    /**
     * Normalizes a dialed string to digits in international form without a leading plus, using
     * defaultCountryCode to complete local numbers; service codes such as *123# and anything
     * containing a letter come back untouched.
     */
    public static String formatPhoneNumber(int defaultCountryCode, String str) {
        String formatted = str;

        if (formatted.startsWith("*") && formatted.endsWith("#")) return formatted;

        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        Matcher matcher = pattern.matcher(formatted);
        if ( matcher.find()){ return formatted;}


        else {
            // Every non-digit, including spaces, dashes and a leading plus, is removed here, so
            // the branches below see digits only.
            formatted = formatted.replaceAll("\\D", "");
            if (formatted.startsWith("+")) {
                formatted = formatted.substring(1);
            }

            // Example with defaultCountryCode 44: "0044 20 7946 0000" becomes "442079460000" here,
            // and "020 7946 0000" (11 digits with a leading 0) becomes 44 + "2079460000" in the
            // next branch.
            if (formatted.startsWith("00")) {
                formatted = formatted.substring(2);
            } else if (formatted.startsWith("0") && formatted.length() >= 7) {
                formatted = defaultCountryCode + formatted.substring(1);
            } else if (!formatted.startsWith(defaultCountryCode + "") || formatted.length() < 7) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String defaultRegion = phoneUtil.getRegionCodeForCountryCode(defaultCountryCode);

                // the original input is parsed and returned unchanged when it is not valid
                try {
                    Phonenumber.PhoneNumber number = phoneUtil.parse(str, defaultRegion);
                    if ( phoneUtil.isValidNumber(number ) )
                    {
                        // The INTERNATIONAL format starts with a plus and contains spaces, so
                        // stripping non-digits leaves only the country code and the national
                        // number.
                        str = phoneUtil.format( number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        str = str.replaceAll("\\D", "");

                    }
                } catch (Exception e) {

                    Logger.error("Exception was thrown -- processing Number: "+str+" and CountryCode: "+defaultCountryCode+" \nReason: "+e.toString());
                }
                formatted = str;
            }

        }
        return formatted;
    }

    /**
     * Turns a dialed number into international digits without a plus or 00, replacing a single
     * leading trunk 0 with the country code parsed from str2; other numbers only lose their
     * prefix.
     */
    public static String toInternationalNumber(String str, String str2)
    {
        String number=str;
        Logger.debug("Number to call:  %s",str);
        if (str.startsWith("+"))
        {
            Logger.debug("Number to call starts with: +");
            number=number.substring(1);
        }

        // Runs on the plus-stripped value, so "+0044..." loses both prefixes.
        if (number.startsWith("00"))
        {
            Logger.debug("Number to call starts with: 00");
            number=number.substring(2);
        }

        else if (number.startsWith("0"))
        {
            String sign="";
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try
            {
                // Parsing with an empty region only succeeds when the number carries its own plus
                // and country code, so the plus is added first.
                if( !str2.startsWith("+")){
                    str2 = "+"+str2;
                }
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(str2, "");
                sign=sign+numberProto.getCountryCode();
            }
            catch (NumberParseException e)
            {

                // After a parse failure sign stays empty, so the result is just the number with
                // its leading 0 dropped.
                Logger.error("NumberParseException was thrown:  %s", e.toString());
            }
            Logger.debug("Number to call starts with: 0 appending country code:  %s",sign);
            number=number.substring(1);
            // Example: str "01712345678" with a str2 that parses to country code 880 gives
            // "8801712345678".
            number=sign+number;
        }


        return number;
    }

    /**
     * Formats only the first length bytes as two lowercase hex digits each, e.g. {0x0A,
     * (byte)0xFF} with length 2 gives "0aff"; length must not exceed data.length.
     */
    public static String bytesToHex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<length; i++) {
            sb.append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }

    /**
     * Holds the last address found by getLocalIpAddress, which resets it to loopback before each
     * scan.
     */
    public static String ipAddress="127.0.0.1";

    /**
     * Shows the update prompt built from the dialogue_update_dialer layout. In mandatory mode the
     * dialog cannot be cancelled, has no decline or don't-ask-again control, and stays open after
     * the update button opens autoUpdateUrl; authType 1 also hides the don't-ask-again box.
     */
    public static void showUpdateDialog(final Activity activity, int authType) {

        AlertDialog.Builder dialogueBuilder = new AlertDialog.Builder(activity);
        LayoutInflater li = activity.getLayoutInflater();
        View updateDialogueView = li.inflate(R.layout.dialogue_update_dialer, null);
        dialogueBuilder.setView(updateDialogueView);

        TextView title =  (TextView) updateDialogueView.findViewById(R.id.title );
        TextView message =  (TextView) updateDialogueView.findViewById(R.id.message );
        Button update =  (Button) updateDialogueView.findViewById(R.id.update_button );
        Button dontUpdate =   (Button) updateDialogueView.findViewById(R.id.dont_update_button );
        final CheckBox dontAskAgain =  (CheckBox) updateDialogueView.findViewById(R.id.dont_ask_again_button );

        if(authType == 1 || SIPProvider.getConfig().mandatoryAutoUpdate)
        {
            dontAskAgain.setVisibility(View.GONE);
        }

        // The dialog is created before the listeners are attached because they capture it in order
        // to dismiss it.
        final AlertDialog dialog = dialogueBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        // With a transparent window background, only the inflated layout's own background is
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable( android.graphics.Color.TRANSPARENT));

        if(!SIPProvider.getConfig().mandatoryUpdateReason.isEmpty()){
            message.setText(SIPProvider.getConfig().mandatoryUpdateReason.toString());
        }

        if(SIPProvider.getConfig().mandatoryAutoUpdate){
            title.setText( R.string.mandatory_update_available);
        }

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the update URL in whichever app handles ACTION_VIEW for it, then logs
                // whether the update was mandatory.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SIPProvider.getConfig().autoUpdateUrl.toString()));
                activity.startActivity(intent);

                EventLogger.getInstance(activity)
                        .logEvent(new StringPair("mandatory_update", SIPProvider.getConfig().mandatoryAutoUpdate + ""));

                // A mandatory dialog stays up, so a user who returns without updating still faces
                // it.
                if(!SIPProvider.getConfig().mandatoryAutoUpdate){
                    dialog.dismiss();
                }

            }
        });

        if(SIPProvider.getConfig().mandatoryAutoUpdate){
            dontUpdate.setVisibility(View.GONE);
            dontAskAgain.setVisibility(View.GONE);
            dialog.setCancelable(false);
        }

        dontUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box stores false for check_update_automatically and unchecking it
                // stores true again; commit writes synchronously before returning.
                SharedPreferences.Editor editor = activity.getSharedPreferences( "MobileDialer", Context.MODE_PRIVATE).edit();
                editor.putBoolean("check_update_automatically", !isChecked);
                editor.commit();
            }
        });

        dialog.show();
    }

    /**
     * Returns a per-installation identifier: the SHA-1 hex of a random UUID, created on first use
     * and kept in private preferences so it survives restarts.
     */
    public static String getUniqueId(Context context) {
        synchronized (UpdateChecker.class) {

            if (uniqueId == null) {
                final SharedPreferences prefs = context.getSharedPreferences(
                        PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                // Only the context of the first call is used; later calls return the cached value.
                uniqueId = prefs.getString(PREF_UNIQUE_ID, null);

                if (TextUtils.isEmpty(uniqueId)) {
                    uniqueId = UUID.randomUUID().toString();
                    uniqueId = Sha1Util.sha1Hex(uniqueId);

                    // apply writes to disk asynchronously, but the in-memory cache already holds
                    // the value, so callers in this process see it at once.
                    prefs.edit().putString(PREF_UNIQUE_ID, uniqueId).apply();

                }
            }

            return uniqueId;
        }
    }



    public static long ipToLong(String ipAddress) {

        long result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");

        for (int i = 0; i < ipAddressInArray.length; i++) {

            //left shifting by 8 and bitwise OR of the next octet
            result = result << 8 | Integer.parseInt(ipAddressInArray[i]) & 0xFF;

        }

        return result;
    }

    public static String intToIp(int i) {

        final StringBuilder sb = new StringBuilder(15);

        sb.append((i >> 24) & 0xFF);

        sb.append('.');

        sb.append((i >> 16) & 0xFF);

        sb.append('.');

        sb.append((i >> 8) & 0xFF);

        sb.append('.');

        sb.append(i & 0xFF);

        return sb.toString();
    }

    public static String getLocalIpAddress(){
        ipAddress="127.0.0.1";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    Logger.debug("ip1--: %s",inetAddress);
                    Logger.debug("ip2--: %s",inetAddress.getHostAddress());

                    if (!inetAddress.isLoopbackAddress()&& inetAddress instanceof Inet4Address )
                    {
                        ipAddress=inetAddress.getHostAddress();

                        Logger.debug("ip---:: %s",inetAddress.getHostAddress());
                        return ipAddress;

                    }

                }
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
        return "127.0.0.1";
    }

    /**
     * The range is 0 to Integer.MAX_VALUE - 1, so 0 can be returned.
     */
    public static int randomPositiveInt() {
        return RANDOM.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Scales a double in [0, 1) by bound and truncates it, giving 0 to bound - 1 for a positive
     * bound, e.g. 0 to 255 for 256.
     */
    public static int randomInt(int bound) {
       return (int) (RANDOM.nextDouble()* bound);
    }

    public static byte[] randomBytes(int count) {
        byte[] result = new byte[count];
        RANDOM.nextBytes(result);

        return result;
    }

    /**
     * Writes count random bytes starting at offset and returns the index just past them, e.g.
     * offset 4 and count 8 fill indexes 4 to 11 and return 12, so calls can be chained to append.
     */
    public static int fillRandomBytes(byte[] arr, int offset, int count)
    {
        for (int i = 0; i < count; i++) {
            arr[i + offset] = (byte) randomInt(256);
        }
        return offset + count;
    }

    public static long saveResourceChecksum(DialerService service)
    {
        long sum = 0;
        //all values 0xFF
        sum = ~sum;

        // hashCode is an int, so widening sign-extends it and the all-ones mask leaves it
        // unchanged.
        long crc = service.getPackageName().hashCode() & sum;
        // Reassembles the low four bytes into a long without sign extension, which gives the hash
        // as an unsigned 32-bit value: a hash of -1 becomes 4294967295, and a non-negative hash
        // stays the same.
        crc = (((long)((byte)((crc >> 24) & 0xFF) & 0xFF) << 8 | (byte)((crc >> 16) & 0xFF) & 0xFF) << 8
                | (byte)((crc >> 8) & 0xFF) & 0xFF) << 8
                | (byte)(crc & 0xFF) & 0xFF;
        SharedPreferences.Editor editor = service.getSharedPreferences( "MobileDialer", Context.MODE_PRIVATE).edit();
        editor.putLong("resource_checksum", crc);
        editor.commit();
        return crc;
    }



    /**
     * Keeps reading until length bytes are in buffer or the stream ends, and returns how many
     * arrived; a short count means the stream ended, e.g. asking for 100 bytes from a stream
     * holding 60 returns 60.
     */
    public static int readFully( InputStream in, byte[] buffer, int length ) throws IOException
    {
        int bytesReceived = 0;
        while ( bytesReceived < length )
        {
            int read = in.read(buffer, bytesReceived, length - bytesReceived);
            if ( read < 0 )
            {
                break;
            }
            bytesReceived += read;
            Logger.debug("crl:  %s",bytesReceived);
        }
        return bytesReceived;
    }
    /**
     * Does a single read from the app-private file into buffer and returns the byte count; -1
     * comes back both for an empty file and for any exception, such as a missing file.
     */
    public static int readInternalFile(DialerService service, String filename,byte[] buffer )
    {
        try
        {
            FileInputStream fis = service.openFileInput(filename);
            int n = fis.read(buffer);
            fis.close();
            return n;

        }
        catch(Exception e)
        {

        }
        return -1;
    }
    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network is found connected; the
     * third check covers network types the first two do not query.
     */
    public static boolean isNetworkAvailable(Context context) {


            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
            networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }

        return false;
    }

    /**
     * True only if the mobile network entry exists and is connected; Wi-Fi state is not
     * considered.
     */
    public static boolean isMobileNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null) {
            if (ni.isConnected())
                return true;
        }
        return false;
    }

    /**
     * Any exception from the connectivity lookup is logged and treated as not connected.
     */
    public static boolean isEthernetConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = null;

            // Only on API 21 and above is the Ethernet type queried. On older versions this always
            // returns false.
            if (Build.VERSION.SDK_INT >= 21) {
                 ni = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            }
            if (ni != null)
            {
                if (ni.isConnected())
                    return true;
            }
        }catch (Exception e){
            Logger.logException(e);
        }

        return false;
    }


    /**
     * Parses pairs of hex digits into bytes, e.g. "0aff" gives {0x0A, (byte)0xFF}; with an
     * odd-length string the last charAt(i + 1) throws StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The status bar colour only takes effect once the translucent flag is cleared and the
     * system-bar-backgrounds flag is set, so both steps come before setStatusBarColor; versions
     * before Lollipop are left unchanged.
     */
    public static void applyStatusBarStyle(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
            window.setStatusBarColor(ContextCompat.getColor(activity,R.color.color_primary_dark ));
        }
    }

    /**
     * Compares the first three dot-separated numbers of DialerConstants.serviceName with the
     * configured dialerVersion and returns true at the first part where the configured number is
     * larger, e.g. "3.2.5" against "3.4.0" gives true at the second part; equal versions, a larger
     * local part, or a missing or non-numeric part reached before any difference all give false.
     */
    public static boolean isUpdateAvailable() {

        try
        {
            // Without a configured version or an update URL there is nothing to offer, so the
            // method falls through to false.
            if(null != SIPProvider.getConfig().dialerVersion && SIPProvider.getConfig().dialerVersion.length != 0
                    && SIPProvider.getConfig().autoUpdateUrl!=null) {
                String splitBy =".";
                int a1,a2;

                String [] s1 = DialerConstants.serviceName.split("\\" + splitBy);
                String [] s2 = SIPProvider.getConfig().dialerVersion.toString().split("\\" + splitBy);

                for (int i = 0; i < 3; i++) {
                    try
                    {
                        a1 = Integer.parseInt(s1[i]);
                        a2 = Integer.parseInt(s2[i]);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        return false;
                    }

                    if (a1 == a2)
                        continue;
                    else if (a1 <= a2)
                        return true;
                    else
                        return false;
                }
            }
        }
        catch (Exception e){
            Logger.logThrowable(e);
        }

        return false;
    }


    /**
     * Builds a quoted, comma-separated list in which each entry is the contact name found for the
     * digits of the number, or the raw number when no name is found; an empty array gives an empty
     * string.
     */
    public static final String buildQuotedNumberList(DialerService service, String[] setIds) {
        StringBuilder builder = new StringBuilder();

        String num;

        // Every entry but the last gets a trailing separator; the last is handled below so the
        // list does not end in ", ".
        for (int i = 0; i < setIds.length - 1; i++) {
            num= setIds[i].replaceAll("\\D", "");
            num = ContactLookup.getContactName(service, num);
            if(num == null){
                num = setIds[i];
            }
            Logger.info(setIds[i] + " : " + num);
            builder.append("'");
            builder.append(num);
            builder.append("'");
            builder.append(", ");
        }

        if (setIds.length > 0) {
            num= setIds[setIds.length - 1].replaceAll("\\D", "");
            num = ContactLookup.getContactName(service, num);
            if(num == null){
                num = setIds[setIds.length - 1];
            }
            Logger.info(setIds[setIds.length - 1] + " : " + num);
            builder.append("'");
            builder.append(num);
            builder.append("'");
        }
        return builder.toString();
    }


    /**
     * Joins the entries with semicolons and no trailing semicolon, e.g. {"a", "b", "c"} gives
     * "a;b;c"; an empty array gives an empty string.
     */
    public static final String joinWithSemicolon(String[] setIds) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < setIds.length - 1; i++) {
            builder.append(setIds[i]);
            builder.append(";");
        }

        if (setIds.length > 0) {
            builder.append(setIds[setIds.length - 1]);
        }
        return builder.toString();
    }

}
