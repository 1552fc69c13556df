/*
 * Keeps one daily reminder time in private preferences and drives a single alarm that wakes
 * ReminderReceiver, which shows a notification and rearms the alarm for the next day. set
 * validates and stores the time. An empty time makes it cancel everything; any other time goes to
 * schedule, which uses nextAt for the trigger and picks exact or inexact mode. A separate test
 * alarm, with its own action and request code, fires one minute later. A stored date plus flag
 * lets the daily notification be skipped for the rest of that day.
 */
package com.zalvarex.daftarelsalaf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * تذكير يومي بوقت اختياري.
 *
 * - الوقت فاضي = التنبيه مقفول. لو فيه وقت = بيشتغل.
 * - بيتجدول على التنبيه الجاي بس، وبعد ما يرن بيرجع يجدول نفسه لليوم الجاي.
 * - لو اليوم متعلّم عليه إنه خلص، الإشعار اليومي مش بيطلع.
 */
public class Reminder {

    static final String PREFS = "zl_reminder";
    static final String KEY_TIME = "time";        // "HH:mm" أو فاضي
    static final String ACTION = "com.zalvarex.daftarelsalaf.REMIND";
    static final String ACTION_TEST = "com.zalvarex.daftarelsalaf.REMIND_TEST";
    static final String CHANNEL = "zl-reminder";
    static final String KEY_DONE_DATE = "doneDate"; // تاريخ آخر يوم اتعلّم عليه
    static final String KEY_DONE_FLAG = "doneFlag"; // هل اليوم ده متعلّم عليه إنه خلص؟
    static final int NOTIF_ID = 4101;
    static final int REQ = 4102;
    static final int REQ_TEST = 4103;
    static final long TEST_DELAY_MS = 60_000L;
    /**
     * Window after the target minute in which set still fires the reminder soon instead of pushing
     * it to tomorrow.
     */
    static final long SAME_MINUTE_GRACE_MS = 60_000L;

