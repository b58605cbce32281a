/*
 * Converts between the "yyyy-MM-dd HH:mm:ss" text form, Date values and epoch milliseconds, and
 * counts day differences either by calendar day-of-year or by elapsed milliseconds. Each method
 * builds its own SimpleDateFormat or Calendar in the default time zone, so no state is shared
 * between calls.
 */
package demo.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 日期相减
     * date2 - date1
     * @throws Exception
     */
    public static int differentDays(String date1, String date2) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date as = sdf.parse(date1);
        Date b = sdf.parse(date2);
        Calendar aCalendar = Calendar.getInstance();
        aCalendar.setTime(as);
        int day1 = aCalendar.get(Calendar.DAY_OF_YEAR);
        Calendar bCalendar = Calendar.getInstance();
        bCalendar.setTime(b);
        int day2 = bCalendar.get(Calendar.DAY_OF_YEAR);
        int year1 = aCalendar.get(Calendar.YEAR);
        int year2 = bCalendar.get(Calendar.YEAR);
        // When the years differ, every whole year from the earlier year up to, but not including,
        // the later one is added, then the day-of-year gap is added; e.g. date1 on day 365 of a
        // common year and date2 on day 1 of the next gives 365 + (1 - 365) = 1.
        if (year1 != year2) //不同年
        {
            int timeDistance = 0;
            for (int i = Math.min(year1, year2); i < Math.max(year1, year2); i++) {
                // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400.
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) //闰年
                {
                    timeDistance += 366;
                } else //不是闰年
                {
                    timeDistance += 365;
                }
            }
            // Reversed order: date1 on day 1 of year Y+1 and date2 on day 365 of common year Y
            // gives -365 + 364 = -1.
            if (year1 > year2) timeDistance = -timeDistance; // date2 在更早的年份
            timeDistance += (day2 - day1);
            return timeDistance;
        } else //同一年
        {
            System.out.println("判断day2 - day1 : " + (day2 - day1));
            return day2 - day1;
        }
    }

    public static int differentDaysByMillisecond(Date date1,Date date2)
    {
        // 86,400,000 ms per day; integer division truncates toward zero, so a 23-hour gap gives 0
        // in either direction.
        int days = (int) ((date2.getTime() - date1.getTime()) / (1000*3600*24));
        return days;
    }

    /**
     * @Description 时间戳转字符串时间
     * @param timestamp 毫秒级时间戳
     */
    public static String timeStampDate(long timestamp){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new java.util.Date(timestamp);
        String date = sdf.format(d);
        return date;
    }

    /**
     * @Description 字符串时间 转时间戳
     */
    public static long date2TimeStamp(String date){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parse failures are only printed and 0 is returned, so a bad string cannot be told
            // apart from the epoch itself.
            return sdf.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String currentTimeMillis()
    {
        String currentTime = String.valueOf(System.currentTimeMillis());
        return  currentTime;
    }

}
