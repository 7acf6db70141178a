/*
 * Builds and posts the app's status-bar notifications: a foreground "running" notification for a
 * Service, incoming and ongoing call notifications with action buttons, and missed-call and
 * message notifications. Each public show method looks up the caller's contact name and photo,
 * falls back to a bundled person image, makes the image circular, stores title, text and icon in
 * the shared fields through updateNotificationContent, then hands those fields to a private
 * builder and posts the result under a fixed id. Each kind keeps its own id (40006 incoming, 40007
 * ongoing, 10003 missed call, 10002 message), and the cancel methods reuse those ids. Every
 * builder posts to the one channel the constructor registers on Android O and later.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import logging.Logger;

/**
 * A single instance serves the process; the content fields below are overwritten by every show
 * call, so a builder reading them sees only the most recent caller's data.
 */
public final class CallNotificationHelper {

    /**
     * Created by the first getInstance call with that call's context; later contexts passed in are
     * not used.
     */
    private static CallNotificationHelper instance = null;
    private Context context;
    /**
     * contentText, smallIconRes, title and largeIcon form a scratch area filled just before a
     * builder reads it, by updateNotificationContent or by startForegroundNotification.
     */
    private Spannable contentText;
    private NotificationManager notificationManager;
    private int smallIconRes;
    private String title;
    private Bitmap largeIcon = null;
    private String channelId;
    /**
     * Decoded once here and reused whenever a contact has no photo.
     */
    private Bitmap defaultIcon;

    private CallNotificationHelper(Context context) {
        this.context = context;
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The package name serves as channel id; creating a channel whose id already exists does
        // not add a second channel.
        String CHANNEL_ID = this.context.getPackageName();
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to NotificationCompat.Builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created with IMPORTANCE_DEFAULT, so on O and later every notification
            // posted by this helper uses that importance.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // getSystemService can return null, in which case no channel is registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        channelId = CHANNEL_ID;
    }

    /**
     * The small icon is always the favicon; the text is run through EmoticonParser so emoticons
     * appear as spans in the notification.
     */
    private void updateNotificationContent(String title, String text, Bitmap icon) {
        this.smallIconRes = R.drawable.favicon;
        this.title = title;
        this.largeIcon = icon;
        this.contentText = EmoticonParser.addEmoticonSpans(context, text);
    }

