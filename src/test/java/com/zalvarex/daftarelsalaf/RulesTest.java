/*
 * Checks the rules Reminder's jobs rest on: the next trigger time from an explicit clock, the time
 * formats set accepts, the 12-hour label, and the done-today flag going stale. Runs under
 * Robolectric to get a Context and shared preferences.
 */
package com.zalvarex.daftarelsalaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: the next trigger, the accepted times, the 12-hour label, the done day. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Uses the default time zone; clear() zeroes the millisecond field so the results compare
     * exactly, and month is Calendar's zero-based constant.
     */
    static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute, second);
        return cal.getTimeInMillis();
    }

    @Test
    public void nextAtPicksTodayGraceOrTomorrow() {
        long now = at(2026, Calendar.JANUARY, 31, 21, 0, 30);
        // With 21:00:30 as now, 21:05 is still ahead, so today at 21:05:00.
        assertEquals(at(2026, Calendar.JANUARY, 31, 21, 5, 0), Reminder.nextAt("21:05", true, now));
        // 21:00 passed 30 seconds ago; with grace it fires five seconds from now.
        assertEquals(now + 5_000, Reminder.nextAt("21:00", true, now));
        // Without grace a passed time moves to the next day, here across a month end.
        assertEquals(at(2026, Calendar.FEBRUARY, 1, 21, 0, 0), Reminder.nextAt("21:00", false, now));
        // 20:58 passed 150 seconds ago, beyond the grace, so tomorrow even with grace on.
        assertEquals(at(2026, Calendar.FEBRUARY, 1, 20, 58, 0), Reminder.nextAt("20:58", true, now));
    }

    @Test
    public void setReadsShortTimesAndRejectsBadOnes() {
        Context c = RuntimeEnvironment.getApplication();
        // A one-digit minute is padded to 05 and a bare hour gets minute 00.
        assertTrue(Reminder.set(c, "7:5").contains("7:05 ص"));
        assertTrue(Reminder.set(c, "7").contains("7:00 ص"));
        assertEquals("وقت التنبيه مش صح", Reminder.set(c, "ab"));
        // The rejected input left the stored value as last typed, unpadded.
        assertEquals("7", Reminder.get(c));
    }

    @Test
    public void fmt12LabelsMidnightAndNoon() {
        assertEquals("12:30 ص", Reminder.fmt12("00:30"));
        assertEquals("12:00 م", Reminder.fmt12("12:00"));
    }

    @Test
    public void doneTodayGoesStaleTheNextDay() {
        Context c = RuntimeEnvironment.getApplication();
        Reminder.setTodayDone(c, true);
        assertTrue(Reminder.doneToday(c));
        // An old date in the same year-month-day form no longer matches today.
        Reminder.prefs(c).edit().putString(Reminder.KEY_DONE_DATE, "2000-01-01").commit();
        assertFalse(Reminder.doneToday(c));
    }
}
