/*
 * Holds a week of spot schedules as one SchedulerDay per day, built from a Configuration.
 * setParameters loads each day as a day/night pair of start times, and setParametersV2 loads up to
 * four start-time periods. The change and check methods add, remove and query spot indexes per
 * slot, and most of them ignore indexes at or above the enclosing Scheduler's size. mode says
 * whether the configuration is in manual or scheduled display, and it stays unknown until a load
 * sees a matching mode.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class Scheduler {
    /**
     * One start time with the spot indexes that belong to it; a time that is never set stays 0:00.
     */
    class Period
    {
        int hour = 0;
        int minute = 0;
        ArrayList<Integer> spots;
        public Period()
        {
            spots = new ArrayList<>();
        }
    }
    /**
     * Inner, non-static class, so its bound checks use the enclosing Scheduler's size, the spot
     * count given to its constructor. It carries both models: the periods list filled by
     * setParametersV2, and the day and night slots with their start times filled by setParameters.
     */
    class SchedulerDay
    {
        ArrayList<Period> periods;
        int hourDay = 0;
        int minuteDay = 0;
        ArrayList<Integer> day;
        int hourNight = 0;
        int minuteNight = 0;
        ArrayList<Integer> night;
        ArrayList<SchedulerData> data;

        /**
         * Always starts with four empty periods, so period indexes 0 to 3 are valid before any
         * configuration is loaded.
         */
        public SchedulerDay()
        {
            periods = new ArrayList<>();
            for (int i = 0; i < 4; i++)
            {
                periods.add(new Period());
            }
            hourDay = 0;
            minuteDay = 0;
            day = new ArrayList<>();
            hourNight = 0;
            minuteNight = 0;
            night = new ArrayList<>();
        }
        public void setForPeriod(int p, int spot, boolean sel)
        {
            changePeriod(p, spot, sel);
        }
        /**
         * p 0 selects the day slot and any other value selects night.
         */
        public void setFor(int p, int spot, boolean sel)
        {
            if (p == 0) changeDay(spot, sel);
            else changeNight(spot, sel);
        }
        public void removeFromPeriod(int p, int spot, boolean sel)
        {
            if (p >= periods.size()) return;
            if (spot >= size) return;
            if (!periods.get(p).spots.contains(spot) && sel)
            {
                periods.get(p).spots.add(spot);
            }
            else if (periods.get(p).spots.contains(spot) && !sel)
            {
                for (int i = 0; i < periods.get(p).spots.size(); i++)
                {
                    if (periods.get(p).spots.get(i) == spot)
                    {
                        periods.get(p).spots.remove(i);
                        break;
                    }
                }
            }
        }
        /**
         * Adds the spot to period p when sel is true and it is absent, and removes its first
         * occurrence when sel is false and it is present; otherwise nothing happens, so repeating
         * a call has no further effect. An out-of-range period, or a spot at or above size, is
         * ignored.
         */
        public void changePeriod(int p, int spot, boolean sel)
        {
            if (p >= periods.size()) return;
            if (spot >= size) return;
            if (!periods.get(p).spots.contains(spot) && sel)
            {
                periods.get(p).spots.add(spot);
            }
            else if (periods.get(p).spots.contains(spot) && !sel)
            {
                for (int i = 0; i < periods.get(p).spots.size(); i++)
                {
                    // get(i) unboxes to int, so the comparison is by value, and remove(i) takes
                    // the int overload, removing by position rather than by value.
                    if (periods.get(p).spots.get(i) == spot)
                    {
                        periods.get(p).spots.remove(i);
                        break;
                    }
                }
            }
        }
        /**
         * Same add-or-remove rule as changePeriod, applied to the day slot.
         */
        public void changeDay(int spot, boolean sel)
        {
            if (spot >= size) return;
            if (!day.contains(spot) && sel)
            {
                day.add(spot);
            }
            else if (day.contains(spot) && !sel)
            {
                for (int i = 0; i < day.size(); i++)
                {
                    if (day.get(i) == spot)
                    {
                        day.remove(i);
                        break;
                    }
                }
            }
        }
        public void changeNight(int spot, boolean sel)
        {
            if (spot >= size) return;
            if (!night.contains(spot) && sel)
            {
                night.add(spot);
            }
            else if (night.contains(spot) && !sel)
            {
                for (int i = 0; i < night.size(); i++)
                {
                    if (night.get(i) == spot)
                    {
                        night.remove(i);
                        break;
                    }
                }
            }
        }
        /**
         * Unlike the other checks, this one does not bound spot against size; an index never added
         * is simply not found.
         */
        public boolean checkForPeriod(int p, int spot)
        {
            if (p >= periods.size()) return false;
            if (periods.get(p).spots.contains(spot)) return true;
            return false;
        }

        /**
         * Here the day parameter selects the slot, 0 for day and anything else for night, and it
         * shadows the day list field inside this method.
         */
        public boolean checkFor(int day, int spot)
        {
            if (day == 0) return checkForDay(spot);
            else return checkForNight(spot);
        }
        public boolean checkForDay(int spot)
        {
            if (spot >= size) return false;
            if (day.contains(spot)) return true;
            return false;
        }
        public boolean checkForNight(int spot)
        {
            if (spot >= size) return false;
            if (night.contains(spot)) return true;
            return false;
        }
    }
    ArrayList<SchedulerDay> days;
    int size;
    SchedulerMode mode;
    enum SchedulerMode
    {
        schedule,
        manual,
        unknown
    }

    /**
     * Creates seven empty days, indexed 0 to 6 like the configuration's weekly arrays.
     */
    public Scheduler(int size)
    {
        this.size = size;
        mode = SchedulerMode.unknown;
        days = new ArrayList<>();
        for (int i = 0; i < 7; i++)
        {
            days.add(new SchedulerDay());
        }
    }

    /**
     * For each day, groups the spots that have an entry that day by start time, allowing at most
     * two distinct times; the earlier becomes the day slot and the later the night slot. Spots
     * whose hour is 0xff have no entry that day and are skipped. Returns false as soon as a third
     * distinct time appears, leaving the days before it already updated. Example: spot 0 at 7:00,
     * spot 1 at 22:00 and spot 2 at 7:00 give day 7:00 with {0, 2} and night 22:00 with {1}.
     */
    public boolean setParameters(Configuration config)
    {
        for (int d = 0; d < 7; d++)
        {
            int hours[] = {-1, -1};
            int minutes[] = {-1, -1};
            ArrayList<Integer>[] items = new ArrayList[2];
            items[0] = new ArrayList<>();
            items[1] = new ArrayList<>();
            // Number of distinct start times seen so far for this day, and so the index into
            // hours, minutes and items for the next new time.
            int count = 0;
            for (int s = 0; s < config.spotCount; s++)
            {
                if (config.spotData.get(s).weekly[d].hour != 0xff)
                {
                    if (count == 0) {
                        hours[count] = config.spotData.get(s).weekly[d].hour;
                        minutes[count] = config.spotData.get(s).weekly[d].minute;
                        items[count].add(s);
                    } else if (count == 1) {
                        if (hours[0] != config.spotData.get(s).weekly[d].hour ||
                                minutes[0] != config.spotData.get(s).weekly[d].minute) {
                            hours[count] = config.spotData.get(s).weekly[d].hour;
                            minutes[count] = config.spotData.get(s).weekly[d].minute;
                            items[count].add(s);
                        }
                        else {
                            items[0].add(s);
                            continue;
                        }
                    } else if (count == 2) {
                        if (hours[0] == config.spotData.get(s).weekly[d].hour &&
                                minutes[0] == config.spotData.get(s).weekly[d].minute) {
                            items[0].add(s);
                            continue;
                        }
                        if (hours[1] == config.spotData.get(s).weekly[d].hour &&
                                minutes[1] == config.spotData.get(s).weekly[d].minute) {
                            items[1].add(s);
                            continue;
                        }
                        // A third distinct time cannot be placed as day or night, so loading stops
                        // with failure.
                        return false;
                    }
                    count++;
                }
            }
            // A day with no entries keeps whatever day and night data it already held.
            if (count == 0) continue;
            if (count == 1)
            {
                days.get(d).hourDay = hours[0];
                days.get(d).minuteDay = minutes[0];
                days.get(d).day = items[0];
            }
            else if (count == 2)
            {
                // Times compare as minutes of the day: 7:00 is 420 and 22:00 is 1320, so if 22:00
                // was seen first, the else branch swaps the two into night and day.
                if (hours[0] * 60 + minutes[0] < hours[1] * 60 + minutes[1])
                {
                    days.get(d).hourDay = hours[0];
                    days.get(d).minuteDay = minutes[0];
                    days.get(d).day = items[0];
                    days.get(d).hourNight = hours[1];
                    days.get(d).minuteNight = minutes[1];
                    days.get(d).night = items[1];
                }
                else
                {
                    days.get(d).hourDay = hours[1];
                    days.get(d).minuteDay = minutes[1];
                    days.get(d).day = items[1];
                    days.get(d).hourNight = hours[0];
                    days.get(d).minuteNight = minutes[0];
                    days.get(d).night = items[0];
                }
            }
            else
            {
                return false;
            }
        }

        // Any other configuration mode leaves mode as it was.
        if (config.mode == Localization.displayMode.ManualSpots) mode = SchedulerMode.manual;
        else if (config.mode == Localization.displayMode.Weekly) mode = SchedulerMode.schedule;

        return true;
    }

    /**
     * For each day, collects every schedule entry whose startDay matches and groups spots by start
     * hour and minute into at most four periods. It then orders them by time with empty periods
     * last and stores them as that day's list. Example for one day: spot 0 starting at 6:30 and
     * 18:00 and spot 1 at 6:30 give 6:30 with {0, 1}, then 18:00 with {0}, then two empty periods.
     * Always returns true; mode is set for ManualSpots or ScheduleWeek and is otherwise left
     * alone.
     */
    public boolean setParametersV2(Configuration config)
    {
        for (int d = 0; d < 7; d++)
        {
            ArrayList<Period> periods = new ArrayList<>();
            for (int i = 0; i < 4; i++)
            {
                periods.add(new Period());
            }
            // This local count shadows the size field, which stays the spot count used by the
            // bound checks.
            int size = 0;   // ile okresów jest w dniu
            for (int s = 0; s < config.spotCount; s++) {
                int dataSize = config.spotData.get(s).scheduleData.size();   // ile schedulerDat dla danej kropki
                for (int i = 0; i < dataSize; i++) {
                    if (config.spotData.get(s).scheduleData.get(i).startDay == d) {
                        boolean isSet = false;
                        // Only the first size periods are filled, so the search for an equal start
                        // time stops there.
                        for (int j = 0; j < size; j++) {
                            if ((config.spotData.get(s).scheduleData.get(i).startMinute ==
                                    periods.get(j).minute) && (config.spotData.get(s).scheduleData.get(i).startHour ==
                                    periods.get(j).hour)) {
                                isSet = true;
                                periods.get(j).spots.add(s);
                                break;
                            }
                        }
                        if (isSet == false) {
                            // może się zdarzyć, że jest więcej niż 4 okresy, ignorować
                            if (size < 4)
                            {
                                periods.get(size).hour = config.spotData.get(s).scheduleData.get(i).startHour;
                                periods.get(size).minute = config.spotData.get(s).scheduleData.get(i).startMinute;
                                periods.get(size).spots.add(s);
                                size++;
                            }
                        }
                    }
                }
            }
            Collections.sort(periods, new Comparator<Period>() {
                @Override
                public int compare(Period lhs, Period rhs) {
                    if (lhs.spots.size() == 0)
                    {
                        return 1; // pusty na koniec
                    }
                    // Minutes since midnight, for example 390 for 6:30 and 1080 for 18:00.
                    return (lhs.hour * 60 + lhs.minute) - (rhs.hour * 60 + rhs.minute);
                }
            });
            // ArrayList.clone is shallow, so the Period objects are shared with periods.
            days.get(d).periods = (ArrayList<Period>) periods.clone();
        }

        if (config.mode == Localization.displayMode.ManualSpots) mode = SchedulerMode.manual;
        else if (config.mode == Localization.displayMode.ScheduleWeek) mode = SchedulerMode.schedule;

        return true;
    }

    /**
     * Removes every occurrence of the spot from the day and night slots of all seven days; the
     * periods lists are not touched.
     */
    public void removeSpot(int spot)
    {
        for (int i = 0; i < days.size(); i++)
        {
            for (int j = 0; j < days.get(i).day.size(); j++)
            {
                if (days.get(i).day.get(j) == spot)
                {
                    days.get(i).day.remove(j);
                    // Stepping back after a removal re-checks the element that shifted into this
                    // position, so adjacent duplicates are removed too.
                    j--;
                }
            }
            for (int j = 0; j < days.get(i).night.size(); j++)
            {
                if (days.get(i).night.get(j) == spot)
                {
                    days.get(i).night.remove(j);
                    j--;
                }
            }
        }
    }
}
