/*
 * Holds one spot as public mutable fields; its lists are created up front, so loaders append to
 * them rather than assigning them, and they are never null by default.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

/**
 * One spot of a loaded composition: its name, how it is played and its frames.
 */
public class CompositionSpot {
    /**
     * Sent to the display as the spot name. "OFF_<version>_<LANG>" carries the composition
     * version and language, and the part before the first underscore names the card.
     */
    public String Name = "";
    /**
     * Position in the composition once loaded. The old layouts first store the title length here.
     */
    public short Number;
    public int Repeats;
    public byte Hour;
    public byte Minute;
    public byte Day;
    public ArrayList<CompositionFrame> Frames = new ArrayList<>();
    /**
     * Weekly windows in which the spot is played, with days 0..6.
     */
    public ArrayList<SchedulerData> schedule = new ArrayList<>();
}
