/*
 * Formats a millisecond timestamp as year-month-day hour:minute in the default time zone, building
 * a new formatter on each call.
 */
package cn.welnetra.sudasignin.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示工具
 */
public final class TimeHelper {
    private TimeHelper() {
    }

    /**
     * 把毫秒时间戳转成 "yyyy-MM-dd HH:mm" 显示
     */
    public static String getShowTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }
}
