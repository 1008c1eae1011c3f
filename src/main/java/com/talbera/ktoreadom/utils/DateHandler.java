package com.talbera.ktoreadom.utils;

import android.content.Context;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.UILApplication;
import com.talbera.ktoreadom.core.loging.L;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateHandler {

    /**
     * Формат даты: "yyyy-MM-dd HH:mm:ss"
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String ONLY_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_FORMAT_VK = "dd.MM.yyyy";

    /**
     * Строка вывода времени - "HH:mm"
     */
    public static final String ONLY_TIME = "HH:mm";
    /**
     * Секунда в миллисекундах
     */
    public static final long SECOND_MILLIS = 1000;
    /**
     * Минута в миллисекундах
     */
    public static final long MINUTE_MILLIS = SECOND_MILLIS * 60;
    /**
     * Час в миллисекундах
     */
    public static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
    /**
     * День в миллисекундах
     */
    public static final long DAY_MILLIS = HOUR_MILLIS * 24;

    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // One year is taken off when last's month and day fall before first's. For example,
        // 2000-05-10 to 2020-05-09 gives 19.
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Получить длительность вида: 2 дн. 3 ч. 15 мин.
     *
     * @param different - длительность в минутах
     */
    public static String getCHPUDurationBy(long different) {
        // different is in minutes. Days, hours and minutes are all made positive, so -1575 reads
        // as 1575: "1 дн. 2 ч. 15 мин.". Zero gives an empty string.
        long elapsedMinutes = Math.abs(different % 60);
        long totalHours = different / 60;

        long elapsedHours = Math.abs(totalHours) % 24;
        long elapsedDays = Math.abs(totalHours / 24);

        String result = "";
        if (elapsedDays != 0) result = result + elapsedDays + " дн. ";
        if (elapsedHours != 0) result = result + elapsedHours + " ч. ";
        if (elapsedMinutes != 0) result = result + elapsedMinutes + " мин. ";

        return result;
    }

    public static long getDiffMinutes(Date oldDate, Date newDate) {
        // A null on either side returns 0, the same as equal times.
        if (oldDate != null && newDate != null) {
            // Integer division truncates each side to whole epoch minutes before subtracting, so
            // 12:00:59 to 12:01:00 counts as 1 minute.
            long rOld = Math.round(oldDate.getTime() / 60 / 1000);
            long rNew = Math.round(newDate.getTime() / 60 / 1000);
            return rNew - rOld;
        } else {
            return 0;
        }
    }

    public static long getDiffSeconds(Date oldDate, Date newDate) {
        if (oldDate != null && newDate != null) {
            long rOld = Math.round(oldDate.getTime() / 1000);
            long rNew = Math.round(newDate.getTime() / 1000);
            return rNew - rOld;
        } else {
            return 0;
        }
    }


    public static Calendar getCalendar(Date date) {
        // Locale.US sets only the locale. The default time zone still applies.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Получить дату вида getDateToJournal с добавлением года: 30 ноября 2017
     *
     * @param date - время формата 2017-10-26 20:40:21
     * @throws Exception - Month undefined
     */
    public static String getFullDateToJournal(String date) throws Exception {
        // The first four characters are the year. Input shorter than "yyyy-MM-dd" throws before
        // any formatting.
        String time = date.substring(0, 4);
        String resultDate = getDateToJournal(date);
        return resultDate + " " + time;

    }

    /**
     * Получить дату вида: 30 ноября, с приставкой "сегодня" или "вчера"
     *
     * @param date - время формата 2017-10-26 20:40:21
     * @throws Exception - Month undefined
     */
    public static String getDateToJournal(String date) throws Exception {
        // Needs at least 10 characters. A leading zero in the day is dropped, so "05" becomes "5".
        String dateOnly = date.substring(0, 10);
        String[] dateArr = dateOnly.split("-");
        String month = dateArr[1];
        String day = dateArr[2].substring(0, 1).equals("0") ? dateArr[2].substring(1, 2) : dateArr[2];
        String currentTime = convertDateToString(getCurrentTime()).substring(0, 10);
        Context context = UILApplication.context;
        String CHPUDate = getCHPUDayAndMonth(day, month);
        if (CHPUDate != null) {
            // "today" is prefixed only when the date part equals the current local date.
            if (currentTime.equals(dateOnly))
                CHPUDate = context.getString(R.string.date_handler_today) + ", " + CHPUDate;
        } else {
            throw new Exception("Month undefined");
        }

        // "yesterday" is prefixed only when the date part equals the local date one day back, so
        // something from 23:00 yesterday, seen at 01:00, is still yesterday's.
        if (getYesterdayDate().substring(0, 10).equals(dateOnly)) {
            dateOnly = context.getString(R.string.date_handler_yesterday) + ", " + CHPUDate;
        } else {
            dateOnly = CHPUDate;
        }

        return dateOnly;

    }

    /**
     * Получить дату вида: 30 ноября
     *
     * @param day   - день месяца
     * @param month - месяц в формате 01..12
     * @return null, если месяц не распознан
     */
    private static String getCHPUDayAndMonth(String day, String month) {
        // The day must be non-empty. The leading zero is dropped here as well, for callers like
        // getCHPUFullDate that pass the raw day.
        day = day.substring(0, 1).equals("0") ? day.substring(1, 2) : day;
        String resultDate = null;
        Context context = UILApplication.context;
        // month must be exactly "01".."12". Any other value leaves the result null.
        switch (month) {
            case "01":
                resultDate = day + " " + context.getString(R.string.date_handler_january);
                break;
            case "02":
                resultDate = day + " " + context.getString(R.string.date_handler_february);
                break;
            case "03":
                resultDate = day + " " + context.getString(R.string.date_handler_march);
                break;
            case "04":
                resultDate = day + " " + context.getString(R.string.date_handler_april);
                break;
            case "05":
                resultDate = day + " " + context.getString(R.string.date_handler_may);
                break;
            case "06":
                resultDate = day + " " + context.getString(R.string.date_handler_june);
                break;
            case "07":
                resultDate = day + " " + context.getString(R.string.date_handler_jule);
                break;
            case "08":
                resultDate = day + " " + context.getString(R.string.date_handler_august);
                break;
            case "09":
                resultDate = day + " " + context.getString(R.string.date_handler_september);
                break;
            case "10":
                resultDate = day + " " + context.getString(R.string.date_handler_october);
                break;
            case "11":
                resultDate = day + " " + context.getString(R.string.date_handler_november);
                break;
            case "12":
                resultDate = day + " " + context.getString(R.string.date_handler_december);
                break;
        }

        return resultDate;

    }
    /**
     * Получить дату вида: 30 ноября 2015 года
     * 21.11.2012 - 21 ноября 2012 года
     * 21.11 - 21 ноября
     *
     * @param date - дата формата dd.MM.yyyy или dd.MM
     */
    public static String getCHPUFullDate(String date) {
        // Dots become dashes so one split handles both dd.MM and dd.MM.yyyy.
        String resultDate = date.replace(".", "-");
        String[] dateArr = resultDate.split("-");
        int dateCount = dateArr.length;
        L.d("mDate dateArr = " + dateArr);
        L.d("mDate count = " + dateCount);
        String month;
        // A one-digit month is padded, so "21.1" yields month "01".
        if (dateArr[1].length() == 2) month = dateArr[1];
        else month = "0" + dateArr[1];
        String day = dateArr[0];
        String finalDate = "";

        // Two parts give day and month only. Three parts append the year and " года ".
        if (dateCount < 3) {
            try {
                finalDate = getCHPUDayAndMonth(day, month);
                L.d("mDate date = " + finalDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                finalDate = getCHPUDayAndMonth(day, month) + " " + dateArr[2] + " года ";
                L.d("mDate date = " + finalDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return finalDate;
    }

    /**
     * Получить настоящее время по формату yyyy-MM-dd HH:mm:ss
     *
     * @return текущиее время
     */
    public static String getDate() {

        Date currentTime = new Date();

        String strDate = convertDateToString(currentTime);

        return strDate;
    }

    /**
     * Получить настоящее время по формату dd_MM_yyyy_hh_mm_ss_SSS
     *
     * @return текущиее время
     */
    public static String getDateWithMilis() {

        Date currentTime = new Date();

        String strDate = convertDateWithMilisToString(currentTime);

        return strDate;
    }

    /**
     * Получить настоящую дату формата yyyy-MM-dd
     *
     * @return текущаяя дата
     */
    public static String getOnlyDate() {
        Date today = new Date();
        String strDate = new SimpleDateFormat(ONLY_DATE_FORMAT).format(today);

        return strDate;
    }

    /**
     * Преобразовать дату в формат yyyy-MM-dd
     *
     * @param date дата
     * @return текущаяя дата
     */
    public static String getOnlyDate(Date date) {
        String strDate = new SimpleDateFormat(ONLY_DATE_FORMAT).format(date);

        return strDate;
    }

    /**
     * Получить настоящее время в формате HH:mm
     *
     * @param date - дата
     * @return текущиее время
     */
    public static String getOnlyTime(Date date) {

        String strDate = new SimpleDateFormat(ONLY_TIME).format(date);

        return strDate;
    }

    /**
     * Получить дату вчерашнего дня относительно настоящей даты
     *
     * @return дата вчерашнего дня
     */
    public static String getYesterdayDate() {

        // A new GregorianCalendar starts at the current time in the default zone, and one day is
        // then subtracted.
        Calendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_YEAR, -1);//вычитаем

        String strDate = convertDateToString(cal.getTime());

        return strDate;
    }


    /**
     * Конвертировать дату в строку по формату dd_MM_yyyy_hh_mm_ss_SSS
     *
     * @param date дата
     * @return строка с датой
     */
    public static String convertDateWithMilisToString(Date date) {

        // hh is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 both print 01.
        String DATE_FORMAT = "dd_MM_yyyy_hh_mm_ss_SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String strDate = sdf.format(date);

        return strDate;
    }

    /**
     * Конвертировать дату в строку по формату yyyy-MM-dd HH:mm:ss
     *
     * @param date дата
     * @return строка с датой
     */
    public static String convertDateToString(Date date) {

        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String strDate = sdf.format(date);

        return strDate;
    }


    /**
     * Конвертировать дату в строку по формату yyyy-MM-dd
     *
     * @param date дата
     * @return строка с датой
     */
    public static String convertOnlyDateToString(Date date) {

        String DATE_FORMAT = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        String strDate = sdf.format(date);

        return strDate;
    }

    /**
     * Прверить сколько прошло дней от текущей даты до даты введенной параметром в формате
     * <p>
     * yyyy-MM-dd HH:mm:ss
     *
     * @param dat2 дата в строковом формате
     * @return количество прошедших дней
     */
    public static int getAmountDate(String dat2) {

        // "-1" is treated as "no date" and yields 0.
        if (dat2.equals("-1")) return 0;

        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        Date first = null;
        Date second = null;

        String currentTime = getDate();


        SimpleDateFormat sdf;

        // A 10-character input switches to the date-only pattern. parse reads only the leading
        // "yyyy-MM-dd" of the full current timestamp, so both sides become midnight and the result
        // counts calendar days.
        if (dat2.length() == 10) sdf = new SimpleDateFormat("yyyy-MM-dd");
        else sdf = new SimpleDateFormat(DATE_FORMAT);

        try {
            first = sdf.parse(currentTime);
            second = sdf.parse(dat2);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //вычисляем дельту двух дат, переводим ее в дни и возвращаем в качетсве результата
        return (int) ((first.getTime() - second.getTime()) / DAY_MILLIS);
    }

    /**
     * Прверить сколько прошло дней от текущей даты до даты введенной параметром в формате
     * <p>
     * yyyy-MM-dd
     *
     * @param dat2 дата в строковом формате
     * @return количество прошедших дней
     */
    public static int getAmountOnlyDate(String dat2) {

        if (dat2.equals("-1")) return 0;

        Date first = null;
        Date second = null;

        String currentTime = getOnlyDate();


        SimpleDateFormat sdf = new SimpleDateFormat(ONLY_DATE_FORMAT);

        try {
            first = sdf.parse(currentTime);
            second = sdf.parse(dat2);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //вычисляем дельту двух дат, переводим ее в дни и возвращаем в качетсве результата
        return (int) ((first.getTime() - second.getTime()) / DAY_MILLIS);
    }

    public static Date getCurrentTime() {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

        // Formatting and reparsing drops the milliseconds of the current time.
        return convertStringToDate(sdf.format(calendar.getTime()));
    }

    public static Date convertStringToDate(String indate) {

        Date dateString = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            dateString = sdf.parse(indate);
            System.out.println(dateString);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return dateString;
    }

    public static Date convertStringToDateVK(String indate) {

        Date dateString = null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_VK);
        try {
            dateString = sdf.parse(indate);
            System.out.println(dateString);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return dateString;
    }

    /**
     * Метод для вычитания из настоящей даты целого количество лет
     *
     * @param toSubstract - количество лет для вычитания
     * @param bornMonth   - месяц рождения
     * @param bornDay     - день рождения
     * @return год рождения, например 1988
     */
    public static Integer getSubstractYear(int toSubstract, int bornMonth, int bornDay) {
        try {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);


            // bornMonth is compared with Calendar.MONTH, which is zero-based, so January must be
            // passed as 0. If this year's birthday is still ahead, one extra year is subtracted:
            // 30 years with the birthday ahead gives the current year minus 31.
            boolean canSubstract = bornMonth < month || (bornMonth == month && bornDay <= day);

            if (canSubstract) {
                cal.add(Calendar.YEAR, -toSubstract);
            } else cal.add(Calendar.YEAR, -(toSubstract + 1));

            return cal.get(Calendar.YEAR);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String getDigitHourAndMinute(String time) {
        // Input needs a space followed by three colon-separated fields. Fewer fields make the
        // indexing throw.
        String[] timeArr = time.split(" ")[1].split(":");
        String h = timeArr[0];
        String m = timeArr[1];
        String s = timeArr[2];
        return h + ":" + m;
    }


}
