/*
 * Holds one spot's settings: number, frame count, name, repeat count, a daily hour and minute,
 * three int mode fields, seven Weekly entries and a SchedulerData list. Both constructors set the
 * same defaults, repeat 1 and everything else zero or empty, and differ only in the spot number.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

class SpotData {
    int spotNumber;
    int frameCount;
    String spotName;
    int repeat;
    int hourDaily;
    int minuteDaily;

    int spotModeAuto;
    int spotModeWeekly;
    int spotModeDaily;

    Weekly weekly[];

    ArrayList<SchedulerData> scheduleData;

    public SpotData() {
        spotNumber = 0;
        frameCount = 0;
        spotName = "";
        repeat = 1;
        hourDaily = 0;
        minuteDaily = 0;
        spotModeAuto = 0;
        spotModeWeekly = 0;
        spotModeDaily = 0;

        // Each of the seven entries is created here, so callers can index 0 to 6 without null
        // checks.
        weekly = new Weekly[7];
        for(int i = 0; i < weekly.length; i++) {
            weekly[i] = new Weekly();
        }

        scheduleData = new ArrayList<>();
    }

    public SpotData(int spot) {
        spotNumber = spot;
        frameCount = 0;
        spotName = "";
        repeat = 1;
        hourDaily = 0;
        minuteDaily = 0;
        spotModeAuto = 0;
        spotModeWeekly = 0;
        spotModeDaily = 0;

        weekly = new Weekly[7];
        for(int i = 0; i < weekly.length; i++) {
            weekly[i] = new Weekly();
        }

        scheduleData = new ArrayList<>();
    }
}
