/*
 * Pins the Russian date texts and the age arithmetic. Journal strings are built from timestamps
 * shaped like "2015-05-05 10:00:00" and get "Сегодня" or "Вчера" prefixes for recent days. Ages
 * are whole years between two dates, including dates parsed from VK's day.month.year form.
 */
package com.talbera.ktoreadom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** Day headers of the chat and dates of posts and comments; ages from VK birth dates. */
@RunWith(RobolectricTestRunner.class)
public class DateHandlerTest {

    @Test
    public void journalDatesNameTheMonthAndToday() throws Exception {
        // Both dates are in past years: the short form drops the year and the full form keeps it.
        assertEquals("5 мая", DateHandler.getDateToJournal("2015-05-05 10:00:00"));
        assertEquals("30 ноября 2016", DateHandler.getFullDateToJournal("2016-11-30 20:40:21"));
        String now = DateHandler.convertDateToString(new Date());
        // convertDateToString's output is accepted back as input, and a time from today gets the
        // 9-character prefix "Сегодня, ".
        assertEquals("Сегодня, ", DateHandler.getDateToJournal(now).substring(0, 9));
    }

    @Test
    public void yesterdayGoesByTheCalendarDay() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // 23:59:59 of yesterday is "Вчера", but the same clock time a day earlier is not, so the
        // label follows calendar days rather than elapsed hours.
        assertEquals("Вчера, ", DateHandler.getDateToJournal(DateHandler.getOnlyDate(day.getTime()) + " 23:59:59").substring(0, 7));
        day.add(Calendar.DATE, -1);
        assertFalse(DateHandler.getDateToJournal(DateHandler.getOnlyDate(day.getTime()) + " 23:59:59").startsWith("Вчера"));
    }

    @Test
    public void ageCountsOnlyPassedBirthdays() {
        // 2020 − 2000 = 20, less one because 10 May has not come by 9 May, giving 19; on the
        // birthday itself the result is 20.
        assertEquals(19, DateHandler.getDiffYears(date(2000, 5, 10), date(2020, 5, 9)));
        assertEquals(20, DateHandler.getDiffYears(date(2000, 5, 10), date(2020, 5, 10)));
        // From 14.6.1993 to 16 December 2026 is 2026 − 1993 = 33, and June has passed, so the
        // result stays 33.
        assertEquals(33, DateHandler.getDiffYears(DateHandler.convertStringToDateVK("14.6.1993"), date(2026, 12, 16)));
        // VK leaves the year out when the user hides it
        assertNull(DateHandler.convertStringToDateVK("3.9"));
    }

    private static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // The month is given 1-based and shifted to Calendar's 0-based month; the seconds and
        // milliseconds keep the current time's values.
        c.set(year, month - 1, day, 12, 0);
        return c.getTime();
    }
}
