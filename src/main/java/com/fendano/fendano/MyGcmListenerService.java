/*
 * Turns incoming cloud push messages into notifications that are shown at once, scheduled, or
 * cancelled. onMessageReceived picks a branch from the bundle's keys. Without "schedule_new_date"
 * the notification is shown now. A zero date with "push_old_id" cancels an alarm, and any other
 * date sets one. Scheduling and cancelling both go through getPendingIntent, whose request code is
 * the push id, so the same id always reaches the same alarm. Each branch then reports the push id
 * and an action word to the server through confirmPushReceived.
 */
package com.fendano.fendano;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

public class MyGcmListenerService extends GcmListenerService {
    private String TAG = "MYGCMLISTENERSERVICE";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        int iPushId;
        String sPushId;
        // Whether "schedule_new_date" is present, not its value, decides between immediate and
        // scheduled handling.
        Boolean bContainsKey = bundle.containsKey("schedule_new_date");
        if (bContainsKey) {
            String sNewScheduleDate = bundle.getString("schedule_new_date");
            // Long.parseLong throws NumberFormatException on a missing or non-numeric date, and
            // nothing here catches it, so no confirmation is sent in that case.
            Long iNewScheduleDate = Long.parseLong(sNewScheduleDate);
            // bContainsKey is reused: from here on it means "push_old_id" is present.
            bContainsKey = bundle.containsKey("push_old_id");
            Log.w(TAG,"iNewScheduleDate "+Long.toString(iNewScheduleDate));
            // Only a zero date together with an old id clears; a zero date without "push_old_id"
            // falls to the scheduling branch and sets an alarm at time zero.
            if (iNewScheduleDate == 0 && bContainsKey) {
                //Clears a previously scheduled push.
                Log.w(TAG, "SCHEDULED NOTIFICATION CLEAR");
                sPushId = bundle.getString("push_old_id");
                iPushId = Integer.parseInt(sPushId);
                // The notification only fills the PendingIntent; cancel matches on the intent's
                // target and request code (the push id), not on extras, so its content need not
                // equal the scheduled one.
                Notification oNotification = getNotification(bundle);
                PendingIntent pendingIntent =  getPendingIntent(oNotification,iPushId);
                cancelNotificationAlarm(pendingIntent);
                confirmPushReceived(sPushId, "cleared");
            } else {
                //Schedules a push.
                Log.w(TAG,"SCHEDULED NOTIFICATION");
                sPushId = bundle.getString("push_new_id");
                iPushId = Integer.parseInt(sPushId);
                // The confirmation uses the new id and says "scheduled" even when an old push is
                // being moved.
                confirmPushReceived(sPushId, "scheduled");
                if (bContainsKey) {
                    //Updates previously scheduled push with a new date.
                    String sPushId_old = bundle.getString("push_old_id");
                    // With the old id as request code, getPendingIntent returns the same broadcast
                    // PendingIntent, so AlarmManager.set replaces the earlier alarm rather than
                    // adding a second.
                    iPushId = Integer.parseInt(sPushId_old);
                }
                // The payload carries Unix seconds while AlarmManager expects milliseconds, e.g.
                // 60 becomes 60000.
                iNewScheduleDate = iNewScheduleDate * 1000; //Convert to milliseconds.
                Notification oNotification = getNotification(bundle);
                scheduleNotification(oNotification,iNewScheduleDate,iPushId);
            }
        } else {
            //An immediate notification will be sent.
            Log.w(TAG,"IMMEDIATE NOTIFICATION");
            sendNotification(bundle);
            sPushId = bundle.getString("push_new_id");
            confirmPushReceived(sPushId, "instant");
        }
        Log.w(TAG,bundle.toString());
    }

    /**
     * Tells the server a push was handled by posting the push id, a device identifier, the current
     * time and the action ("cleared", "scheduled" or "instant"). The post is asynchronous and its
     * callback only logs, so the caller gets no result and a failed report is not retried.
     */
    private void confirmPushReceived(String sPushId, String sAction) {
        try {

            PostHttp objPost = new PostHttp();
            String sUrl = getString(R.string.serverDomain);
            String sPushReceiveConfirmationUrl = getString(R.string.pushReceiveConfirmationUrl);
            sUrl += sPushReceiveConfirmationUrl;
            Log.w(TAG,"JSON REQUEST URL: " + sUrl);

            final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null return into the text "null", so missing telephony
            // values still yield an identifier instead of throwing.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            // The Android ID hash fills the high 64 bits and the device and SIM hashes the low 64,
            // so a device reports the same string on every call; RegistrationIntentService builds
            // it the same way.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
            String sDeviceId = deviceUuid.toString();

            String sGroupId = getString(R.string.group_id);

            // Integer division drops the milliseconds, e.g. 1234567 ms becomes 1234 s.
            long lUnixTime = System.currentTimeMillis() / 1000L;
            String sUnixTimeStamp = Long.toString(lUnixTime);

            String jsonRequestString = "{\"push_message_id\": \"" + sPushId + "\", " +
                    "\"device_token\": \"" + sDeviceId + "\", " +
                    "\"date\": \"" + sUnixTimeStamp + "\", " +
                    "\"action\": \"" + sAction + "\", " +
                    "\"group_id\": \"" + sGroupId + "\"}";
            Log.w(TAG,"JSON REQUEST STRING: " + jsonRequestString);

            objPost.post(sUrl, jsonRequestString, new Callback() {

                @Override public void onFailure(Request request, IOException e) {
                    Log.e(TAG, "OKHTTP error: " + e);
                }
                @Override public void onResponse(Response response) throws IOException {
                    String sResponse = response.body().string();
                    Log.w(TAG, "RESPONSE: " + sResponse);
                }
            });
        } catch (IOException e) {
            // Failures are only logged, so a failed confirmation never interrupts the notification
            // handling in onMessageReceived.
            Log.w(TAG, "OKHTTP FAIL: " + e);
        }
    }

    private void sendNotification (Bundle bundle) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String sPushId = bundle.getString("push_new_id");
        // The push id doubles as the notification id, so a later push with the same id replaces
        // the shown notification.
        int iPushId = Integer.parseInt(sPushId);
        Notification oNotification = getNotification(bundle);
        notificationManager.notify(iPushId, oNotification);
    }

    /**
     * RTC_WAKEUP fires at that wall-clock instant even if the device is asleep, and the broadcast
     * hands the notification to NotificationPublisher.
     */
    private void scheduleNotification(Notification notification, long iUnixDate, int iPushId) {
        PendingIntent pendingIntent = getPendingIntent(notification,iPushId);
        Calendar oCalendar = new GregorianCalendar();
        TimeZone oTimeZone = oCalendar.getTimeZone();
        int iOffsetMilliSeconds = oTimeZone.getRawOffset();
        // The negated raw offset leaves out daylight saving, e.g. UTC+1 gives -3600000.
        iOffsetMilliSeconds  =  iOffsetMilliSeconds * -1;
        String sOffsetMilliSeconds = String.valueOf(iOffsetMilliSeconds);
        Log.w(TAG, "UNIX DATE: " + iUnixDate);
        // The Unix date is already an absolute instant, so the offset is only logged.
        long lScheduleDate = iUnixDate;
        Log.w(TAG, "GMT OFFSET MS: " + sOffsetMilliSeconds);
        Log.w(TAG, "UNIX SCHEDULE DATE: " + lScheduleDate);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, lScheduleDate, pendingIntent);
    }

    private Notification getNotification (Bundle bundle) {
        String sMessage = bundle.getString("message");
        String sTitle = bundle.getString("title");
        String sUrl = bundle.getString("url");
        Log.w(TAG,"NOTIFICATION URL: " + sUrl);
        // A tap opens MainActivity with the push's "url" extra, which is null when the payload has
        // none; CLEAR_TOP closes any activities stacked above a running MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("sUrl", sUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code of its own keeps each notification's link and one-shot tap apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(sTitle)
                .setContentText(sMessage)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        return notificationBuilder.build();
    }

    /**
     * FLAG_UPDATE_CURRENT puts the new notification extras into an existing matching
     * PendingIntent, so a rescheduled push fires with its new content.
     */
    private PendingIntent getPendingIntent(Notification notification,int iPushId) {
        Log.w(TAG,"getPendingIntent " + Integer.toString(iPushId));
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, iPushId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, iPushId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private void cancelNotificationAlarm(PendingIntent pendingIntent) {
        Log.w(TAG, "SCHEDULED NOTIFICATION CLEARED");
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // cancel removes any alarm whose PendingIntent matches and does nothing if none is set, so
        // clearing an id that already fired or was never scheduled has no effect.
        alarmManager.cancel(pendingIntent);
    }
}