    /**
     * Returns the cached instance, building it on the first call.
     */
    public static CallNotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CallNotificationHelper(context);
        }
        return instance;
    }

    /**
     * Promotes the given service to the foreground with a notification titled with the app name
     * and the text "Application Running", with no large icon; tapping it opens RootActivity.
     */
    public void startForegroundNotification(Service callingService) {

        String title = context.getString(R.string.app_name);
        this.smallIconRes = R.drawable.favicon;
        this.title = title;
        this.largeIcon = null;
        this.contentText = EmoticonParser.addEmoticonSpans(context, "Application Running");


        Intent intent = new Intent(context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent resultPendingIntent;

        // From Android 12 (API 31) every PendingIntent must state its mutability, otherwise
        // creation throws; the older branch passes FLAG_UPDATE_CURRENT alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification = buildForegroundNotification(resultPendingIntent, smallIconRes, title, contentText);

        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs
        // in the foreground.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Id 10001 is unused by the other notifications here, so they never replace this one.
        callingService.startForeground(10001, notification);

    }

    /**
     * state 0 builds a message notification and any other value a missed-call one; both read their
     * content from the shared fields set just before. Example: state 1 puts the "missed" extra and
     * uses request code 10002 + 1 = 10003.
     */
    private Notification buildMissedCallNotification(int state) {
        Intent intent = new Intent(context, RootActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing RootActivity is brought to the top and gets
        // the intent through onNewIntent instead of a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (state == 0) {
            intent.putExtra("hi", "im");
        } else {
            intent.putExtra("missed", "missed");
        }

        // Messages use request code 10002 and missed calls 10003 (their notification ids), so
        // FLAG_UPDATE_CURRENT replaces only the extras of the same kind's earlier PendingIntent.
        PendingIntent resultPendingIntent;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            resultPendingIntent = PendingIntent.getActivity(context, 10002 + state, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivity(context, 10002 + state, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        Notification notification;
        // The two branches differ only in whether a large icon is set.
        if (largeIcon == null) {
            notificationBuilder.setSmallIcon(smallIconRes);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(contentText);
            // The ticker joins the title and the text as plain strings, so the emoticon spans are
            // dropped there.
            notificationBuilder.setTicker(title + " : " + contentText);
            notificationBuilder.setColor(context.getResources().getColor(R.color.appGreen));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setContentIntent(resultPendingIntent);
            notification = notificationBuilder.build();

        } else {
            notificationBuilder.setLargeIcon(largeIcon);
            notificationBuilder.setSmallIcon(smallIconRes);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(contentText);
            notificationBuilder.setTicker(title + " : " + contentText);
            notificationBuilder.setColor(context.getResources().getColor(R.color.appGreen));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setContentIntent(resultPendingIntent);
            notification = notificationBuilder.build();
        }

        // Sound and vibration use the system defaults; FLAG_AUTO_CANCEL removes the notification
        // once it is tapped.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        return notification;
    }

    /**
     * Uses only its parameters, not the shared fields, and adds no actions or flags; the caller
     * adds FLAG_ONGOING_EVENT afterwards.
     */
    private Notification buildForegroundNotification(PendingIntent intent, int smallIconRes, String title, CharSequence contentText) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setContentIntent(intent);
        mBuilder.setSmallIcon(smallIconRes);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentText);
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return mBuilder.build();
    }


    /**
     * Both buttons open CallFrameGUIActivity and differ only in the "app.intent.incoming_call"
     * extra ("dismiss" or "accept"); PendingIntent matching ignores extras, so the separate
     * request codes 1005 and 1004 keep the two from merging into one with FLAG_UPDATE_CURRENT
     * overwriting the extra.
     */
    private Notification buildIncomingCallNotification(Bitmap largeIcon, int smallIconRes, String title, Spannable contentText) {
        Intent reject = new Intent(context, CallFrameGUIActivity.class);
        Intent accept = new Intent(context, CallFrameGUIActivity.class);

        PendingIntent cancelPendingIntent;
        reject.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        reject.putExtra("app.intent.incoming_call", "dismiss");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            cancelPendingIntent = PendingIntent.getActivity(context, 1005, reject, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            cancelPendingIntent = PendingIntent.getActivity(context, 1005, reject, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        PendingIntent acceptPendingIntent;
        accept.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        accept.putExtra("app.intent.incoming_call", "accept");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            acceptPendingIntent = PendingIntent.getActivity(context, 1004, accept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            acceptPendingIntent = PendingIntent.getActivity(context, 1004, accept, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        if (largeIcon != null)
            mBuilder.setLargeIcon(largeIcon);
        mBuilder.setSmallIcon(smallIconRes);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentText);

        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_end_call, context.getString(R.string.button_cancel), cancelPendingIntent));
        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call, context.getString(R.string.accept_button), acceptPendingIntent));
        // Tapping the notification body sends the same accept intent as the accept button.
        mBuilder.setContentIntent(acceptPendingIntent);
        // An ongoing notification cannot be swiped away; it stays until
        // cancelIncomingCallNotification removes id 40006.
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));

        Logger.debug("buildIncomingCallNotification()");

        // VISIBILITY_PUBLIC lets the caller's name and text show on a secure lock screen.
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

        }


        // BigTextStyle lets the expanded view show the whole text instead of one truncated line.
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.bigText(contentText);
        mBuilder.setStyle(bigStyle);
        Notification notification = mBuilder.build();

        Logger.debug("buildIncomingCallNotification()");

        return notification;

    }

    /**
     * Shows a call in progress: tapping the body sends the "app.intent.running_call" extra
     * "accept" (request code 1006), and the single button sends "dismiss" (request code 1007).
     * These codes differ from the incoming-call codes, so both notifications can exist at once
     * without sharing PendingIntents.
     */
    private Notification buildOngoingCallNotification(Bitmap largeIcon, int smallIconRes, String title, CharSequence contentText) {
        Intent accept = new Intent(context, CallFrameGUIActivity.class);
        Intent cancel = new Intent(context, CallFrameGUIActivity.class);
        PendingIntent acceptPendingIntent;
        accept.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        accept.putExtra("app.intent.running_call", "accept");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            acceptPendingIntent = PendingIntent.getActivity(context, 1006, accept, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            acceptPendingIntent = PendingIntent.getActivity(context, 1006, accept, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PendingIntent dismissPendingIntent;
        cancel.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        cancel.putExtra("app.intent.running_call", "dismiss");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            dismissPendingIntent = PendingIntent.getActivity(context, 1007, cancel, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            dismissPendingIntent = PendingIntent.getActivity(context, 1007, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        if (largeIcon != null)
            mBuilder.setLargeIcon(largeIcon);

        mBuilder.setSmallIcon(smallIconRes);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentText);
        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_end_call, context.getString(R.string.button_cancel), dismissPendingIntent));
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(acceptPendingIntent);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));
        // A pattern of one zero-length delay with no vibrate segment after it, so nothing
        // vibrates.
        mBuilder.setVibrate(new long[]{0});
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.bigText(contentText);
        mBuilder.setStyle(bigStyle);

        Notification notification = mBuilder.build();
        // Lights follow the system default, unlike the missed-call notification, which sets
        // FLAG_SHOW_LIGHTS.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        return notification;
    }

    /**
     * Posts under id 40007, so a second call replaces the first notification rather than adding
     * one.
     */
    public void showRunningCall(String callerNumber) {
        String name = ContactLookup.getContactName(context, callerNumber);

        Bitmap pp = ContactLookup.getContactPhoto(context, callerNumber);

        if (pp == null) {
            pp = defaultIcon;
        }

        pp = ImageUtil.makeCircular(pp);

        // Without a contact name the number becomes the title, e.g. an unknown caller shows their
        // number above the ongoing-call text.
        updateNotificationContent(name != null ? name : callerNumber, context.getString(R.string.ongoing_call), pp);
        Notification notification = buildOngoingCallNotification(largeIcon, smallIconRes, title, contentText);

        notificationManager.notify(40007, notification);
        Logger.debug("CustomNotification showRunningCallNotification() end");
    }

    /**
     * Same lookup as showRunningCall, but it builds the accept/dismiss notification and posts it
     * under id 40006.
     */
    public void showIncomingCall(String callerNumber) {

        String name = ContactLookup.getContactName(context, callerNumber);

        Bitmap pp = ContactLookup.getContactPhoto(context, callerNumber);

        if (pp == null) {
            pp = defaultIcon;
        }

        pp = ImageUtil.makeCircular(pp);

        updateNotificationContent(name != null ? name : callerNumber, context.getString(R.string.incoming_call), pp);

        Notification notification = buildIncomingCallNotification(largeIcon, smallIconRes, title, contentText);

        notificationManager.notify(40006, notification);
    }

    public void cancelRunningCallNotification() {
        notificationManager.cancel(40007);
    }

    /**
     * Here the fixed missed-call string is the title and the caller's name or number is the text,
     * the reverse of the call notifications.
     */
    public void showMissedCallNotification(String callerNumber) {

        String name = ContactLookup.getContactName(context, callerNumber);

        Bitmap pp = ContactLookup.getContactPhoto(context, callerNumber);

        if (pp == null) {
            pp = defaultIcon;
        }

        pp = ImageUtil.makeCircular(pp);

        // Covers makeCircular returning null; the bundled image is then shown without rounding.
        if (pp == null) {
            pp = defaultIcon;
        }

        updateNotificationContent(context.getString(R.string.missed_call), name != null ? name : callerNumber, pp);

        notificationManager.notify(10003, buildMissedCallNotification(1));
    }

    /**
     * callerName is passed to ContactLookup as the lookup key, just as a phone number is in the
     * call methods.
     */
    public void showMessageNotification(String callerName, String message) {

        String name = ContactLookup.getContactName(context, callerName);

        Bitmap pp = ContactLookup.getContactPhoto(context, callerName);

        if (pp == null) {
            pp = defaultIcon;
        }

        pp = ImageUtil.makeCircular(pp);

        if (pp == null) {
            pp = defaultIcon;
        }

        // toString drops the spans from the first EmoticonParser pass; updateNotificationContent
        // parses the text again and rebuilds them.
        updateNotificationContent(name != null ? name : callerName, EmoticonParser.addEmoticonSpans(context, message).toString(), pp);

        // State 0 gives request code 10002, matching this notification id, so a new message
        // replaces the previous message notification and its intent extras.
        notificationManager.notify(10002, buildMissedCallNotification(0));
    }

    public void cancelIncomingCallNotification() {
        notificationManager.cancel(40006);
    }

    public void cancelMissedCallNotification() {
        notificationManager.cancel(10003);
    }
}
