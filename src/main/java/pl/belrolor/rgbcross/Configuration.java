/*
 * Holds a display's configuration. It decodes raw byte buffers into a list of spots (timing, frame
 * count, name and custom-slot links) and into a board grid, and it encodes the spots back into int
 * arrays that use the same offsets and the same mode-bit packing. setParameters and
 * setParametersV2 fill spotData, spotCount, spotNumber, mode and customSpotData, which the array
 * builders, compare and the lookup helpers then read. SetParametersMono parses the panel geometry
 * and builds boards through getAdressList. SetImageGeneratorData then copies that result into
 * ImageGenerator's static fields, so it must run after SetParametersMono.
 */
package pl.belrolor.rgbcross;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class Configuration {
    /**
     * Set together with currentFrame by setCurrents, which resets both to 1 when the requested
     * pair is out of range.
     */
    int currentSpot;
    int currentFrame;
    int boardType;
    /**
     * Panel size in pixels, read from the header; width and height below hold the same size
     * counted in boards.
     */
    int widthPixels;
    int heightPixels;
    int height;
    int width;
    Localization.DisplayType displayType;
    /**
     * Raw spot count read from the buffer header. It can exceed spotCount, because the newer
     * layouts skip flagged spots when they build spotData.
     */
    int spotNumber;
    /**
     * Number of entries actually held in spotData. Loops over spotData use this value as their
     * bound.
     */
    int spotCount;
    Localization.displayMode mode;
    ArrayList<SpotData> spotData;
    Localization.DisplayShapeType displayShapeType;
    /**
     * Row-major board grid built by getAdressList. Unused cells hold blank BoardItem objects.
     */
    ArrayList<BoardItem> boards;
    /**
     * Fixed-size slots indexed by custom number minus one, filled from spot names of the form
     * custom_<n>_<name>.
     */
    ArrayList<CustomSpotData> customSpotData;

    /**
     * Starts empty and disconnected. customSpotData is pre-filled so that later code can call get
     * or set on a slot index without growing the list.
     */
    public Configuration() {
        width = 0;
        height = 0;
        displayType = Localization.DisplayType.None;
        displayShapeType = Localization.DisplayShapeType.Unknown;
        mode = Localization.displayMode.NoConnection;
        spotNumber = 0;
        spotCount = 0;
        spotData = new ArrayList<SpotData>();
        boards = new ArrayList<BoardItem>();
        customSpotData = new ArrayList<CustomSpotData>();
        //three custom spots
        for(int i = 0; i < Globals.customSpotMax; i++){
            customSpotData.add(new CustomSpotData());
        }
    }

    /**
     * Replaces spotData with number fresh entries, building each one with its index. A number of
     * zero or less leaves the list empty.
     */
    public void initSpotData(int number) {
        spotData = new ArrayList<SpotData>();
        if(spotData.size() == 0) {
            for (int i = 0; i < number; i++) {
                spotData.add(new SpotData(i));
            }
        }
    }

    /**
     * Appends spotNumber default entries to the existing list. It does not clear the list first,
     * so calling it twice doubles the entries.
     */
    public void initTables() {
        if(spotNumber < 0) return;
        for(int i = 0; i < spotNumber; i++) {
            spotData.add(new SpotData());
        }
    }

    public void setDayForSpot(int spotIndex, int day) {
    }

    /**
     * Only the first weekly slot is written in Weekly mode. In any other mode, including Auto, the
     * call does nothing.
     */
    public void setTimeForSpot(int spotIndex, int hour, int minute) {

        if(mode == Localization.displayMode.Weekly) {
            spotData.get(spotIndex).weekly[0].hour = hour;
            spotData.get(spotIndex).weekly[0].minute = minute;
        } else if(mode == Localization.displayMode.Daily) {
            spotData.get(spotIndex).hourDaily = hour;
            spotData.get(spotIndex).minuteDaily = minute;
        }
    }

    public void setRepeatForSpot(int spotIndex, int repeat) {
        spotData.get(spotIndex).repeat = repeat;
    }

    /**
     * Builds a 19-int record for one spot. Indices 4 to 17 hold hour and minute pairs, indices 0
     * to 3 stay zero, and index 18 packs the modes as auto in bit 4, weekly in bits 2-3 and daily
     * in bits 0-1.
     */
    public int[] getArrayForSpot(int spotIndex) {
        int[] intArray = new int[19];
        intArray[18] = 31;
        // An index outside the list yields a placeholder record: all time pairs are 255, and the
        // mode byte is 16+0+3 = 19 (auto on, weekly 0, daily 3).
        if (spotData.size() > spotIndex && spotIndex > -1) {
            for(int i = 0; i < spotData.get(spotIndex).weekly.length; i++) {
                intArray[i*2 + 4] = spotData.get(spotIndex).weekly[i].hour;
                intArray[i*2 + 5] = spotData.get(spotIndex).weekly[i].minute;
            }

            intArray[18] = 0;
            // Example: auto=1, weekly=2, daily=1 gives 16+8+1 = 25 in index 18.
            intArray[18] += (spotData.get(spotIndex).spotModeAuto & 1) << 4;
            intArray[18] += (spotData.get(spotIndex).spotModeWeekly & 3) << 2;
            intArray[18] += spotData.get(spotIndex).spotModeDaily & 3;
        } else {
            for (int i = 0; i < 7; i++) {
                intArray[i * 2 + 4] = 255;
                intArray[i * 2 + 5] = 255;
            }
            intArray[18] = 0;
            intArray[18] += 1 << 4;
            intArray[18] += 0 << 2;
            intArray[18] += 3;
        }
        return intArray;
    }

    /**
     * Returns true when it had to fall back to spot 1 and frame 1. The spotData lookup runs only
     * after spotCount > spot holds, thanks to short-circuiting.
     */
    public boolean setCurrents(int spot, int frame) {
        currentSpot = spot;
        currentFrame = frame;
        if(!(spotCount > currentSpot && spotData.get(currentSpot).frameCount >= currentFrame)) {
            currentSpot = 1;
            currentFrame = 1;
            return true;
        }
        return false;
    }

    /**
     * Linear search over the first spotCount entries. It maps a device spot number to its list
     * position, or returns -1 if none matches.
     */
    public int getSpotPosition(int spotData_SpotNumber) {
        for (int i = 0; i < spotCount; i++) {
            if (spotData.get(i).spotNumber == spotData_SpotNumber) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Parses the schedule-based layout. Header bytes 1-2 hold the big-endian spot count and byte 3
     * the mode. The flag byte at 10244+i excludes a spot when bit 5 is set. Schedule records start
     * at 3076, frame counts at 4, and names (UTF-16LE, 60 bytes each) at 13366.
     */
    public void setParametersV2(int version, byte[] buffer) {
        mode = modeFromBuffer(buffer);
        spotNumber = (buffer[2] & 0xFF) + ((buffer[1] & 0xFF) << 8);
        initSpotData(spotNumber);
        spotData = new ArrayList<SpotData>();
        spotCount = 0;
        // Both bounds are needed: the header count can be larger than the flag table the buffer
        // really contains.
        for(int i = 0; i < spotNumber && i + 10244 < buffer.length; i++) {
            if(((buffer[i + 10244] >> 5) & 1) == 0){
                spotData.add(new SpotData(i));
                spotCount++;
            }
        }

        customSpotData = new ArrayList<CustomSpotData>();

        for(int i = 0; i < Globals.customSpotMax; i++){
            customSpotData.add(new CustomSpotData());
        }
        for (int i = 0; i < spotData.size(); i++) {

            int spotNumber = spotData.get(i).spotNumber;
            // Up to 1024 records of 10 bytes each are scanned for every spot, so each record is
            // tested against every list position.
            for (int j = 0; j < 1024 && 3076 + j * 10 + 9 < buffer.length; j++) {

                // Big-endian 16-bit record id. The top bit marks a record as used, and the low 9
                // bits name the list position. Example: bytes 0x80 0x03 give 32771, which is ≥
                // 32768, and 32771 & 0x1FF = 3, so the record goes to spotData entry 3.
                int scheduleNumber = ((buffer[3076 + j * 10] & 0xFF) << 8) + (buffer[3076 + j * 10 + 1] & 0xFF);

                if (scheduleNumber >= (1 << 15)) {

                    if ((scheduleNumber & 0x1FF) == i) {

                        // Only records whose third byte is zero are read. Byte 6 is skipped. Days
                        // are stored 1-based and kept 0-based, so a stored 1 becomes day 0.
                        if (buffer[3076 + j * 10 + 2] == 0) {
                            SchedulerData scheduleData = new SchedulerData();

                            scheduleData.startDay = buffer[3076 + j * 10 + 3] - 1;
                            scheduleData.startHour = buffer[3076 + j * 10 + 4];
                            scheduleData.startMinute = buffer[3076 + j * 10 + 5];
                            scheduleData.endDay = buffer[3076 + j * 10 + 7] - 1;
                            scheduleData.endHour = buffer[3076 + j * 10 + 8];
                            scheduleData.endMinute = buffer[3076 + j * 10 + 9];

                            spotData.get(i).scheduleData.add(scheduleData);
                        }
                    }
                }
            }

            // Frame count is indexed by the spot's own spotNumber (the local variable, which
            // shadows the field), not by list position i.
            spotData.get(i).frameCount = ((buffer[4 + spotNumber * 2] & 0xFF) << 8) + (buffer[4 + spotNumber * 2 + 1] & 0xFF);

            spotData.get(i).spotName = "";
            String trimmedString = "";
            int length = 0;

            // The name is read only when the buffer covers spotCount names. Otherwise length stays
            // 0 and the name is empty. Scanning stops at the first 16-bit zero or after 30
            // characters, and length is then turned into a byte count.
            if(buffer.length >= 13366 + 60 * spotCount) {
                do {
                    if (buffer[13366 + i * 60 + length * 2] != 0 || buffer[13366 + i * 60 + length * 2 + 1] != 0) {
                        length++;
                        continue;
                    }
                    break;
                } while (length < 30);
                length *= 2;
            }

            byte[] nameBytes = new byte[length];
            System.arraycopy(buffer, 13366 + i * 60, nameBytes, 0, length);
            try {
                trimmedString = new String(nameBytes,"UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            spotData.get(i).spotName = trimmedString;

            String customSpotInfo = spotData.get(i).spotName;

            // Names of the form custom_<n>_<name> link a spot to a custom slot. Example:
            // "custom_2_Logo" sets slot 1's name to "Logo" and its spotNumber to this spot's
            // number. An n that is not numeric, or is outside 1..customSpotMax, is ignored.
            if(customSpotInfo.indexOf("_") > 0) {
                String customName = customSpotInfo.substring(0, customSpotInfo.indexOf("_"));
                if(customName.equals("custom")) {
                    customSpotInfo = customSpotInfo.substring(customSpotInfo.indexOf("_") + 1, customSpotInfo.length());
                    if(customSpotInfo.indexOf("_") > 0) {
                        int customSpotNumber = -1;
                        try {
                            customSpotNumber = Integer.parseInt(customSpotInfo.substring(0, customSpotInfo.indexOf("_"))) - 1;
                        } catch (NumberFormatException e) {
                        }
                        if (customSpotNumber > -1 && Globals.customSpotMax > customSpotNumber && (customSpotInfo.indexOf("_") > 0)) {
                            String customSpotFullName = customSpotInfo.substring(customSpotInfo.indexOf("_") + 1, customSpotInfo.length());
                            customSpotData.get(customSpotNumber).name = customSpotFullName;
                            customSpotData.get(customSpotNumber).spotNumber = spotData.get(i).spotNumber;
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats byte 3 as an ordinal of displayMode. A value past the last constant falls back to
     * NoConnection.
     */
    private static Localization.displayMode modeFromBuffer(byte[] buffer) {
        int modeIndex = buffer[3] & 0xFF;
        Localization.displayMode[] modes = Localization.displayMode.values();
        return modeIndex < modes.length ? modes[modeIndex] : Localization.displayMode.NoConnection;
    }

    /**
     * Versions 1 to 3 use the older layout. It has a single mode-dependent table at 1028 (two
     * bytes per spot), frame counts at 4, and ASCII names at 8758. Any other version takes the
     * full layout in the else branch.
     */
    public void setParameters(int version, byte[] buffer) {
        mode = modeFromBuffer(buffer);
        spotNumber = (buffer[2] & 0xFF) + ((buffer[1] & 0xFF) << 8);
        initSpotData(spotNumber);
        if(version == 1 || version == 2 || version == 3) {
            spotCount = spotNumber;
            switch (mode) {
                case Auto:
                    for(int i = 0; i < spotNumber && i * 2 + 1029 < buffer.length; i++) {
                        // Auto stores a big-endian repeat count. A stored 0 is raised to 1, so
                        // every spot repeats at least once.
                        spotData.get(i).repeat = ((buffer[i * 2 + 1028] & 0xFF) << 8) + (buffer[i * 2 + 1028 + 1] & 0xFF);
                        if (spotData.get(i).repeat == 0)
                            spotData.get(i).repeat = 1;
                    }
                    break;
                case Daily:
                    for(int i = 0; i < spotNumber && i * 2 + 1029 < buffer.length; i++) {
                        spotData.get(i).hourDaily = buffer[i * 2 + 1028] & 0xFF;
                        spotData.get(i).minuteDaily = buffer[i * 2 + 1028 + 1] & 0xFF;
                    }
                    break;
                case Weekly:
                    // Seven day tables sit 1024 bytes apart. Before a 255/255 pair is seen, only
                    // non-zero pairs are copied. After one is seen, only pairs with neither byte
                    // equal to 255 are copied. The flag is never reset, so it carries over to
                    // later days and spots.
                    boolean endofplanned = false;
                    for (int i = 0; i < spotNumber; i++) {
                        for (int j = 0; j < 7 && i * 2 + 1029 + j * 1024 < buffer.length; j++) {
                            if (!endofplanned) {
                                if (((buffer[i * 2 + 1028 + j * 1024] & 0xFF) == 255) && ((buffer[i * 2 + 1028 + 1 + j * 1024] & 0xFF) == 255)) {
                                    endofplanned = true;
                                } else if (((buffer[i * 2 + 1028 + j * 1024] & 0xFF) != 0) || ((buffer[i * 2 + 1028 + 1 + j * 1024] & 0xFF) != 0)) {
                                    spotData.get(i).weekly[j].hour = buffer[i * 2 + 1028 + j * 1024] & 0xFF;
                                    spotData.get(i).weekly[j].minute = buffer[i * 2 + 1028 + 1 + j * 1024] & 0xFF;
                                }
                            } else {
                                if(((buffer[i * 2 + 1028 + j * 1024] & 0xFF) != 255) && ((buffer[i * 2 + 1028 + 1 + j * 1024] & 0xFF) != 255)) {
                                    spotData.get(i).weekly[j].hour = buffer[i * 2 + 1028 + j * 1024] & 0xFF;
                                    spotData.get(i).weekly[j].minute = buffer[i * 2 + 1028 + 1 + j * 1024] & 0xFF;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            for(int i = 0; i < spotNumber && i * 2 + 5 < buffer.length; i++) {
                spotData.get(i).frameCount = ((buffer[i * 2 + 4] & 0xFF) << 8) + (buffer[i * 2 + 5] & 0xFF);
                //Get the string name
                spotData.get(i).spotName = "";
                // Names here are the low bytes of thirty 2-byte characters. Zero bytes are skipped
                // rather than ending the name, and names are read only if the buffer covers all
                // spotNumber names.
                if(buffer.length >= 8758 + 60 * spotNumber) {
                    for (int j = 0; j < 30; j++) {
                        if (buffer[8758 + i * 60 + j * 2] != 0) {
                            spotData.get(i).spotName += (char) (buffer[8758 + i * 60 + j * 2]);
                        }
                    }
                }
            }
        }
        else {
            spotData = new ArrayList<SpotData>();
            spotCount = 0;
            // The newer layout holds every table at once: repeat at 1028, daily at 2052, weekly at
            // 3076 + day*1024, flags at 10244 and UTF-16LE names at 10806. The last bound keeps
            // the seventh weekly table's entry for index i inside the buffer.
            for(int i = 0; i < spotNumber && i + 10244 < buffer.length && i * 2 + 3077 + 6 * 1024 < buffer.length; i++) {
                if(((buffer[i + 10244] >> 5) & 1) == 0){
                    spotData.add(new SpotData(i));
                    spotCount++;
                }
            }

            customSpotData = new ArrayList<CustomSpotData>();
            for(int i = 0; i < Globals.customSpotMax; i++){
                customSpotData.add(new CustomSpotData());
            }

            for(int i = 0; i < spotData.size(); i++) {
               int spotNumber = spotData.get(i).spotNumber;
                // Timing and frame fields are indexed by the spot's spotNumber, while the name
                // below is indexed by list position i.
                spotData.get(i).repeat = ((buffer[spotNumber * 2 + 1028] & 0xFF) << 8) + (buffer[spotNumber * 2 + 1028 + 1] & 0xFF);
                if(spotData.get(i).repeat == 0)
                    spotData.get(i).repeat = 1;
                spotData.get(i).hourDaily = buffer[spotNumber * 2 + 2052] & 0xFF;
                spotData.get(i).minuteDaily = buffer[spotNumber * 2 + 2052 + 1] & 0xFF;
                for(int j = 0; j < 7; j++) {
                    spotData.get(i).weekly[j].hour = buffer[spotNumber * 2 + 3076 + j * 1024] & 0xFF;
                    spotData.get(i).weekly[j].minute = buffer[spotNumber * 2 + 3076 + 1 + j * 1024] & 0xFF;
                }
                spotData.get(i).frameCount = ((buffer[spotNumber * 2 + 4] & 0xFF) << 8) + (buffer[spotNumber * 2 + 5] & 0xFF);
                //Get the string name
                spotData.get(i).spotName = "";
                String spotInfo = "";
                int length = 0;

                if(buffer.length >= 10806 + 60 * spotCount) {
                    do {
                        if (buffer[10806 + i * 60 + length * 2] != 0 || buffer[10806 + i * 60 + length * 2 + 1] != 0) {
                            length++;
                            continue;
                        }
                        break;
                    } while (length < 30);
                    length *= 2;
                }
                byte[] nameBytes = new byte[length];
                System.arraycopy(buffer, 10806 + i * 60, nameBytes, 0, length);
                try {
                    spotInfo = new String(nameBytes,"UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    spotInfo = "";
                }

                spotData.get(i).spotName = spotInfo;

                // Unpacks the flag byte with the same bit layout that getArrayForSpot and
                // getAsArray use to write it, so a parse followed by an encode keeps the modes.
                spotData.get(i).spotModeAuto = (buffer[spotNumber + 10244] >> 4) & 1;
                spotData.get(i).spotModeWeekly = (buffer[spotNumber + 10244] >> 2) & 3;
                spotData.get(i).spotModeDaily = (buffer[spotNumber + 10244]) & 3;

                String customSpotInfo = spotData.get(i).spotName;

                if(customSpotInfo.indexOf("_") > 0) {
                    String customName = customSpotInfo.substring(0, customSpotInfo.indexOf("_"));
                    if(customName.equals("custom")) {
                        customSpotInfo = customSpotInfo.substring(customSpotInfo.indexOf("_") + 1, customSpotInfo.length());
                        if(customSpotInfo.indexOf("_") > 0) {
                            int customSpotNumber = -1;
                            try {
                                customSpotNumber = Integer.parseInt(customSpotInfo.substring(0, customSpotInfo.indexOf("_"))) - 1;
                            } catch (NumberFormatException e) {
                            }
                            if (customSpotNumber > -1 && Globals.customSpotMax > customSpotNumber && (customSpotInfo.indexOf("_") > 0)) {
                                String customSpotFullName = customSpotInfo.substring(customSpotInfo.indexOf("_") + 1, customSpotInfo.length());
                                customSpotData.get(customSpotNumber).name = customSpotFullName;
                                customSpotData.get(customSpotNumber).spotNumber = spotData.get(i).spotNumber;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false if the spot count, or any spot's name, number or frame count, differs.
     * Otherwise it copies the other configuration's timing and mode fields into this one and
     * returns true, so a true result also changes this object.
     */
    public boolean compare(Configuration configuration) {
        boolean result = true;
        if(spotCount != configuration.spotCount) {
            return false;
        }
        for(int i = 0; i < configuration.spotCount; i++) {
            if(!spotData.get(i).spotName.equals(configuration.spotData.get(i).spotName) ||
                spotData.get(i).spotNumber != configuration.spotData.get(i).spotNumber ||
                    spotData.get(i).frameCount != configuration.spotData.get(i).frameCount){
                return false;
            }
        }
        for(int i = 0; i < configuration.spotCount; i++) {
            spotData.get(i).repeat = configuration.spotData.get(i).repeat;
            spotData.get(i).hourDaily = configuration.spotData.get(i).hourDaily;
            spotData.get(i).minuteDaily = configuration.spotData.get(i).minuteDaily;
            spotData.get(i).spotModeAuto = configuration.spotData.get(i).spotModeAuto;
            spotData.get(i).spotModeWeekly = configuration.spotData.get(i).spotModeWeekly;
            spotData.get(i).spotModeDaily = configuration.spotData.get(i).spotModeDaily;
            // The array clone is shallow, so both configurations share the weekly entries. The
            // scheduleData list is shared outright.
            spotData.get(i).weekly = configuration.spotData.get(i).weekly.clone();
            spotData.get(i).scheduleData = configuration.spotData.get(i).scheduleData;
        }
        return result;
    }

    /**
     * Encodes schedules into 12339 ints. Index 0 holds the mode ordinal, and 10-int records start
     * at 2049, in the same field order setParametersV2 reads. Indices not written stay zero.
     */
    public int[] getAsArrayV2() {
        int[] outspots = new int[12339];
        outspots[0] = mode.ordinal();

        int currentSchID = 0;

        for(int i = 0; i < spotData.size(); i++) {

            int schSize = spotData.get(i).scheduleData.size();

            // The record id sets the top bit and puts the list position in the low bits. Example:
            // i=3 gives 0x8003, written as 128 then 3.
            int schNo = (1 << 15) | i;

            for(int j = 0; j < schSize; j++) {
                outspots[2049 + currentSchID * 10 + 0] = (0xFF00 & schNo) >> 8;
                outspots[2049 + currentSchID * 10 + 1] = 0xFF & schNo;
                outspots[2049 + currentSchID * 10 + 2] = 0;
                outspots[2049 + currentSchID * 10 + 3] = spotData.get(i).scheduleData.get(j).startDay + 1;
                outspots[2049 + currentSchID * 10 + 4] = spotData.get(i).scheduleData.get(j).startHour;
                outspots[2049 + currentSchID * 10 + 5] = spotData.get(i).scheduleData.get(j).startMinute;
                outspots[2049 + currentSchID * 10 + 6] = 0;
                outspots[2049 + currentSchID * 10 + 7] = spotData.get(i).scheduleData.get(j).endDay + 1;
                outspots[2049 + currentSchID * 10 + 8] = spotData.get(i).scheduleData.get(j).endHour;
                outspots[2049 + currentSchID * 10 + 9] = spotData.get(i).scheduleData.get(j).endMinute;

                currentSchID++;
                // At most 1024 records fit. Once that many are written, the schedules of any
                // remaining spots are dropped.
                if(currentSchID >= 1024) return outspots;
            }

            if(currentSchID >= 1024) return outspots;
        }
        return outspots;
    }

    /**
     * Index 0 holds the mode ordinal. The mode-specific table starts at 1 with two ints per spot,
     * weekly days follow 1024 apart, and the spot-mode bytes start at 7*1024+1.
     */
    public int[] getAsArray(boolean withSpotModes) {
        int[] outspots = new int[7731];
        outspots[0] = mode.ordinal();
        // spot mode bytes follow the seven weekly tables
        for(int i = 0; i < 512; i++) {
            outspots[i + 7 * 1024 + 1] = 7;
        }
        for(int i = 0; i < spotCount; i++) {
            outspots[i + 7 * 1024 + 1] = 0;
            if(withSpotModes) {
                outspots[i + 7 * 1024 + 1] += (1 & spotData.get(i).spotModeAuto) << 4;
                outspots[i + 7 * 1024 + 1] += (spotData.get(i).spotModeWeekly & 3) <<2;
                outspots[i + 7 * 1024 + 1] += (spotData.get(i).spotModeDaily & 3);
            }
        }

        switch(mode) {
            case Auto:
                for (int i = 0; i < spotCount; i++) {
                    outspots[i * 2 + 1] = (spotData.get(i).repeat >> 8) & 0xff;
                    outspots[i * 2 + 1 + 1] = spotData.get(i).repeat & 0xff;
                }
                break;
            case Daily:
                for (int i = 0; i < spotCount; i++) {
                    outspots[i * 2 + 1] = spotData.get(i).hourDaily & 0xff;
                    outspots[i * 2 + 1 + 1] = spotData.get(i).minuteDaily & 0xff;
                }
                break;
            case Weekly:
                for (int i = 0; i < spotCount; i++) {
                    for (int j = 0; j < 7; j++) {
                        outspots[i * 2 + 1 + 0 + j * 1024] = spotData.get(i).weekly[j].hour & 0xff;
                        outspots[i * 2 + 1 + 1 + j * 1024] = spotData.get(i).weekly[j].minute & 0xff;
                    }
                }
                break;
            // The manual modes have no timing table, so those entries stay zero.
            case ManualFrames:
            case ManualSpots:
                break;
            default:
                break;
        }
        return outspots;
    }

    /**
     * Same as getAsArray, except index 0 takes the caller's mode value instead of this
     * configuration's mode.
     */
    public int[] getAsArray(int spotMode, boolean withSpotModes) {
        int[] config = getAsArray(withSpotModes);
        config[0] = spotMode;
        return config;
    }

    /**
     * Daily returns hourDaily and Weekly returns the first weekly hour. An index past the list
     * gives -1, and any other mode gives 0.
     */
    public int getHour(int spotNumber) {
        int hour = 0;
        if(( mode == Localization.displayMode.Daily) && (spotData != null)) {
            if(spotNumber >= spotData.size()) return -1;
            return spotData.get(spotNumber).hourDaily;
        } else if(( mode == Localization.displayMode.Weekly) && (spotData != null)) {
            if(spotNumber >= spotData.size()) return -1;
            return  spotData.get(spotNumber).weekly[0].hour;
        }
        return hour;
    }

    /**
     * This overload raises spotNumber only, while the positional overload and removeSpot also
     * change spotCount.
     */
    public void addSpot(SpotData infoSpot) {
        spotNumber++;
        spotData.add(infoSpot);
    }

    public void addSpot(int position, SpotData infoSpot) {
        spotNumber++;
        spotCount++;
        spotData.add(position, infoSpot);
    }

    public void removeSpot(int position) {
        spotNumber--;
        spotCount--;
        spotData.remove(position);
    }

    /**
     * Counts names whose text before the first underscore is "custom", or whose whole text is
     * "custom". Example: "custom_1_A", "Intro", "custom" gives 3 - 2 = 1.
     */
    public int getBasicSpotCount() {
        int customSpotCount = 0;
        for(int i = 0; i < spotCount; i++){
            String customSpot = spotData.get(i).spotName;

            if(customSpot.indexOf("_") >= 0){
                customSpot = customSpot.substring(0, customSpot.indexOf("_"));
            }
           if(customSpot.equals("custom")){
                customSpotCount++;
           }
        }
        return spotCount - customSpotCount;
    }

    /**
     * Header: pixel width in bytes 0-1 and height in bytes 2-3 (both big-endian), board type in
     * byte 4 and shape in byte 5. Addresses follow from byte 6, then a 320-byte position table at
     * 646.
     */
    public void SetParametersMono(byte[] buffer) {

        ArrayList<Integer> address[] = new ArrayList[8];
        ArrayList<Integer> position[] = new ArrayList[8];

        for (int i = 0; i < 8; i++) {
            address[i] = new ArrayList<Integer>();
            position[i] = new ArrayList<Integer>();
        }

        displayType = Localization.DisplayType.Mono;

        widthPixels = (buffer[1] & 0xFF) + ((buffer[0] & 0xFF) << 8);
        heightPixels = (buffer[3] & 0xFF) + ((buffer[2] & 0xFF) << 8);
        boardType = (buffer[4]);

        // Converts pixels to a count of boards using ImageGenerator's per-board size for Mono.
        width = widthPixels / ImageGenerator.getWidth(Localization.DisplayType.Mono, boardType);
        height = heightPixels / ImageGenerator.getHeight(Localization.DisplayType.Mono, boardType);

        // The shape byte is signed, so a negative value or one past the last constant maps to
        // Unknown.
        int shapeIndex = buffer[5];
        Localization.DisplayShapeType[] shapeTypes = Localization.DisplayShapeType.values();
        displayShapeType = (shapeIndex >= 0 && shapeIndex < shapeTypes.length) ? shapeTypes[shapeIndex] : Localization.DisplayShapeType.Unknown;

        // Each of the 8 ports has 80 bytes, read as 40 big-endian 16-bit addresses.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 10*8; j += 2) {
                address[i].add((((buffer[6+j+i*10*8]  & 0xFF) << 8) + (buffer[6+j+i*10*8+1]  & 0xFF)));
            }
        }

        // Each byte at offset k names a 1-based port that occupies grid position k. Example: a 3
        // at byte 651 adds position 5 to position[2]. Values outside 1..8 are ignored.
        for (int i  = 8*10*8 + 6; i < 8*10*8 + 6 + 64*5; i++) {
            if (buffer[i] - 1 >= 0 && buffer[i] - 1 < position.length) {
                position[buffer[i] - 1].add(i - 8*10*8 - 6);
            }
        }

        boards = getAdressList(address, position);
    }

    /**
     * Pairs each port's j-th position with its j-th address, falling back to 0 when addresses run
     * out. It places the resulting items into a grid that is pre-filled with blanks so that set()
     * can target any cell. A later item for the same cell overwrites an earlier one.
     */
    public ArrayList<BoardItem> getAdressList(ArrayList<Integer> address[], ArrayList<Integer> position[]) {
        ArrayList<BoardItem> boardItems = new ArrayList<BoardItem>();
        int boardWidth = width * ImageGenerator.getAddrWidth(displayType, boardType);
        int boardHeight = height * ImageGenerator.getAddrHeight(displayType, boardType);
        int doubleRows = 1;
        // Double shapes hold two side-by-side grids, so the list is twice as long and rows are
        // 2*boardWidth wide.
        if(displayShapeType == Localization.DisplayShapeType.CrossDouble || displayShapeType == Localization.DisplayShapeType.RectangleDouble) {
            doubleRows = 2;
        }

        for (int i = 0; i < boardWidth * boardHeight * doubleRows; i++) {

            boardItems.add(new BoardItem());
        }

        for(int i = 0; i < 8; i++) {
            for(int j = 0; j < position[i].size(); j++) {
                if(position[i].get(j) < boardWidth * boardHeight * doubleRows && position[i].get(j) != -1) {
                    BoardItem boardItem = new BoardItem();
                    if(address[i].size() > j)
                        boardItem.address = address[i].get(j);
                    else boardItem.address = 0;
                    boardItem.port = i;
                    int arrayPosition = 0;
                    if(displayType == Localization.DisplayType.Mono) {
                        switch (displayShapeType) {
                            case CrossDouble:
                            case RectangleDouble:
                                // Positions in the first half go to the left grid and the rest to
                                // the right. Example: boardWidth=4 and boardHeight=2. Position 5
                                // gives x=1, y=1, cell 9. Position 10 gives x=2+4=6, y=0, cell 6.
                                if(position[i].get(j) < boardWidth * boardHeight) {
                                    boardItem.x = position[i].get(j) % boardWidth;
                                    boardItem.y = (position[i].get(j) / boardWidth) % boardHeight;
                                    arrayPosition = boardItem.x + boardItem.y * (doubleRows * boardWidth);
                                } else {
                                    boardItem.x = ((position[i].get(j) - boardWidth * boardHeight) % boardWidth) + boardWidth;
                                    boardItem.y = (position[i].get(j) / boardWidth) % boardHeight;
                                    arrayPosition = boardItem.x + boardItem.y * (doubleRows * boardWidth);
                                }
                                break;
                            // Single shapes use the position directly as a row-major cell index.
                            default:
                                boardItem.x = position[i].get(j) % boardWidth;
                                boardItem.y = position[i].get(j) / boardWidth ;
                                arrayPosition = position[i].get(j);
                                break;
                        }
                        boardItems.set(arrayPosition, boardItem);
                    } else {
                        switch (displayShapeType) {
                            case CrossDouble:
                            case RectangleDouble:
                                if(position[i].get(j) < boardWidth * boardHeight) {
                                    boardItem.x = position[i].get(j) % boardWidth;
                                    boardItem.y = (position[i].get(j) / boardWidth) % boardHeight;
                                    arrayPosition = boardItem.x + boardItem.y * (doubleRows * boardWidth);
                                } else {
                                    boardItem.x = ((position[i].get(j) - boardWidth * boardHeight) % boardWidth) + boardWidth;
                                    boardItem.y = (position[i].get(j) / boardWidth) % boardHeight;
                                    arrayPosition = boardItem.x + boardItem.y * (doubleRows * boardWidth);
                                }
                                break;
                            default:
                                boardItem.x = position[i].get(j) % boardWidth;
                                boardItem.y = position[i].get(j) / boardWidth;
                                arrayPosition = position[i].get(j);
                                break;
                        }
                        boardItems.set(arrayPosition, boardItem);
                    }
                }
            }
        }

        return boardItems;
    }

    //function checks if cross (or pair of crosses) is in configuration
    public boolean isCross(Localization.CommandSubtype commandSubtype) {
        // When sending a composition only 48×48 counts. Other subtypes also accept 96×96.
        if(commandSubtype == Localization.CommandSubtype.SendingComposition){
            if((heightPixels == 48 && widthPixels == 48)) {
                return true;
            }
        } else if((heightPixels == 48 && widthPixels == 48) || (widthPixels == 96 && heightPixels == 96)) {
            return true;
        }
        return false;
    }

    /**
     * Publishes this configuration through ImageGenerator's static fields, always as Mono. It then
     * rebuilds ImageGenerator's board list, so boards and the dimensions must already be set.
     */
    public void SetImageGeneratorData() {

        ImageGenerator.colorType = Localization.DisplayType.Mono;
        ImageGenerator.Width = widthPixels;
        ImageGenerator.Height = heightPixels;
        ImageGenerator.boardDimension = boardType;
        ImageGenerator.shapeType = displayShapeType;
        ImageGenerator.boards = boards;
        ImageGenerator.CreateBoardListSimple();
    }

}