    static SharedPreferences prefs(Context c) {
        // Uses the application context, so the same preferences file is opened whatever context
        // the caller passes.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** تاريخ اليوم "yyyy-MM-dd" */
    static String today() {
        // Locale.US keeps the digits ASCII, so stored and current dates compare equal whatever the
        // device locale is. Any failure yields an empty string.
        try { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }
        catch (Throwable t) { return ""; }
    }

    /**
     * بيسجل تاريخ النهارده مع علامة هل اليوم خلص ولا لأ،
     * عشان التنبيه اليومي ميطلعش لو اليوم متعلّم عليه.
     */
    static void setTodayDone(Context c, boolean done) {
        try {
            // The flag is stamped with today's date, so it stops counting at midnight without
            // being reset. commit writes synchronously before returning.
            prefs(c).edit()
                    .putString(KEY_DONE_DATE, today())
                    .putBoolean(KEY_DONE_FLAG, done)
                    .commit();
        } catch (Throwable ignored) {}
    }

    /** هل النهارده متعلّم عليه إنه خلص؟ */
    static boolean doneToday(Context c) {
        try {
            SharedPreferences sp = prefs(c);
            String d = sp.getString(KEY_DONE_DATE, "");
            // The flag only counts when the stored date equals today. A date never stored, or a
            // failed today(), means not done, so the daily notification is shown.
            return d != null && d.length() > 0 && d.equals(today()) && sp.getBoolean(KEY_DONE_FLAG, false);
        } catch (Throwable t) { return false; }
    }

    static String get(Context c) {
        try { return prefs(c).getString(KEY_TIME, ""); } catch (Throwable t) { return ""; }
    }

    /** تحويل "HH:mm" لصيغة 12 ساعة: 9:30 م */
    static String fmt12(String hhmm) {
        // A missing or unparsable hour falls back to 23:00, and out-of-range values are clamped.
        // For example "21:05" gives h12 9 and prints "9:05 م", while "00:30" gives h12 0, which
        // becomes 12, printing "12:30 ص".
        int h = 23, mi = 0;
        try {
            String[] p = String.valueOf(hhmm).split(":");
            h = Integer.parseInt(p[0].trim());
            if (p.length > 1) mi = Integer.parseInt(p[1].trim());
        } catch (Throwable ignored) {}
        if (h < 0 || h > 23) h = 23;
        if (mi < 0 || mi > 59) mi = 0;
        int h12 = h % 12;
        if (h12 == 0) h12 = 12;
        String mm = (mi < 10) ? ("0" + mi) : String.valueOf(mi);
        return h12 + ":" + mm + " " + (h < 12 ? "ص" : "م");
    }

    static void ensureChannel(Context c) {
        // Notification channels exist only from API 26. Older versions get a priority in notifyNow
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // An existing channel is left untouched, so the name, importance and badge below are
            // applied only when the channel is first created.
            if (nm.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch =
                    new NotificationChannel(CHANNEL, "تذكير دفتر السلف", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("تذكير يومي بتسجيل سلفة اليوم");
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    /** هل التطبيق مسموحله بالإشعارات عموماً (مش مقفول من إعدادات الأندرويد) */
    static boolean notificationsAllowed(Context c) {
        // A missing manager counts as blocked, but an exception counts as allowed.
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            return nm.areNotificationsEnabled();
        } catch (Throwable t) { return true; }
    }

    /** هل مسموحله ينبه بدقة (أندرويد 12+) */
    static boolean exactAllowed(Context c) {
        // Before API 31 there is no exact-alarm permission to check, so exact scheduling is
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) { return false; }
    }

    static int piFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * The fixed action and request code always yield the same PendingIntent, so each new alarm set
     * with it replaces the pending one instead of adding another.
     */
    static PendingIntent dailyIntent(Context c) {
        Intent i = new Intent(c, ReminderReceiver.class);
        i.setAction(ACTION);
        return PendingIntent.getBroadcast(c, REQ, i, piFlags());
    }

    /**
     * Uses a distinct action and request code, so scheduling a test leaves the daily alarm in
     * place.
     */
    static PendingIntent testIntent(Context c) {
        Intent i = new Intent(c, ReminderReceiver.class);
        i.setAction(ACTION_TEST);
        return PendingIntent.getBroadcast(c, REQ_TEST, i, piFlags());
    }

    /**
     * أقرب توقيت جاي للوقت المحدد.
     * allowNearPast=true: لو الوقت فات بدقيقة أو أقل، يتجدول بعد 5 ثواني بدل بكرة.
     */
    static long nextAt(String hhmm, boolean allowNearPast, long nowMs) {
        // Parses and clamps the time the same way fmt12 does.
        int h = 23, mi = 0;
        try {
            String[] p = String.valueOf(hhmm).split(":");
            h = Integer.parseInt(p[0].trim());
            if (p.length > 1) mi = Integer.parseInt(p[1].trim());
        } catch (Throwable ignored) {}
        if (h < 0 || h > 23) h = 23;
        if (mi < 0 || mi > 59) mi = 0;
        // Keeps today's date in the default time zone and replaces only the time of day. For
        // example, with the target at 21:00 and now at 21:00:30, the target is 30 s past:
        // allowNearPast returns now+5 s, and otherwise the result is tomorrow at 21:00. A target
        // of 21:05 is returned unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nowMs);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, mi);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long target = cal.getTimeInMillis();
        if (target > nowMs) return target;
        if (allowNearPast && (nowMs - target) <= SAME_MINUTE_GRACE_MS) {
            return nowMs + 5_000;
        }
        // Calendar rolls the date over month and year ends and keeps the same wall-clock hour.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    static long nextAt(String hhmm, boolean allowNearPast) {
        return nextAt(hhmm, allowNearPast, System.currentTimeMillis());
    }

    /** بيجدول التنبيه الجاي بس — بيرجع true لو اتجدول بدقة */
    static boolean schedule(Context c, String hhmm, boolean allowNearPast) {
        // A blank time schedules nothing and returns false.
        if (hhmm == null || hhmm.trim().length() == 0) return false;
        ensureChannel(c);
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return false;
            PendingIntent pi = dailyIntent(c);
            long next = nextAt(hhmm, allowNearPast);
            // Both modes allow firing while idle. The inexact one may be delayed by the system,
            // which is why false is returned for it.
            if (exactAllowed(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
                return true;
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Clears both alarms and any shown notification. Separate try blocks let the notification
     * still be removed if the alarm calls fail.
     */
    static void cancel(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(dailyIntent(c));
                am.cancel(testIntent(c));
            }
        } catch (Throwable ignored) {}
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignored) {}
    }

    /** اضبط الوقت وجدوله. يرجع رسالة حالة للمستخدم. */
    static String set(Context c, String hhmm) {
        // Empty input means turning the reminder off. "7:5" is read as 7:05, and "7" is read as
        // 7:00. "25:00" or "ab" is rejected before anything is saved.
        String t = (hhmm == null) ? "" : hhmm.trim();
        if (t.length() > 0) {
            String[] p = t.split(":");
            int h = -1, mi = -1;
            try { h = Integer.parseInt(p[0].trim()); mi = (p.length > 1) ? Integer.parseInt(p[1].trim()) : 0; }
            catch (Throwable ignored) {}
            if (h < 0 || h > 23 || mi < 0 || mi > 59) return "وقت التنبيه مش صح";
        }
        // Saved before scheduling, because the receiver reads the stored time when the alarm
        // fires.
        try { prefs(c).edit().putString(KEY_TIME, t).commit(); } catch (Throwable ignored) {}
        if (t.length() == 0) { cancel(c); return "التنبيه اليومي اتقفل"; }

        // allowNearPast is true, so choosing the current minute fires within about 5 seconds
        // instead of tomorrow.
        boolean exact = schedule(c, t, true);
        // Recomputed only for the message, so it can differ by milliseconds from the time actually
        // scheduled.
        long next = nextAt(t, true);
        String lbl = fmt12(t);
        // Less than two minutes away selects the "rings right away" message, which covers the
        // 5-second near-past case.
        boolean nearSoon = (next - System.currentTimeMillis()) < 2 * 60_000L;

        // Messages are checked in priority order: blocked notifications first, then an imminent
        // alarm, then inexact scheduling.
        if (!notificationsAllowed(c)) {
            return "التنبيه اتحفظ الساعة " + lbl + "، بس الإشعارات مقفولة للتطبيق — افتح إعدادات التطبيق واسمح بالإشعارات";
        }
        if (nearSoon) {
            // التنبيه هيرن خلال أقل من دقيقتين
            return "التنبيه هيرن حالاً (" + lbl + ")، وبعدها كل يوم في نفس الوقت";
        }
        if (!exact) {
            return "التنبيه اتحفظ الساعة " + lbl + "، بس النظام مش سامح بالمنبهات الدقيقة — اسمح بـ«المنبهات والتذكيرات» في الإعدادات وممكن يتأخر شوية";
        }
        return "التنبيه اليومي شغال الساعة " + lbl;
    }

    /**
     * The test fires one minute from now. If the alarm manager is missing or a call throws, exact
     * stays false and the delay message is returned.
     */
    static String test(Context c) {
        ensureChannel(c);
        if (!notificationsAllowed(c)) {
            return "الإشعارات مقفولة للتطبيق — افتح إعدادات التطبيق واسمح بالإشعارات الأول";
        }
        boolean exact = false;
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                long at = System.currentTimeMillis() + TEST_DELAY_MS;
                PendingIntent pi = testIntent(c);
                if (exactAllowed(c)) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    exact = true;
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                }
            }
        } catch (Throwable ignored) {}
        if (!exact) {
            return "هيبعتلك تنبيه تجريبي بعد دقيقة، بس النظام مش سامح بالمنبهات الدقيقة — ممكن يتأخر شوية";
        }
        return "هيبعتلك تنبيه تجريبي بعد دقيقة بالظبط — سيب الموبايل وقفل الشاشة وشوف هيوصل ولا لأ";
    }

    /** يبعت الإشعار فورًا، تجريبي أو تذكير يومي. */
    static void notifyNow(Context c, boolean isTest) {
        try {
            ensureChannel(c);
            String time = get(c);
            Intent open = new Intent(c, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity forward and closes activities above it;
            // NEW_TASK is needed when started from a receiver context.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, REQ_TEST, open, piFlags());
            String text = isTest
                    ? "ده تنبيه تجريبي — لو وصلك يبقى الإشعارات شغالة"
                    : "متنساش تسجّل سلفة النهارده";
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(c, CHANNEL)
                    : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("دفتر السلف")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            if (isTest) {
                b.setSubText("تجربة التنبيه");
            } else {
                // Shows the stored time in 12-hour form. An empty stored time falls back to
                // fmt12's default, "11:00 م".
                b.setSubText("تنبيه يومي · " + fmt12(time));
            }
            // Below API 26 the builder's priority takes the place of channel importance.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                b.setPriority(Notification.PRIORITY_DEFAULT);
            }
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed NOTIF_ID means a new notification replaces the previous one and lets
            // cancel remove it.
            if (nm != null) nm.notify(NOTIF_ID, b.build());
        } catch (Throwable ignored) {}
    }
}
