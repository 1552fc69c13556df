/*
 * Handles both alarms set by Reminder. The test action only posts a notification. Any other action
 * is treated as the daily alarm: it reads the stored time, notifies unless today is marked done,
 * and rearms for the next occurrence.
 */
package com.zalvarex.daftarelsalaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * بيستقبل التنبيهات: التجريبي بيبعت إشعار على طول.
 * اليومي بيبعت إشعار لو اليوم مش متعلّم عليه، وبعدين يجدول التنبيه الجاي.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = (intent == null) ? null : intent.getAction();
            if (Reminder.ACTION_TEST.equals(action)) {
                Reminder.notifyNow(context, true);
                return;
            }

            // Rereading the time here applies any change made after this alarm was set.
            // Rescheduling without near-past grace moves the alarm to tomorrow instead of firing
            // again seconds later.
            String time = Reminder.get(context);

            // مفيش وقت مضبوط = التنبيه مقفول
            if (time == null || time.trim().length() == 0) return;

            // لو اليوم متعلّم عليه إنه خلص، مفيش إشعار
            if (!Reminder.doneToday(context)) {
                Reminder.notifyNow(context, false);
            }
            // جدولة التنبيه الجاي في كل الأحوال
            Reminder.schedule(context, time, false);
        } catch (Throwable ignored) {
        }
    }
}
