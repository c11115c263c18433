/*
 * Holds one frame as plain mutable fields, arranged as a tree: a frame owns a SpecialFrame, which
 * owns mono items (each with a SimpleItem and a ClockItem) or one ColorItem built from ColorRGB
 * values. Every nested object is created up front except the ColorItem, which stays null until
 * CreateColorFrame. AddMonoFrame is the only method that changes state beyond a single field.
 */
package pl.belrolor.rgbcross;

import java.util.ArrayList;

/**
 * One frame of a composition spot. Mono data is one byte per pixel (0..15), colour data is RGB
 * triples, both row by row. specialFrame holds what the display draws over the frame itself.
 */
public class CompositionFrame {
    /**
     * Sent as 16 bits, so at most 65535.
     */
    public int Duration;
    public byte[] Data;
    /**
     * Created with the frame, so it is never null by default.
     */
    public SpecialFrame specialFrame = new SpecialFrame();

    /**
     * The display's own items over a frame: mono items, or one colour block. Only a frame with
     * special set is sent with them.
     */
    public static class SpecialFrame {
        public boolean special = false;
        /**
         * Only AddMonoFrame changes this; CreateColorFrame leaves type and special as they are.
         */
        public Localization.DisplayType type = Localization.DisplayType.None;
        public ArrayList<MonoItem> mono = new ArrayList<>();
        /**
         * Null until CreateColorFrame is called.
         */
        public ColorItem color;

        /**
         * Appends a mono item of this type (1-3 a text item, 4 a clock) and marks the frame as a
         * special mono frame, so that the items loaded for it are also sent.
         */
        public void AddMonoFrame(byte type) {
            MonoItem item = new MonoItem();
            item.type = type;
            mono.add(item);
            special = true;
            this.type = Localization.DisplayType.Mono;
        }

        public int GetMonoSize() {
            return mono.size();
        }

        public void CreateColorFrame() {
            // Replaces any earlier item with a new one whose fields are all zero.
            color = new ColorItem();
        }
    }

    /**
     * A mono item at X, Y. Types 1-3 use simple, type 4 uses clock.
     */
    public static class MonoItem {
        public byte type;
        public short X;
        public short Y;
        /**
         * Both are created for every item whatever its type, so neither is ever null.
         */
        public SimpleItem simple = new SimpleItem();
        public ClockItem clock = new ClockItem();
    }

    public static class SimpleItem {
        public byte GMT;
        public byte WinterTime;
        public byte Format;
        public byte Color;
        public byte Font;
        public boolean ShowIcon;

        public byte GetShowIcon() {
            // The byte form of the flag: 1 or 0.
            return (byte)(ShowIcon ? 1 : 0);
        }
    }

    /**
     * A clock item. ClockW and ClockH are its square size in pixels, set only by the old layout.
     */
    public static class ClockItem {
        public byte GMT;
        public byte WinterTime;
        public byte Shape;
        public byte Second;
        public byte Minute;
        public byte Hour;
        public byte Frame;
        public byte Size;
        public short ClockW;
        public short ClockH;
    }

    /**
     * The colour overlay: which of time, date, temperature and clock are shown, where, in which
     * format, font and colour.
     */
    public static class ColorItem {
        public byte IsTime, IsDate, IsTemp, IsClock;
        public short xTime, yTime, xDate, yDate, xTemp, yTemp, xClock, yClock;
        public byte formatTime, formatDate, formatTemp;
        public ColorRGB colorTime = new ColorRGB();
        public ColorRGB colorDate = new ColorRGB();
        public ColorRGB colorTemp = new ColorRGB();
        public ColorRGB colorClockSecondSign = new ColorRGB();
        public ColorRGB colorClockMinuteSign = new ColorRGB();
        public ColorRGB colorClockHourSign = new ColorRGB();
        public ColorRGB colorClockFrame = new ColorRGB();
        public ColorRGB colorClockTable = new ColorRGB();
        public byte opacityClock;
        public boolean opacityClockAllVisible;
        public byte fontTime, fontDate, fontTemp, sizeClock, ShowOrder;
        /**
         * These are ints here, while ClockItem stores its size as shorts.
         */
        public int ClockW, ClockH;
    }

    public static class ColorRGB {
        /**
         * Java bytes are signed, so a channel above 127 reads as negative; mask it with 0xFF to
         * get 0..255.
         */
        public byte R, G, B;
    }
}
