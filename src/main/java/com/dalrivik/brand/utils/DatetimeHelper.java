/*
 * Static helpers that turn Date values into display strings. formatDate applies a list of
 * patterns, the two readable formatters describe how long ago a date was relative to now or a
 * supplied reference, and leftDate describes the time remaining until an end date. The relative
 * formatters pick a bucket by elapsed seconds. For the one-day and two-day buckets they also
 * consult subDate, which counts calendar-day boundaries in the default time zone.
 */
package com.dalrivik.brand.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatetimeHelper {

    /**
     * Tries each pattern in order and returns the first non-empty result; an empty pattern list,
     * or a null date in silent mode, yields an empty string. When slient is false, a bad pattern
     * or a null date throws a RuntimeException instead of moving on.
     */
    public static String formatDate(Date date, boolean slient, String... datePatterns){
        String result = "";
        if (date != null) {
            for (String datePattern : datePatterns) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat(datePattern);// 设置日期格式
                    result = df.format(date);
                } catch (Exception ex) {
                    if(!slient){
                        throw new RuntimeException(ex);
                    }
                    ex.printStackTrace();
                }
                if(TextUtils.isEmpty(result)){
                    continue;
                }
                break;
            }
        } else if(!slient){
            throw new RuntimeException("date is not allowed null");
        }
        return result;
    }

    public static String formatDateSilent(Date date){
        return formatDate(date, true, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDateSilentWithFormat(Date date,String dateFormat){
        return formatDate(date, true, dateFormat);
    }

    public static String formatDateToReadable(Date date){
        return formatDateUsingReadable(date, new Date());
    }

    public static String formatDateToReadable2(Date date){
        return formatDateUsingReadable2(date, new Date());
    }

    /**
     * Only the first extra date is used as the reference; none, or null, means now.
     */
    public static String formatDateUsingReadable(Date date, Date... currentDates) {
        String result;
        if (date == null) {
            return "";
        }
        // 参数指定除外，其它情况直接使用当前时间
        Date currentDate = new Date();
        if (currentDates != null && currentDates.length > 0 && currentDates[0] != null) {
            currentDate = currentDates[0];
        }

        // 计算差值
        long delta = (currentDate.getTime() - date.getTime());
        // Future dates clamp to zero elapsed time, and zero is shown as one second ago.
        if (delta < 0) {
            delta = 0;
        }
        long seconds = delta / 1000;

        if (seconds < 60) {
            seconds = (seconds == 0 ? 1 : seconds);
            result = seconds + "秒前";
        } else if (seconds < 3600) {
            result = (seconds / 60) + "分钟前";
        } else if (seconds < 3600 * 24) {
            result = (seconds / 60 / 60) + "小时前";
        } else if (seconds < 3600 * 24 * 2 && subDate(date, currentDate) == 1) { // 按
                                                                                 // date
                                                                                 // 天数差判断
            result = "昨天";
        } else if (seconds < 3600 * 24 * 3 && subDate(date, currentDate) == 2) { // 24*3
            result = "前天";
        } else if (seconds < 3600 * 24 * 7) {
            // Between one and three days the label follows calendar days, not hours. Thirty hours
            // back from 05:00 starts at 23:00 two days earlier, so subDate gives 2 and the
            // day-before-yesterday label is chosen. Thirty hours back from 20:00 gives 1, so the
            // label is yesterday. Cases that fail both checks land here and show the subDate
            // count.
            result = subDate(date, currentDate) + "天前";
        } else if (seconds < 3600 * 24 * 14) {
            result = "1周前";
        } else if (seconds < 3600 * 24 * 21) {
            result = "2周前";
        } else if (seconds < 3600 * 24 * 28) {
            result = "3周前";
        } else if (seconds < 3600 * 24 * 365) {
            // Months are 30-day blocks; at 28 or 29 days the quotient is 0, so Math.max raises it
            // to 1.
            result = Math.max(seconds / 3600 / 24 / 30, 1) + "个月前";
        } else if (seconds < 3600 * 24 * 365 * 2) {
            result = "去年";
        } else if (seconds < 3600 * 24 * 365 * 3) {
            result = "前年";
        } else {
            // Years are 365-day blocks counted from three years on; for example, 1,200 days gives
            // 3.
            result = (seconds / 60 / 60 / 24 / 365) + "年前";
        }
        return result;
    }

    /**
     * Uses the same buckets as formatDateUsingReadable, but anything more than three days old
     * returns an empty string, so only labels up to about three days are produced.
     */
    public static String formatDateUsingReadable2(Date date, Date... currentDates) {
        String result;
        if (date == null) {
            return "";
        }
        // 参数指定除外，其它情况直接使用当前时间
        Date currentDate = new Date();
        if (currentDates != null && currentDates.length > 0 && currentDates[0] != null) {
            currentDate = currentDates[0];
        }

        // 计算差值
        long delta = (currentDate.getTime() - date.getTime());
        if (delta < 0) {
            delta = 0;
        }
        long seconds = delta / 1000;

        if (seconds > 3600 * 24 * 3) {
            result = "";
        } else if (seconds < 60) {
            seconds = (seconds == 0 ? 1 : seconds);
            result = seconds + "秒前";
        } else if (seconds < 3600) {
            result = (seconds / 60) + "分钟前";
        } else if (seconds < 3600 * 24) {
            result = (seconds / 60 / 60) + "小时前";
        } else if (seconds < 3600 * 24 * 2 && subDate(date, currentDate) == 1) { // 按
                                                                                 // date
                                                                                 // 天数差判断
            result = "昨天";
        } else if (seconds < 3600 * 24 * 3 && subDate(date, currentDate) == 2) { // 24*3
            result = "前天";
        } else if (seconds < 3600 * 24 * 7) {
            result = subDate(date, currentDate) + "天前";
        } else if (seconds < 3600 * 24 * 14) {
            result = "1周前";
        } else if (seconds < 3600 * 24 * 21) {
            result = "2周前";
        } else if (seconds < 3600 * 24 * 28) {
            result = "3周前";
        } else if (seconds < 3600 * 24 * 365) {
            result = seconds / 3600 / 24 / 30 + "个月前";
        } else if (seconds < 3600 * 24 * 365 * 2) {
            result = "去年";
        } else if (seconds < 3600 * 24 * 365 * 3) {
            result = "前年";
        } else {
            result = (seconds / 60 / 60 / 24 / 365) + "年前";
        }
        return result;
    }

    /**
     * date2 , date1 的日期(天)间隔
     * 
     * @param date1
     * @param date2
     * @return 没有间隔返回 1
     */
    private static int subDate(Date date1, Date date2) {
        // Both dates are cut to midnight in the default time zone, so only the calendar day
        // counts: 23:00 Monday to 01:00 Tuesday gives 1. The result is floored at 1, so a same-day
        // or reversed pair also yields 1.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        long delta = cal2.getTimeInMillis() - cal1.getTimeInMillis();
        int result = (int) (delta / (24 * 60 * 60 * 1000));
        result = Math.max(result, 1);
        return result;
    }

    /**
     * 判断是否过期
     * @param endDate
     */
    public static String leftDate(Date endDate) {
        // endDate must not be null, and a past date gives the expired label. Less than a day left
        // still reads as one day. Up to 30 days shows whole days, truncated; beyond that come
        // 30-day months, then 365-day years. For example, 45 days gives 1 month and 400 days gives
        // 1 year.
        String result;
        long today = (new Date()).getTime();
        long delta = (endDate.getTime() - today);

        if (delta < 0) {
            result = "已过期";
        } else {
            long seconds = delta / 1000;
            if (seconds < 3600 * 24) {
                result = "还有1天";
            } else if (seconds < 3600 * 24 * 30) {
                result = "还有" + (seconds / 60 / 60 / 24) + "天";
            } else if (seconds < 3600 * 24 * 365) {
                result = "还有" + (seconds / 3600 / 24 / 30) + "月";
            } else {
                result = "还有" + (seconds / 60 / 60 / 24 / 365) + "年";
            }
        }

        return result;
    }
}
