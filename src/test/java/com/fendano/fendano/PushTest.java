/*
 * Tests the push path. The GCM listener service shows or schedules notifications and confirms each
 * push to the server, RegistrationIntentService registers the device token, and
 * NotificationPublisher posts a scheduled notification when its alarm fires. push builds the
 * intent GCM would deliver, with a default title, message and url that key-value pairs can
 * override. It then starts the service, waits for the server to record one more confirmation, and
 * returns that confirmation.
 */
package com.fendano.fendano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class PushTest extends PhoneSetup {
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** Hands a push to the service as GCM does and returns the server's record of its confirmation. */
    private JSONObject push(String... keysAndValues) throws Exception {
        // Later putExtra calls with the same key replace these defaults.
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "000000000000")
                .putExtra("title", "Hi").putExtra("message", "News").putExtra("url", "page/7");
        // Pairs are read two at a time, so the arguments must come as key then value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The count before the push is the index where the new confirmation will land.
        int confirmed = server.confirmations.size();
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        await(() -> server.confirmations.size() > confirmed);
        return server.confirmations.get(confirmed);
    }

    @Test
    public void registrationStoresTokenAndRegistersDevice() throws Exception {
        String userId = server.addAccount("ann@example.com", "s3cret", null);
        prefs.edit().putString("user_id", userId).commit();
        // handleIntent runs the service's work on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).handleIntent();
        await(() -> server.devices.size() == 1);
        JSONObject device = server.devices.get(0);
        assertEquals(app.getString(R.string.platform), device.getString("platform"));
        assertEquals(userId, device.getString("user_id"));
        assertEquals(prefs.getString("gcm_token", null), device.getString("device_token"));
        // The confirmation of a later push carries, as device_token, the device_id sent at
        // registration.
        assertEquals(device.getString("device_id"), push("push_new_id", "3").getString("device_token"));
    }

    @Test
    public void immediatePushIsShownAndConfirmed() throws Exception {
        JSONObject confirmation = push("push_new_id", "7");
        // An immediate push uses push_new_id as the notification id, so the notification is found
        // under 7.
        assertEquals("7", confirmation.getString("push_message_id"));
        assertEquals("instant", confirmation.getString("action"));
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("Hi", shadowOf(shown).getContentTitle().toString());
        assertEquals("News", shadowOf(shown).getContentText().toString());
        // Tapping the notification opens MainActivity with the push's url in sUrl.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("page/7", tap.getStringExtra("sUrl"));

        // A second push under id 12 gets its own pending intent, and notification 7 still carries
        // page/7, so extras of different ids do not overwrite each other.
        push("push_new_id", "12", "url", "page/8");
        assertEquals("page/8", shadowOf(shadowOf(notifications()).getNotification(12).contentIntent).getSavedIntent().getStringExtra("sUrl"));
        assertEquals("page/7", shadowOf(shadowOf(notifications()).getNotification(7).contentIntent).getSavedIntent().getStringExtra("sUrl"));
    }

    @Test
    public void scheduledPushesSetRescheduleAndClearAlarms() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Sets a fixed default zone for the scheduled cases and restores the previous zone in
        // finally, so other tests see it unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            scheduledPushes();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void scheduledPushes() throws Exception {
        // schedule_new_date is in seconds: 2000000000 becomes an alarm at 2000000000000 ms.
        assertEquals("scheduled", push("push_new_id", "8", "schedule_new_date", "2000000000").getString("action"));
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(2000000000000L, alarm.triggerAtTime);
        // The alarm's intent carries the push id as NotificationPublisher's id extra.
        assertEquals(8, shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationPublisher.NOTIFICATION_ID, 0));

        // push_old_id 8 cancels the earlier alarm and sets a new one for 2000000600 s, so one
        // alarm remains and it fires at 2000000600000 ms.
        JSONObject confirmation = push("push_new_id", "9", "push_old_id", "8", "schedule_new_date", "2000000600");
        assertEquals("9", confirmation.getString("push_message_id"));
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(2000000600000L, shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);

        // A date of 0 with push_old_id only cancels. The confirmation names the old id 8 with
        // action cleared, and no alarm is left.
        confirmation = push("push_new_id", "10", "push_old_id", "8", "schedule_new_date", "0");
        assertEquals("8", confirmation.getString("push_message_id"));
        assertEquals("cleared", confirmation.getString("action"));
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void firedAlarmPostsItsNotification() throws Exception {
        push("push_new_id", "11", "schedule_new_date", "2000000000");
        // Sending the alarm's PendingIntent delivers its broadcast, and idling the main looper
        // lets NotificationPublisher post notification 11.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hi", shadowOf(shadowOf(notifications()).getNotification(11)).getContentTitle().toString());
    }
}
