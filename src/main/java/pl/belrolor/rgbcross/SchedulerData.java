/*
 * Holds one schedule entry's start and end as day, hour and minute, each filled from a
 * second-of-week count, plus a list of spot indexes.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

class SchedulerData
{
    public int startDay;
    public int endDay;

    public int startHour;
    public int startMinute;

    public int endHour;
    public int endMinute;

    public ArrayList<Integer> spotIndexes;

    public SchedulerData()
    {
        spotIndexes = new ArrayList<>();
    }

    /**
     * Splits a second-of-week value: 97260 gives day 1 and 10860 seconds left, which is 181
     * minutes, so 3:01; leftover seconds are dropped. A day past 6, such as from 604800, wraps to
     * 0.
     */
    public void SetStartTime(int secondOfWeek)
    {
        int day = secondOfWeek / 86400;
        if (day > 6) day = 0;
        else if (day < 0) day = 6;
        secondOfWeek %= 86400;
        int minuteOfDay = secondOfWeek / 60;
        int minute = minuteOfDay % 60;
        int hour = minuteOfDay / 60;

        startDay = day;
        startHour = hour;
        startMinute = minute;
    }

    public void SetEndTime(int secondOfWeek)
    {
        int day = secondOfWeek / 86400;
        if (day > 6) day = 0;
        else if (day < 0) day = 6;
        secondOfWeek %= 86400;
        int minuteOfDay = secondOfWeek / 60;
        int minute = minuteOfDay % 60;
        int hour = minuteOfDay / 60;

        endDay = day;
        endHour = hour;
        endMinute = minute;
    }
}
