/*
 * Drives every reminder job the way a user would, with MainActivity's views under Robolectric and
 * the shadow alarm and notification managers. Each test starts from a freshly launched activity.
 * The helpers type a time and press Save, find a scheduled alarm by its intent action, and fire a
 * PendingIntent then drain the main looper so the manifest's receiver runs before the asserts.
 * Daily-alarm checks compare the trigger time against Reminder.nextAt(typed, false).
 */
package com.zalvarex.daftarelsalaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Each job of the reminder, run as a user would: through MainActivity, the alarms and the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    Application app;
    AlarmManager am;
    ShadowAlarmManager alarms;
    NotificationManager nm;
    MainActivity screen;
    // Keeps the typed time more than two minutes away, so the plain "running" message is picked.
    final boolean evening = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 21;
    final String typed = evening ? "9:05" : "21:05";
    /**
     * The label fmt12 should give for typed: the morning marker for 9:05 and the evening marker
     * for 21:05.
     */
    final String label = evening ? "9:05 ص" : "9:05 م";

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(am);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set before the activity launches, so any scheduling it triggers sees exact alarms as
        // allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // setupActivity runs onCreate through resume, so the views already hold Reminder.get and
        // doneToday.
        screen = Robolectric.setupActivity(MainActivity.class);
    }

    String save(String time) {
        ((EditText) screen.findViewById(R.id.time)).setText(time);
        screen.findViewById(R.id.save).performClick();
        return status();
    }

    String status() {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Returns the first scheduled alarm whose saved intent carries the action, or null; callers
     * chaining getTriggerAtMs then fail with a NullPointerException.
     */
    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    void fire(PendingIntent alarm) throws Exception {
        alarm.send();
        // send only queues the broadcast; idling the main looper runs the receiver so its
        // notification and rearmed alarm exist before the asserts.
        ShadowLooper.idleMainLooper();
    }

    String subText() {
        return shadowOf(nm).getNotification(Reminder.NOTIF_ID)
                .extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
    }

    @Test
    public void setsTheDailyTime() {
        assertEquals("التنبيه اليومي شغال الساعة " + label, save(typed));
        assertEquals(typed, Reminder.get(app));
        assertEquals(Reminder.nextAt(typed, false), alarm(Reminder.ACTION).getTriggerAtMs());
    }

    @Test
    public void rejectsABadTimeAndSavesNothing() {
        assertEquals("وقت التنبيه مش صح", save("25:00"));
        assertEquals("", Reminder.get(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void emptyTimeTurnsItOff() throws Exception {
        save(typed);
        // Leaves a test alarm pending beside the daily one, and notifyNow posts a notification, so
        // the empty save must clear both alarms and the notification.
        screen.findViewById(R.id.test).performClick();
        Reminder.notifyNow(app, false);
        assertEquals("التنبيه اليومي اتقفل", save(""));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(Reminder.NOTIF_ID));
    }

    @Test
    public void triesTheReminderAMinuteLaterBesideTheDailyAlarm() {
        save(typed);
        long now = System.currentTimeMillis();
        screen.findViewById(R.id.test).performClick();
        assertTrue(status().startsWith("هيبعتلك تنبيه تجريبي بعد دقيقة بالظبط"));
        long at = alarm(Reminder.ACTION_TEST).getTriggerAtMs();
        // The window is 60 to 65 seconds after the click, which leaves room for the time the click
        // itself takes.
        assertTrue(at >= now + 60_000L && at < now + 65_000L);
        assertEquals(Reminder.nextAt(typed, false), alarm(Reminder.ACTION).getTriggerAtMs());
    }

    @Test
    public void todayDoneSkipsTheNotificationButRearms() throws Exception {
        save(typed);
        screen.findViewById(R.id.done).performClick();
        ScheduledAlarm daily = alarm(Reminder.ACTION);
        // Cancelled before firing, so any ACTION alarm found afterwards can only have been set
        // when the receiver rearmed.
        am.cancel(daily.operation);
        fire(daily.operation);
        assertNull(shadowOf(nm).getNotification(Reminder.NOTIF_ID));
        // The done flag skipped the notification but not the rearm.
        assertEquals(Reminder.nextAt(typed, false), alarm(Reminder.ACTION).getTriggerAtMs());
    }

    @Test
    public void dailyAlarmNotifiesAndRearms() throws Exception {
        save(typed);
        ScheduledAlarm daily = alarm(Reminder.ACTION);
        am.cancel(daily.operation);
        fire(daily.operation);
        Notification n = shadowOf(nm).getNotification(Reminder.NOTIF_ID);
        assertEquals("متنساش تسجّل سلفة النهارده", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("تنبيه يومي · " + label, subText());
        assertEquals(Reminder.nextAt(typed, false), alarm(Reminder.ACTION).getTriggerAtMs());
    }

    @Test
    public void dailyAlarmWithNoTimeDoesNothing() throws Exception {
        // Fires the daily intent with no time ever saved.
        fire(Reminder.dailyIntent(app));
        assertNull(shadowOf(nm).getNotification(Reminder.NOTIF_ID));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void testAlarmNotifiesAndOpensTheApp() throws Exception {
        screen.findViewById(R.id.test).performClick();
        fire(alarm(Reminder.ACTION_TEST).operation);
        assertEquals("تجربة التنبيه", subText());
        // Sends the notification's content intent and reads the next started activity to confirm
        // the tap opens MainActivity.
        shadowOf(nm).getNotification(Reminder.NOTIF_ID).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
