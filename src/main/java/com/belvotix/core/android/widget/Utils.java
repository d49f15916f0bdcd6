package com.belvotix.core.android.widget;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Number, date and colour helpers. Dates for a Persian locale (and for a null locale) use the
 * Persian solar calendar, Persian month and day names and Persian digits; other locales use the
 * Gregorian calendar as that locale writes it.
 */
public class Utils {
    private static final char[] PERSIAN_DIGITS = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    private static final String[] PERSIAN_MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    // Indexed by Calendar.DAY_OF_WEEK - 1, Sunday first.
    private static final String[] PERSIAN_WEEK_DAYS = {"یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Lets through letters (of any script), spaces and the zero-width non-joiner that Persian
     * names use; drops everything else that is typed or pasted.
     */
    public static final InputFilter nameAndFamilyFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder(end - start);
            boolean changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetter(c) || c == ' ' || c == '\u200C')
                    kept.append(c);
                else
                    changed = true;
            }
            return changed ? kept.toString() : null;
        }
    };

    public static String persianNumbers(String str) {
        if (str == null)
            return null;
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9')
                sb.append(PERSIAN_DIGITS[c - '0']);
            else if (c >= '\u0660' && c <= '\u0669')
                sb.append(PERSIAN_DIGITS[c - '\u0660']);
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A darker shade of the colour with the same alpha: each of red, green and blue is multiplied
     * by factor.
     */
    public static int shadowColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    public static int shadowColor(int color) {
        return shadowColor(color, 0.8f);
    }

    /**
     * How long ago date was at now, both in milliseconds, in Persian: "لحظاتی پیش" under a
     * minute (or for a date in the future), then minutes, hours, days, weeks, months and years.
     */
    public static String timeElapsedFromDate(long date, long now) {
        long elapsed = now - date;
        String text;
        if (elapsed < MINUTE)
            return "لحظاتی پیش";
        else if (elapsed < HOUR)
            text = (elapsed / MINUTE) + " دقیقه پیش";
        else if (elapsed < DAY)
            text = (elapsed / HOUR) + " ساعت پیش";
        else if (elapsed < 7 * DAY)
            text = (elapsed / DAY) + " روز پیش";
        else if (elapsed < 30 * DAY)
            text = (elapsed / (7 * DAY)) + " هفته پیش";
        else if (elapsed < 365 * DAY)
            text = (elapsed / (30 * DAY)) + " ماه پیش";
        else
            text = (elapsed / (365 * DAY)) + " سال پیش";
        return persianNumbers(text);
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isEqualsDateOnly(Date first, Date second) {
        if (first == null || second == null)
            return first == second;
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Hours and minutes, such as 14:05.
     */
    public static String getTime(Locale locale, long time) {
        return format(locale, time, "HH:mm");
    }

    /**
     * Hours, minutes and seconds, such as 14:05:09.
     */
    public static String getFullTime(Locale locale, long time) {
        return format(locale, time, "HH:mm:ss");
    }

    /**
     * The day of the week and the time, such as "شنبه ۱۴:۰۵".
     */
    public static String getDayTime(Locale locale, long time) {
        if (isPersian(locale)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return PERSIAN_WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1] + " " + getTime(locale, time);
        }
        return format(locale, time, "EEEE HH:mm");
    }

    /**
     * Day, month name and year, such as "۱۵ مهر ۱۳۹۸".
     */
    public static String getSimpleDate(Locale locale, Date date) {
        if (isPersian(locale)) {
            int[] jalali = toJalali(date.getTime());
            return persianNumbers(jalali[2] + " " + PERSIAN_MONTHS[jalali[1] - 1] + " " + jalali[0]);
        }
        return new SimpleDateFormat("d MMMM yyyy", locale).format(date);
    }

    /**
     * Year/month/day in the Persian calendar with Persian digits, such as "۱۳۹۸/۰۷/۱۵".
     */
    public static String getShortSimpleDate(Date date) {
        if (date == null)
            return "";
        return getDate(null, date.getTime());
    }

    /**
     * Year/month/day, such as "۱۳۹۸/۰۷/۱۵".
     */
    public static String getDate(Locale locale, long time) {
        if (isPersian(locale)) {
            int[] jalali = toJalali(time);
            return persianNumbers(String.format(Locale.US, "%04d/%02d/%02d", jalali[0], jalali[1], jalali[2]));
        }
        return new SimpleDateFormat("yyyy/MM/dd", locale).format(new Date(time));
    }

    private static boolean isPersian(Locale locale) {
        return locale == null || "fa".equals(locale.getLanguage());
    }

    private static String format(Locale locale, long time, String pattern) {
        if (isPersian(locale))
            return persianNumbers(new SimpleDateFormat(pattern, Locale.US).format(new Date(time)));
        return new SimpleDateFormat(pattern, locale).format(new Date(time));
    }

    /**
     * The Persian (solar hijri) year, month (1-12) and day of the given instant in the default
     * time zone.
     */
    private static int[] toJalali(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int gy = calendar.get(Calendar.YEAR);
        int gm = calendar.get(Calendar.MONTH) + 1;
        int gd = calendar.get(Calendar.DAY_OF_MONTH);

        // Days counted from a fixed epoch that lines up the two calendars' leap cycles.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm, jd;
        if (days < 186) {
            jm = 1 + (int) (days / 31);
            jd = 1 + (int) (days % 31);
        } else {
            jm = 7 + (int) ((days - 186) / 30);
            jd = 1 + (int) ((days - 186) % 30);
        }
        return new int[]{(int) jy, jm, jd};
    }
}
