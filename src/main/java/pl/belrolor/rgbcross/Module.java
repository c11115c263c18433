/*
 * Holds everything the app knows about one networked display module: its network identity parsed
 * from discovery replies, the attached device, brightness tables, the on-screen composition and
 * its scheduler. Discovery packets enter through Interprete, InterprateDigi or the two Lantronix
 * readers. These fill the identity fields and record the field types seen in fieldTypes, so that
 * Check can later confirm each one was filled. The product ID then drives IsMono and IsColor,
 * which choose the firmware-to-protocol table used by updateProtocolVersion, and protocolVersion
 * in turn gates how composition bytes are parsed, which commands are allowed and how
 * applyScheduler writes schedules. Configuration, CComp and scheduler are kept in step: parameter
 * updates rebuild the cards and scheduler from the configuration, and adding or removing spots
 * updates all three.
 */
package pl.belrolor.rgbcross;

import android.content.Context;

import java.net.DatagramPacket;
import java.util.ArrayList;

public class Module {
    /**
     * The attached device; its productID names the module when standalone is false, and its
     * firmware and hardware bytes are what isSameDisplay matches against.
     */
    Device dev;
    /**
     * Card list shown to the user, with position as the selected spot; setCompositionParameters
     * replaces it only when the rebuilt cards differ.
     */
    CrossComposition CComp;
    /**
     * Field type codes in the order they arrived in the last discovery reply; Check walks this
     * list to confirm each named field was actually filled, and a null list makes Check fail.
     */
    byte fieldTypes[];
    String producer = null;
    String productID = null;

    /**
     * Host address of the sender, overwritten by each packet reader.
     */
    String ip;

    /**
     * Total length announced by the packet; zero counts as missing in Check.
     */
    long packetLength = 0;

    /**
     * The zero-filled defaults make the MAC, mask and gate string getters return an empty string
     * until a reply supplies real bytes.
     */
    byte MAC[] = new byte[6];
    int port = 0;
    long baudrate = 0;
    byte mask[] = new byte[4];
    byte gate[] = new byte[4];

    byte firmware[];
    byte productCode[];

    long memory;


    /**
     * Chooses whose product ID names the module: the one from this module's own reply when true,
     * the attached device's otherwise.
     */
    boolean standalone = false;

    /**
     * Zero until updateProtocolVersion runs, so checkSupport is false and all version-gated
     * features stay off; -1 from the tables also counts as unsupported.
     */
    int protocolVersion;

    /**
     * Set by the packet readers when a length field runs past the packet or disagrees with the
     * real packet length; while it is true the parsed entries are not copied into the fields.
     */
    boolean corrupted = false;
    /**
     * Empty means GetStringName falls back to the localized device name.
     */
    String Name = "";

    /**
     * Both constructors create an empty composition, device, brightness and configuration and a
     * scheduler for zero spots, so the getters work before any data arrives.
     */
    public Module(String address, int p) {
        ip = address;
        port = p;
        CComp = new CrossComposition();
        dev = new Device();
        protocolVersion = 0;
        brightnessSettings = new Brightness();
        configuration = new Configuration();
        scheduler = new Scheduler(0);
    }

    public Module() {
        ip = "";
        CComp = new CrossComposition();
        dev = new Device();
        protocolVersion = 0;
        brightnessSettings = new Brightness();
        configuration = new Configuration();
        scheduler = new Scheduler(0);
    }

    /**
     * Owned by this module; setBrightness copies into this object instead of replacing it.
     */
    Brightness brightnessSettings;

    /**
     * Builds a fresh holder from the getters and the mode, so assigning fields on the returned
     * object does not reassign fields of brightnessSettings.
     */
    public Brightness getBrightness() {
        Brightness b = new Brightness();
        b.brightness = brightnessSettings.getBrightness();
        b.brightnessValues = brightnessSettings.getBrightnessValues();
        b.brightnessLimits = brightnessSettings.getBrightnessLimits();
        b.brightnessMode = brightnessSettings.brightnessMode;
        return b;
    }

    /**
     * Looks up the number in the mono or colour table, chosen by the current product name; any
     * positive protocol level means supported. For example, firmware 120 gives 4 on a mono module
     * and 3 on a colour one, while 135 gives -1 on both. A module that is neither mono nor colour
     * is judged by the colour table.
     */
    public boolean checkFirmwareCompability(int firmware) {
        int ver = 0;
        if (IsMono()) {
            ver = MonoProtocolVersion(firmware);
        } else {
            ver = ColorProtocolVersion(firmware);
        }

        if (ver > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must run after the product name is known, through AddDevice or a discovery reply, because
     * IsMono decides which table maps the device's firmware number; the result gates parsing and
     * commands throughout this class.
     */
    public void updateProtocolVersion() {
        if (IsMono()) {
            protocolVersion = MonoProtocolVersion(this.dev.GetFirmwareInt());
        } else {
            protocolVersion = ColorProtocolVersion(this.dev.GetFirmwareInt());
        }
    }

    /**
     * A null argument leaves the current settings unchanged.
     */
    public void setBrightness(Brightness brightnessSettings) {
        if (brightnessSettings != null) {
            this.brightnessSettings.brightnessMode = brightnessSettings.brightnessMode;
            this.brightnessSettings.brightness = brightnessSettings.getBrightness();
            this.brightnessSettings.brightnessLimits = brightnessSettings.getBrightnessLimits();
            this.brightnessSettings.brightnessValues = brightnessSettings.getBrightnessValues();
        }
    }

    public int[] getBrightnessArray() {
        return brightnessSettings.getAsArray();
    }

    /**
     * Compares only the parts the argument carries: a null table, value list or limit list in the
     * argument is skipped, and loop bounds come from the argument's arrays. Returns false at the
     * first differing entry and true otherwise, so an argument with all three null always matches.
     */
    public boolean checkBrightness(Brightness brightnessSettings) {
        if (brightnessSettings.brightness != null) {
            for (int i = 0; i < brightnessSettings.brightness.length; i++) {
                for (int j = 0; j < brightnessSettings.brightness[i].length; j++) {
                    if (this.brightnessSettings.brightness[i][j] != brightnessSettings.brightness[i][j]) {
                        return false;
                    }
                }
            }
        }

        if (brightnessSettings.brightnessLimits != null) {
            for (int i = 0; i < brightnessSettings.brightnessLimits.length; i++) {
                if (this.brightnessSettings.brightnessLimits[i] != brightnessSettings.brightnessLimits[i]) {
                    return false;
                }
            }
        }

        if (brightnessSettings.brightnessValues != null) {
            for (int i = 0; i < brightnessSettings.brightnessValues.length; i++) {
                if (this.brightnessSettings.brightnessValues[i] != brightnessSettings.brightnessValues[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gives the lowercase localized label for the current mode, with the Unknown label for any
     * mode other than daily or weekly.
     */
    String GetBrightnessMode() {
        switch (brightnessSettings.brightnessMode) {
            case Daily:
                return Localization.GetLabelText(Localization.Label.Daily, Localization.Capitalize.LowerCase);
            case Weekly:
                return Localization.GetLabelText(Localization.Label.Weekly, Localization.Capitalize.LowerCase);
            default:
                return Localization.GetLabelText(Localization.Label.Unknown, Localization.Capitalize.LowerCase);
        }
    }

    public boolean isDaily() {
        if(brightnessSettings.brightnessMode == Localization.brightness.Daily) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Reads brightness from a raw settings block, which must hold at least 1142 bytes since the
     * last limit sits at 1141. Arrays missing on brightnessSettings are created with fixed sizes;
     * existing arrays are overwritten in place.
     */
    void setBrightness(byte data[]) {
        // brightness table: 7 days x 24 hours, starting at offset 966
        int index = 966;
        if (this.brightnessSettings == null) {
            brightnessSettings = new Brightness();
        }
        if (this.brightnessSettings.brightness == null) {
            this.brightnessSettings.brightness = new byte[7][24];
        }
        // Flat index i maps to day i / 24 and hour i % 24, so i = 25 fills day 1, hour 1, from
        // byte 991.
        for (int i = 0; i < 24 * 7; i++) {
            this.brightnessSettings.brightness[i / 24][i % 24] = data[index + i];
        }

        // The mode flag sits right after the table, since 966 + 7 * 24 = 1134; only the value 1
        // means daily, and any other value means weekly.
        if(data[1134] == 1) {
            brightnessSettings.brightnessMode = Localization.brightness.Daily;
        } else {
            brightnessSettings.brightnessMode = Localization.brightness.Weekly;
        }

        // Four values follow at 1135 to 1138, then three limits at 1139 to 1141.
        index = 1135;
        if (this.brightnessSettings.brightnessValues == null) {
            this.brightnessSettings.brightnessValues = new int[4];
        }
        for (int i = 0; i < brightnessSettings.brightnessValues.length; i++) {
            this.brightnessSettings.brightnessValues[i] = (data[index + i]);
        }
        index = 1139;
        if (this.brightnessSettings.brightnessLimits == null) {
            this.brightnessSettings.brightnessLimits = new int[3];
        }
        for (int i = 0; i < brightnessSettings.brightnessLimits.length; i++) {
            this.brightnessSettings.brightnessLimits[i] = data[index + i];
        }
    }

    public void setName(String name) {
        this.Name = name;
    }

    /**
     * Any position outside the card list, such as a negative one, gives "-" instead of throwing.
     */
    String GetCurrentSpotName() {
        if (getCurrentSpot() >= 0 && getCurrentSpot() < CComp.cards.size()) {
            return CComp.cards.get(getCurrentSpot()).title;
        } else {
            return "-";
        }
    }

    public void SelectCards() {
        CComp.SelectCards();
    }

    /**
     * Resets fieldTypes to a single port entry, so a later Check only verifies that the port is
     * non-zero.
     */
    public void setConnection(String address, int p) {
        ip = address;
        port = p;
        fieldTypes = new byte[1];
        fieldTypes[0] = 4;
    }

    /**
     * Sets the display type only for mono or colour product names; other names leave it as it was.
     */
    void AddDevice(Device device)
    {
        dev = device;
        if (IsMono()) configuration.displayType = Localization.DisplayType.Mono;
        if (IsColor()) configuration.displayType = Localization.DisplayType.Color;
    }

    /**
     * protocolVersion is 0 before updateProtocolVersion and -1 for unlisted firmware, so both
     * count as unsupported.
     */
    boolean checkSupport() {
        return protocolVersion > 0;
    }

    int GetProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Known producer strings map to entries 0 to 2 of the Producer string array; any other
     * producer is shown as received, and a missing one as "ERROR".
     */
    String GetProducerString(Context context) {
        if (producer == null) {
            return "ERROR";
        } else {
            switch (producer) {
                case "RGB": {
                    return context.getResources().getStringArray(R.array.Producer)[0];
                }
                case "Lantronix": {
                    return context.getResources().getStringArray(R.array.Producer)[1];
                }
                case "DIGI": {
                    return context.getResources().getStringArray(R.array.Producer)[2];
                }
                default: {
                    return producer;
                }
            }
        }
    }

    /**
     * Falls back to the raw productID, which may be null, when findName does not recognise it.
     */
    String GetProductIDLocal(Context context) {
        Localization.DevName name = findName(productID);
        switch (name) {
            case Unknown: {
                return productID;
            }
            default: {
                return Localization.GetDevName(findName(productID));
            }
        }
    }

    /**
     * Returns an empty string when every byte is zero, otherwise colon-separated uppercase hex
     * pairs; for example, bytes 0x00 0x1A 0x2B 0x3C 0x4D 0x5E give "00:1A:2B:3C:4D:5E".
     */
    String GetMACString() {

        int count = 0;
        for (int i = 0; i < MAC.length; i++) {
            if (MAC[i] != 0) {
                count++;
            }
        }
        String address = "";
        if (count == 0) {
            return address;
        }
        for (int i = 0; i < MAC.length; i++) {
            if (i != 0) address += ":";
            address += String.format("%02x", MAC[i]);
        }
        return address.toUpperCase();
    }

    String GetPortString() {
        return Integer.toString(port);
    }

    String GetBaudrateString() {
        return Long.toString(baudrate);
    }

    String GetMaskString() {
        int count = 0;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != 0) {
                count++;
            }
        }
        String address = "";
        if (count == 0) {
            return address;
        }
        for (int i = 0; i < mask.length; i++) {
            if (i != 0) address += ".";
            address += Integer.toString(mask[i] & 0xff);
        }
        return address.toUpperCase();
    }

    /**
     * Formats the gateway bytes the same way as the mask.
     */
    String GetGateString() {
        int count = 0;
        for (int i = 0; i < gate.length; i++) {
            if (gate[i] != 0) {
                count++;
            }
        }
        String address = "";
        if (count == 0) {
            return address;
        }
        for (int i = 0; i < gate.length; i++) {
            if (i != 0) address += ".";
            address += Integer.toString(gate[i] & 0xff);
        }
        return address.toUpperCase();
    }

    /**
     * RGB firmware is two numeric bytes shown as major.minor, with the minor padded to two digits:
     * {1, 5} gives "1.05" and {1, 12} gives "1.12". Lantronix and DIGI firmware is text, one
     * character per byte. Any other producer gives an empty string, and a missing producer gives
     * "ERROR".
     */
    String GetFirmwareString() {
        if (producer == null) {
            return "ERROR";
        } else {
            switch (producer) {
                case "RGB": {
                    if (firmware[1] < 10) {
                        return Integer.toString(firmware[0]) + "." + "0" + Integer.toString(firmware[1]);
                    } else {
                        return Integer.toString(firmware[0]) + "." + Integer.toString(firmware[1]);
                    }
                }
                case "Lantronix":
                case "DIGI": {
                    String firmwareString = "";
                    for (int i = 0; i < firmware.length; i++) {
                        firmwareString += (char) firmware[i];
                    }
                    return firmwareString;
                }
                default: {
                    return "";
                }
            }


        }
    }

    /**
     * Treats each byte as one character; a null productCode gives "ERROR".
     */
    public String GetProductCodeString() {
        if (productCode != null) {
            String productCodeStr = "";
            for (int i = 0; i < productCode.length; i++) {
                productCodeStr += (char) productCode[i];
            }
            return productCodeStr;
        } else {
            return "ERROR";
        }
    }

    public String GetMemoryString() {
        return Long.toString(memory);
    }

    public String GetIPString() {
        return ip;
    }

    // Each entry starts with its field type, followed by the field bytes.
    private void FillDevice(ArrayList<ArrayList<Byte>> data) {
        // Fills the identity fields from type-tagged entries as built by Interprete. Numeric
        // fields 2, 4, 5 and 10 are read big-endian from the bytes after the tag, so entry [2,
        // 0x01, 0x20] gives 0x0120 = 288. Byte fields 3, 6, 7, 8 and 9 take the bytes after the
        // tag as they are, and fields 0 and 1 become strings. Tags above 11 are recorded in
        // fieldTypes but otherwise ignored, which later makes Check fail.
        ArrayList<Byte> buffer = new ArrayList<Byte>();
        fieldTypes = new byte[data.size()];
        for (int j = 0; j < data.size(); j++) {
            buffer = data.get(j);

            fieldTypes[j] = buffer.get(0);

            switch (buffer.get(0)) {
                case 0:
                    byte fieldBytes[] = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }
                    // Keeps every byte, zeros included, unlike the product ID below, which drops
                    // zero bytes.
                    producer = new String(fieldBytes);
                    break;
                case 1:
                    fieldBytes = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }
                    productID = new String();
                    for (int i = 0; i < fieldBytes.length; i++) {
                        if (fieldBytes[i] != 0) {
                            productID += (char) fieldBytes[i];
                        }
                    }
                    break;
                case 2:
                    packetLength = 0;
                    for (int i = 1; i < buffer.size(); i++) {
                        packetLength += ((buffer.get(i) & 0xFF) << ((buffer.size() - i - 1) * 8));
                    }
                    break;
                case 3:
                    fieldBytes = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }

                    MAC = new byte[fieldBytes.length];
                    MAC = fieldBytes;
                    break;
                case 4:
                    port = 0;
                    for (int i = 1; i < buffer.size(); i++) {
                        port += ((buffer.get(i) & 0xFF) << ((buffer.size() - i - 1) * 8));
                    }
                    break;
                case 5:
                    baudrate = 0;
                    for (int i = 1; i < buffer.size(); i++) {
                        baudrate += ((buffer.get(i) & 0xFF) << ((buffer.size() - i - 1) * 8));
                    }
                    break;
                case 6:
                    fieldBytes = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }

                    mask = new byte[fieldBytes.length];
                    mask = fieldBytes;
                    break;
                case 7:
                    fieldBytes = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }

                    gate = new byte[fieldBytes.length];
                    gate = fieldBytes;
                    break;
                case 8:
                    fieldBytes = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }

                    firmware = new byte[fieldBytes.length];
                    firmware = fieldBytes;
                    break;
                case 9:
                    fieldBytes = new byte[buffer.size() - 1];
                    for (int i = 1; i < buffer.size(); i++) {
                        fieldBytes[i - 1] = buffer.get(i);
                    }

                    productCode = new byte[fieldBytes.length];
                    productCode = fieldBytes;
                    break;
                case 10:
                    memory = 0;
                    for (int i = 1; i < buffer.size(); i++) {
                        memory += ((buffer.get(i) & 0xFF) << ((buffer.size() - i - 1) * 8));
                    }
                    break;
                case 11:
                    // Only the marker 0xAA means standalone; any other byte clears the flag, which
                    // then fails Check for this field.
                    if (buffer.get(1) == (byte) 0xAA) {
                        standalone = true;
                    } else {
                        standalone = false;
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Maps an exact, case-sensitive product ID to its device name; "None", any unlisted ID and
     * null all give Unknown.
     */
    public static Localization.DevName findName(String prodID) {
        if (prodID != null) {
            switch (prodID) {
                case "Mn":
                    return Localization.DevName.Mn;
                case "Mn4G":
                    return Localization.DevName.Mn4G;
                case "Mn5G":
                    return Localization.DevName.Mn5G;
                case "Tx":
                    return Localization.DevName.Tx;
                case "Py":
                    return Localization.DevName.Py;
                case "PYL2":
                    return Localization.DevName.PYL2;
                case "PYL3":
                    return Localization.DevName.PYL3;
                case "Ko":
                    return Localization.DevName.Ko;
                case "Ko2":
                    return Localization.DevName.Ko2;
                case "Ko5G":
                    return Localization.DevName.Ko5G;
                case "Mn4a":
                    return Localization.DevName.Mn4a;
                case "TXT3":
                    return Localization.DevName.TXT3;
                case "LC2":
                    return Localization.DevName.LC2;
                case "NB1":
                    return Localization.DevName.NB1;
                case "TB1":
                    return Localization.DevName.TB1;
                case "ADR1":
                    return Localization.DevName.ADR1;
                case "BCR1":
                    return Localization.DevName.BCR1;
                case "CLKB":
                    return Localization.DevName.CLKB;
                case "CLKC":
                    return Localization.DevName.CLKC;
                case "DRPX":
                    return Localization.DevName.DRPX;
                case "DEVX":
                    return Localization.DevName.DEVX;
                case "LNS1":
                    return Localization.DevName.LNS1;
                case "AD51":
                    return Localization.DevName.AD51;
                case "AB1":
                    return Localization.DevName.AB1;
                case "WS1":
                    return Localization.DevName.WS1;
                case "WAG2":
                    return Localization.DevName.WAG2;
                case "AM51":
                    return Localization.DevName.AM51;
                case "None":
                default:
                    return Localization.DevName.Unknown;
            }
        } else {
            return Localization.DevName.Unknown;
        }

    }

    /**
     * A user-set Name wins; otherwise the localized name for the product ID chosen by getName is
     * returned.
     */
    public String GetStringName() {
        if (Name.equals("")) {
            return Localization.GetDevName(getName());
        } else {
            return Name;
        }
    }

    public static Localization.DevName getName(String prodID) {
        return findName(prodID);
    }

    /**
     * A standalone module is named by the product ID from its own discovery reply, otherwise by
     * the attached device's, so IsMono, IsColor and everything they gate depend on standalone and
     * on which ID has been filled.
     */
    public Localization.DevName getName() {
        Localization.DevName name = null;
        if (standalone) {
            name = findName(productID);
        } else {
            name = findName(dev.productID);
        }
        return name;
    }

    /**
     * Unlike IsColor, every non-mono name, Unknown included, is reported as colour.
     */
    public Localization.DisplayType CheckDisplayType() {
        switch (getName()) {
            case Mn:
            case Mn4a:
            case Mn4G:
            case Mn5G:
                return Localization.DisplayType.Mono;
            case Ko:
            case Ko2:
            case Ko5G:
            default:
                return Localization.DisplayType.Color;
        }
    }

    /**
     * Unknown names count as neither mono nor colour here.
     */
    public boolean IsMono() {
        switch (getName()) {
            case Mn:
            case Mn4a:
            case Mn4G:
            case Mn5G:
                return true;
            default:
                return false;
        }
    }

    public boolean IsColor() {
        switch (getName()) {
            case Ko:
            case Ko2:
            case Ko5G:
                return true;
            default:
                return false;
        }
    }

    /**
     * Walks the recorded field types and fails if any of them is still at its empty value (null,
     * or zero for the numbers), if type 11 arrived without standalone being set, or if a type
     * outside 0 to 11 is listed. A null fieldTypes fails at once; an empty array passes.
     */
    public boolean Check() {
        boolean correct = true;
        if (fieldTypes == null) {
            correct = false;
            return correct;
        }
        for (int i = 0; i < fieldTypes.length; i++) {
            switch (fieldTypes[i]) {
                case 0:
                    if (producer == null) {
                        correct = false;
                    }
                    break;
                case 1:
                    if (productID == null) {
                        correct = false;
                    }
                    break;
                case 2:
                    if (packetLength == 0) {
                        correct = false;
                    }
                    break;
                case 3:
                    if (MAC == null) {
                        correct = false;
                    }
                    break;
                case 4:
                    if (port == 0) {
                        correct = false;
                    }
                    break;
                case 5:
                    if (baudrate == 0) {
                        correct = false;
                    }
                    break;
                case 6:
                    if (mask == null) {
                        correct = false;
                    }
                    break;
                case 7:
                    if (gate == null) {
                        correct = false;
                    }
                    break;
                case 8:
                    if (firmware == null) {
                        correct = false;
                    }
                    break;
                case 9:
                    if (productCode == null) {
                        correct = false;
                    }
                    break;
                case 10:
                    if (memory == 0) {
                        correct = false;
                    }
                    break;
                case 11:
                    if (standalone != true) {
                        correct = false;
                    }
                    break;
                default:
                    correct = false;
                    break;
            }
        }
        return correct;
    }

    public boolean GetStandAlone() {
        return standalone;
    }

    /**
     * Parses a DIGI discovery reply. The first four bytes, minus zero bytes, form the producer,
     * and type-length-value entries follow from byte 4, each kept with its type byte in front so
     * FillDeviceDigi can dispatch on it. The type 0 entry carries the payload length, which must
     * equal the packet length minus 8, and from then on the loop stops at that length plus 8.
     * FillDeviceDigi replaces the producer with DIGI, so the header text stays only when the
     * packet is corrupted.
     */
    public void InterprateDigi(DatagramPacket packet) {
        byte data[] = packet.getData();
        ip = packet.getAddress().getHostAddress();
        ArrayList<ArrayList<Byte>> devices = new ArrayList<ArrayList<Byte>>();
        int index = 0;
        long range = packet.getLength();
        producer = new String();
        for (int i = 0; i < 4; i++) {
            if (data[i] != (byte) 0x00) {
                producer += (char) data[i];
            }
        }
        index = 4;
        while (index < range + 8) {
            // Stops with corrupted set when the type and length bytes would run past the packet.
            if (index + 2 > packet.getLength()) {
                corrupted = true;
                break;
            }
            int type = data[index] & 0xFF;
            index++;
            int length = data[index] & 0xFF;
            index++;
            // A length that runs past the received bytes also marks the packet corrupted, as with
            // length 10 read at index 30 of a 35-byte packet.
            if (index + length > packet.getLength()) {
                corrupted = true;
                break;
            }

            ArrayList<Byte> buffer = new ArrayList<Byte>();
            buffer.add(data[index - 2]);
            for (int a = 0; a < length; a++) {
                buffer.add(data[index + a]);
            }
            index += length;
            // For example, a type 0 entry with data 0x00 0x2A gives range 42, which is accepted
            // only for a 50-byte packet.
            if (type == 0) {
                range = 0;
                for (int i = 1; i < buffer.size(); i++) {
                    range += ((buffer.get(i) & 0xFF) << ((buffer.size() - i - 1) * 8));
                }
                if (range + 8 != packet.getLength()) {
                    corrupted = true;
                }
            }
            devices.add(buffer);
        }
        if (!corrupted) {
            FillDeviceDigi(devices);
        }
    }

    /**
     * Translates DIGI field codes into this class's own field type numbers, so that Check and the
     * getters treat DIGI and native modules alike: 0x00 becomes 2, 0x01 becomes 3, 0x03 becomes 6,
     * 0x08 becomes 8, 0x0B becomes 7 and 0x0D becomes 9. The packet length adds 8 to the declared
     * payload length, and standalone is forced off.
     */
    public void FillDeviceDigi(ArrayList<ArrayList<Byte>> data) {
        ArrayList<Byte> buffer = new ArrayList<Byte>();

        int filledIndex = 0;
        byte tempIndex[] = new byte[data.size()];
        producer = new String("DIGI");
        standalone = false;
        for (int i = 0; i < data.size(); i++) {
            buffer = data.get(i);

            switch (buffer.get(0)) {
                case (byte) (0x00): {
                    tempIndex[i] = 2;
                    packetLength = 8;
                    for (int j = 1; j < buffer.size(); j++) {
                        packetLength += ((buffer.get(j) & 0xFF) << ((buffer.size() - j - 1) * 8));
                    }
                    break;
                }
                case (byte) (0x01): {
                    tempIndex[i] = 3;
                    byte fieldBytes[] = new byte[buffer.size() - 1];
                    for (int j = 1; j < buffer.size(); j++) {
                        fieldBytes[j - 1] = buffer.get(j);
                    }

                    MAC = new byte[fieldBytes.length];
                    MAC = fieldBytes;
                    break;
                }
                case (byte) (0x03): {
                    tempIndex[i] = 6;
                    byte fieldBytes[] = new byte[buffer.size() - 1];
                    for (int j = 1; j < buffer.size(); j++) {
                        fieldBytes[j - 1] = buffer.get(j);
                    }

                    mask = new byte[fieldBytes.length];
                    mask = fieldBytes;
                    break;
                }
                case (byte) (0x08): {
                    tempIndex[i] = 8;
                    byte fieldBytes[] = new byte[buffer.size() - 1];
                    for (int j = 1; j < buffer.size(); j++) {
                        fieldBytes[j - 1] = buffer.get(j);
                    }

                    firmware = new byte[fieldBytes.length];
                    firmware = fieldBytes;
                    break;
                }
                case (byte) (0x0B): {
                    tempIndex[i] = 7;
                    byte fieldBytes[] = new byte[buffer.size() - 1];
                    for (int j = 1; j < buffer.size(); j++) {
                        fieldBytes[j - 1] = buffer.get(j);
                    }

                    gate = new byte[fieldBytes.length];
                    gate = fieldBytes;
                    break;
                }
                case (byte) (0x0D): {
                    tempIndex[i] = 9;
                    byte fieldBytes[] = new byte[buffer.size() - 1];
                    for (int j = 1; j < buffer.size(); j++) {
                        fieldBytes[j - 1] = buffer.get(j);
                    }

                    productCode = new byte[fieldBytes.length];
                    productCode = fieldBytes;
                    break;
                }
                // Skipped entries leave tempIndex at 0, a value no mapped type uses, so the
                // compaction below can drop them.
                default:
                    // unknown field types are not counted
                    continue;

            }
            filledIndex++;
        }
        // Compacts the nonzero codes in arrival order: entries 0x00, 0x05, 0x01 give tempIndex [2,
        // 0, 3] and fieldTypes [2, 3].
        fieldTypes = new byte[filledIndex];
        filledIndex = 0;
        int devIndex = 0;
        while (filledIndex < fieldTypes.length) {
            if (tempIndex[devIndex] > 0) {
                fieldTypes[filledIndex] = tempIndex[devIndex];
                filledIndex++;
            }
            devIndex++;
        }
    }

    /**
     * Reads the first Lantronix reply at fixed offsets: the product ID from bytes 8 and 9 with
     * zero bytes dropped, and the MAC from bytes 24 to 29. fieldTypes gets four slots, but only
     * three are set here; the fourth stays 0 until InterprateLantronix2 writes the firmware type.
     */
    public void InterprateLantronix1(DatagramPacket packet) {
        byte data[] = packet.getData();
        ip = packet.getAddress().getHostAddress();
        fieldTypes = new byte[4];
        fieldTypes[0] = 0;
        producer = "Lantronix";
        fieldTypes[1] = 1;
        productID = new String();
        for (int i = 8; i < 10; i++) {
            if (data[i] != 0) {
                productID += (char) data[i];
            }
        }
        fieldTypes[2] = 3;
        byte mac[] = new byte[6];
        for (int i = 24; i < 30; i++) {
            mac[i - 24] = data[i];
        }
        MAC = mac;
    }

    /**
     * Must follow InterprateLantronix1 on the same module, since it writes slot 3 of the four-slot
     * fieldTypes created there. Copies eight firmware bytes from offsets 16 to 23, which
     * GetFirmwareString shows as text.
     */
    public void InterprateLantronix2(DatagramPacket packet) {
        byte data[] = packet.getData();
        fieldTypes[3] = 8;
        firmware = new byte[8];
        for (int i = 16; i < 24; i++) {
            firmware[i - 16] = data[i];
        }
    }

    /**
     * Parses a native discovery reply made of type-length-value entries starting at byte 0, then
     * hands them to FillDevice when nothing was marked corrupted. A type above 11, or a length
     * running past the packet, ends parsing as corrupted. The type 2 entry declares the whole
     * packet length, which must match the received length exactly and from then on bounds the
     * loop.
     */
    public void Interprete(DatagramPacket packet) {
        byte data[] = packet.getData();
        ip = packet.getAddress().getHostAddress();
        ArrayList<ArrayList<Byte>> devices = new ArrayList<ArrayList<Byte>>();
        int index = 0;
        long range = packet.getLength();

        while (index < range) {
            int type = data[index] & 0xFF;

            index++;
            int length = data[index] & 0xFF;
            index++;
            if (type > 11) {
                corrupted = true;
                break;
            }
            if (index + length > packet.getLength()) {
                corrupted = true;
                break;
            }
            ArrayList<Byte> buffer = new ArrayList<Byte>();
            buffer.add(data[index - 2]);
            for (int a = 0; a < length; a++) {
                buffer.add(data[index + a]);
            }
            index += length;
            // For example, data 0x00 0x30 gives 48, which is accepted only for a 48-byte packet.
            if (type == 2) {
                range = 0;
                for (int i = 1; i < buffer.size(); i++) {
                    range += ((buffer.get(i) & 0xFF) << ((buffer.size() - i - 1) * 8));
                }
                if (range != packet.getLength()) {
                    corrupted = true;
                }
            }
            devices.add(buffer);
        }
        if (!corrupted) {
            FillDevice(devices);
        }
    }

    public void InitCComp() {
        CComp = new CrossComposition();
    }

    /**
     * protocolVersion must already be set, since it selects how data is parsed. When the parsed
     * configuration differs from the current one, the current one is reparsed and the cards
     * rebuilt. CComp is swapped only if the new cards differ, so an equal card set keeps its
     * selected position. When the configuration is unchanged, only the mode is taken over. The
     * scheduler is always rebuilt, and falls back to an empty one for the same spot count when the
     * configuration's schedule cannot be applied.
     */
    public void setCompositionParameters(byte data[]) {
        Configuration tempConfig = new Configuration();
        tempConfig.setParameters(protocolVersion, data);
        if (configuration.compare(tempConfig) == false) {
            configuration.setParameters(protocolVersion, data);
            CrossComposition tempCComp = new CrossComposition();
            tempCComp.SetCards(configuration);
            if (CComp.compare(tempCComp) == false) {
                CComp = tempCComp;
            }
        } else {
            configuration.mode = tempConfig.mode;
        }
        scheduler = new Scheduler(configuration.spotCount);

        if (!scheduler.setParameters(configuration)) {
            scheduler = new Scheduler(configuration.spotCount);
        }
    }

    /**
     * Follows the same flow as setCompositionParameters, using the V2 parsers of Configuration and
     * Scheduler.
     */
    public void setCompositionParametersV2(byte data[]) {
        Configuration tempConfig = new Configuration();
        tempConfig.setParametersV2(protocolVersion, data);
        if (configuration.compare(tempConfig) == false) {
            configuration.setParametersV2(protocolVersion, data);
            CrossComposition tempCComp = new CrossComposition();
            tempCComp.SetCards(configuration);
            if (CComp.compare(tempCComp) == false) {
                CComp = tempCComp;
            }
        } else {
            configuration.mode = tempConfig.mode; 
        }
        scheduler = new Scheduler(configuration.spotCount);
        if (!scheduler.setParametersV2(configuration)) {
            scheduler = new Scheduler(configuration.spotCount);
        }
    }

    /**
     * Parses data only to compare the spot counts, basic and total; every other difference is
     * ignored, and the current configuration is not changed.
     */
    public boolean checkCompositionCompability(byte data[]) {
        Configuration tempConfig = new Configuration();
        tempConfig.setParameters(protocolVersion, data);
        if (configuration.getBasicSpotCount() == tempConfig.getBasicSpotCount() && configuration.spotCount == tempConfig.spotCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * V2 form of the same spot count comparison.
     */
    public boolean checkCompositionCompabilityV2(byte data[]) {
        Configuration tempConfig = new Configuration();
        tempConfig.setParametersV2(protocolVersion, data);
        if (configuration.getBasicSpotCount() == tempConfig.getBasicSpotCount() && configuration.spotCount == tempConfig.spotCount) {
            return true;
        } else {
            return false;
        }
    }

    public Localization.displayMode getCompositionMode() {
        return configuration.mode;
    }

    public void setCompositionMode(Localization.displayMode mode) {
        configuration.mode = mode;
    }

    public int getCurrentSpot() {
        return CComp.position;
    }

    /**
     * Sets the position on the current CComp only; a later swap in setCompositionParameters brings
     * in the new composition's own position.
     */
    public void setCurrentSpot(int spot) {
        CComp.position = spot;
    }


    /**
     * Returns -1 for a card index at or past the end of the card list.
     */
    public int GetOptionSpotNumber(int card) {
        if (CComp.cards.size() > card) {
            return CComp.GetCard(card).GetOptionSpotNumber();
        } else {
            return -1;
        }
    }

    /**
     * Parsed display configuration: size, spot count, mode and per-spot data; it is rewritten by
     * setCompositionParameters and applyScheduler.
     */
    Configuration configuration;

    /**
     * Compares the header of a received block with the attached device: bytes 0 to 3 give the
     * product ID with zero bytes dropped, bytes 4 and 5 the firmware and bytes 6 to 9 the hardware
     * version. A different product ID is reported before any version check, and any single
     * differing version byte gives DifferentDisplayVersion.
     */
    public Localization.Error isSameDisplay(byte data[]) {
        byte display_name[] = new byte[4];
        byte firmware_version[] = new byte[2];
        byte hardware_version[] = new byte[4];

        for (int i = 0; i < 4; i++) {
            display_name[i] = data[i];
        }

        String prodID = new String();
        for (int i = 0; i < display_name.length; i++) {
            if (display_name[i] != 0) {
                prodID += (char) display_name[i];
            }
        }
        if (!prodID.equals(dev.productID)) {
            return Localization.Error.IncorectDeviceDetected;
        }
        {
            firmware_version[0] = data[4];
            firmware_version[1] = data[5];

            hardware_version[0] = data[6];
            hardware_version[1] = data[7];
            hardware_version[2] = data[8];
            hardware_version[3] = data[9];

            if (dev.firmware[0] == firmware_version[0] && dev.firmware[1] == firmware_version[1] && dev.hardware[0] == hardware_version[0] && dev.hardware[1] == hardware_version[1]
                    && dev.hardware[2] == hardware_version[2] && dev.hardware[3] == hardware_version[3]) {
                return Localization.Error.None;
            } else {
                return Localization.Error.DifferentDisplayVersion;
            }
        }
    }

    /**
     * Only mono modules at protocol 3 or above can switch modes; colour modules never qualify,
     * whatever their protocol.
     */
    public boolean canChangeMode() {
        if (IsMono() && protocolVersion >= 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Protocol 4 and above selects the newer composition array layout in getCompositionAsArray.
     */
    private boolean canUseNewCompChange() {
        return protocolVersion > 3;
    }

    /**
     * In the tables below, only mono firmware 126 to 134 reaches protocol 6.
     */
    public boolean canUseProtocol6Command() {
        return protocolVersion >= 6;
    }

    /**
     * Day-by-day spot plan edited by the user; it is rebuilt for the current spot count whenever
     * composition parameters arrive, and written into configuration by applyScheduler.
     */
    Scheduler scheduler;

    public int[] getCompositionAsArrayV2() {
        return configuration.getAsArrayV2();
    }

    /**
     * The flag passed through chooses between the two layouts Configuration can produce.
     */
    public int[] getCompositionAsArray() {
        return configuration.getAsArray(canUseNewCompChange());
    }

    public int[] getCompositionAsArray(int spot) {
        return configuration.getAsArray(spot, canUseNewCompChange());
    }


    /**
     * Turns an underscore-separated spot title into display text. Without an underscore, the whole
     * title goes through GetSpotTitle. Otherwise the first segment is looked up as the spot title.
     * If that equals the CustomM label, two more segments are dropped and the rest is returned as
     * is, so "P_x_y_My_name" gives "My_name". Any other title gets each remaining segment
     * translated by GetSpecialText and appended after a space.
     */
    public String GetTitle(String title) {
        String specialTitle = "";
        if (title.indexOf("_") >= 0) {
            specialTitle = Localization.GetSpotTitle(title.substring(0, title.indexOf("_")));
            title = title.substring(title.indexOf("_") + 1, title.length());
            if (specialTitle.equals(Localization.GetLabelText(Localization.Label.CustomM, Localization.Capitalize.CapitalizeFirst))) {
                title = title.substring(title.indexOf("_") + 1, title.length());
                return title.substring(title.indexOf("_") + 1, title.length());
            } else {
                while (title.length() > 0) {
                    if (title.indexOf('_') >= 0) {
                        // For the OFF title, the loop stops at the first segment whose special
                        // text parses as an integer, so that segment and everything after it are
                        // left out; a last segment without an underscore is appended without this
                        // check.
                        if (specialTitle.equals(Localization.GetSpotTitle("OFF"))) {
                            try {
                                String numberString = Localization.GetSpecialText(title.substring(0, title.indexOf("_")));
                                Integer.parseInt(numberString);
                                break;
                            } catch (NumberFormatException nfe) {
                                specialTitle += " " + Localization.GetSpecialText(title.substring(0, title.indexOf("_")));
                            }
                        } else {
                            specialTitle += " " + Localization.GetSpecialText(title.substring(0, title.indexOf("_")));
                        }
                        title = title.substring(title.indexOf("_") + 1, title.length());
                    } else {
                        specialTitle += " " + Localization.GetSpecialText(title);
                        title = "";
                    }

                }
            }
        } else {
            specialTitle = Localization.GetSpotTitle(title);
        }
        return specialTitle;
    }

    /**
     * Writes the scheduler into configuration, and returns false if a period would end at or
     * before its own start on the same day.
     */
    public boolean applyScheduler() {
        // From protocol 6 on, every spot's list of timed entries is cleared and rebuilt from the
        // periods; a false return leaves those lists part-way rebuilt and the mode untouched.
        if(protocolVersion >= 6) {
            {
                for(int j = 0;j < configuration.spotData.size();j++) {
                    configuration.spotData.get(j).scheduleData.clear();
                }
            }
            for(int i = 0;i < scheduler.days.size();i++)
            {
                for(int j = 0;j < scheduler.days.get(i).periods.size();j++)
                {
                    // One SchedulerData is made per period, and that same object is added to every
                    // spot listed in the period.
                    SchedulerData scheduleData = new SchedulerData();
                    scheduleData.startDay = i;
                    scheduleData.startHour = scheduler.days.get(i).periods.get(j).hour;
                    scheduleData.startMinute = scheduler.days.get(i).periods.get(j).minute;
                    // Periods with no spots are passed over as end points: 08:00 with spot 1,
                    // 12:00 with no spots and 18:00 with spot 2 make the 08:00 entry run to 18:00.
                    if(j < scheduler.days.get(i).periods.size() - 1)
                    {
                        // the period ends where the next period with spots starts, or at the start of the next day
                        boolean found = false;
                        for(int k = j + 1;k < scheduler.days.get(i).periods.size();k++)
                        {
                            if(scheduler.days.get(i).periods.get(k).spots.size() > 0)
                            {
                                scheduleData.endHour = scheduler.days.get(i).periods.get(k).hour;
                                scheduleData.endMinute = scheduler.days.get(i).periods.get(k).minute;
                                scheduleData.endDay = i;
                                found = true;
                                break;
                            }
                        }
                        if(!found) {
                            // Day 6 wraps to day 0; this reads period 0 of the next day, so every
                            // day needs at least one period.
                            int nextDay = i + 1;
                            if(nextDay >= 7) {
                                nextDay = 0;
                            }
                            scheduleData.endHour = scheduler.days.get(nextDay).periods.get(0).hour;
                            scheduleData.endMinute = scheduler.days.get(nextDay).periods.get(0).minute;
                            scheduleData.endDay = nextDay;
                        }
                    }
                    else {
                        int nextDay = i + 1;
                        if(nextDay >= 7) {
                            nextDay = 0;
                        }
                        scheduleData.endHour = scheduler.days.get(nextDay).periods.get(0).hour;
                        scheduleData.endMinute = scheduler.days.get(nextDay).periods.get(0).minute;
                        scheduleData.endDay = nextDay;
                    }

                    // Only same-day periods are checked, so an end on a later day, including the
                    // wrap from day 6 to day 0, always passes.
                    if(scheduleData.startDay == scheduleData.endDay && scheduleData.startHour * 60 + scheduleData.startMinute >= scheduleData.endHour * 60 + scheduleData.endMinute) {
                        return false;
                    }
                    for(int k = 0; k < scheduler.days.get(i).periods.get(j).spots.size(); k++) {
                        int spotId = scheduler.days.get(i).periods.get(j).spots.get(k);
                        configuration.spotData.get(spotId).scheduleData.add(scheduleData);
                    }
                }
            }
        } else {
            // Before protocol 6, each spot gets one start time per weekday: the day time for spots
            // in the day list, the night time for spots in the night list, and 0xFF for both hour
            // and minute otherwise.
            for(int i = 0;i < scheduler.days.size();i++) {
                int hourDay = scheduler.days.get(i).hourDay;
                int minuteDay = scheduler.days.get(i).minuteDay;

                int hourNight = scheduler.days.get(i).hourNight;
                int minuteNight = scheduler.days.get(i).minuteNight;

                int[] spotState = new int[configuration.spotCount];
                for(int j = 0;j < scheduler.days.get(i).day.size();j++) {
                    spotState[scheduler.days.get(i).day.get(j)] = 1;
                }
                // Night is written after day, so a spot in both lists takes the night time.
                for(int j = 0;j < scheduler.days.get(i).night.size();j++) {
                    spotState[scheduler.days.get(i).night.get(j)] = 2;
                }

                for(int j = 0;j < configuration.spotCount;j++) {
                    // The weekly mode of every spot is reset to 0 on each day processed.
                    configuration.spotData.get(j).spotModeWeekly = 0;
                    switch(spotState[j]) {
                        case 1: {
                            configuration.spotData.get(j).weekly[i].hour = hourDay;
                            configuration.spotData.get(j).weekly[i].minute = minuteDay;
                            break;
                        }
                        case 2:{
                            configuration.spotData.get(j).weekly[i].hour = hourNight;
                            configuration.spotData.get(j).weekly[i].minute = minuteNight;
                            break;
                        }
                        default: {
                            configuration.spotData.get(j).weekly[i].hour = 0xFF;
                            configuration.spotData.get(j).weekly[i].minute = 0xFF;
                            break;
                        }
                    }
                }
            }
        }
        // the mode changes only with a schedule that is accepted
        switch (scheduler.mode) {
            // Scheduler modes other than manual and schedule leave the configuration mode
            // unchanged.
            case manual: {
                configuration.mode = Localization.displayMode.ManualSpots;
                break;
            }
            case schedule:
                if(protocolVersion >= 6) {
                    configuration.mode = Localization.displayMode.ScheduleWeek;
                } else {
                    configuration.mode = Localization.displayMode.Weekly;
                }
                break;
        }
        return true;
    }

    /**
     * Only a 48 by 48 pixel display accepts a composition.
     */
    public boolean canSendComposition() {
        if(configuration.widthPixels == 48 && configuration.heightPixels == 48) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A positive width and height show that a configuration has been parsed.
     */
    public boolean isSynchronized() {
        if(configuration.width > 0 && configuration.height > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Reads this spotData layout: [0] repeat, [1] and [2] daily hour and minute, [4 + 2i] and [5 +
     * 2i] weekly hour and minute for day i, and [18] packed mode bits; index 3 is not read. The
     * name and frame count come from the first spot of the composition.
     */
    public void addSpot(int spotNumber, int spotID, int card, Composition composition, int[] spotData) {
        SpotData data = new SpotData();
        data.spotNumber = spotID;
        data.frameCount = composition.Spots.get(0).Frames.size();
        data.spotName = composition.Spots.get(0).Name;
        data.repeat = spotData[0];
        data.hourDaily = spotData[1];
        data.minuteDaily = spotData[2];

        // Bit 4 gives the auto mode, bits 2 and 3 the weekly mode and bits 0 and 1 the daily mode,
        // so 0x15 yields auto 1, weekly 1 and daily 1.
        data.spotModeAuto = (0x0010 & spotData[18]) >> 4;
        data.spotModeWeekly = (0x000C & spotData[18]) >> 2;
        data.spotModeDaily = 0x0003 & spotData[18];

        data.weekly = new Weekly[7];
        for(int i = 0;i < data.weekly.length;i++) {
            data.weekly[i] = new Weekly();
            data.weekly[i].hour = spotData[4 + i * 2];
            data.weekly[i].minute = spotData[5 + i * 2];
        }

        // Configuration, cards and scheduler size are updated together so the spot count matches
        // in all three.
        configuration.addSpot(spotID, data);
        Spot spotCard = new Spot();
        spotCard.title = composition.Spots.get(0).Name;
        spotCard.spotNumber = spotID;
        CComp.addSpot(card, spotCard);
        scheduler.size = configuration.spotCount;
    }


    /**
     * Removes the spot from configuration and cards in one step and sets the scheduler size to the
     * new spot count.
     */
    public void removeSpot(int spotIndex, int cardIndex) {
        configuration.removeSpot(spotIndex);
        CComp.removeSpot(cardIndex);
        scheduler.size = configuration.spotCount;
    }

    /**
     * Finds the configured spot whose number equals that of the custom spot at card. When found,
     * it is removed and re-added at the same index with the same number; otherwise the new spot is
     * added at index 0 with spotNumber as its number. customSpotData must hold an entry at card.
     */
    public void setSpot(int spotNumber, int card, Composition composition, int[] spot_data) {
        int spotIndex = -1;
        int spotID = -1;
        for (int i = 0; i < configuration.spotCount; i++) {
            if(configuration.spotData.get(i).spotNumber == configuration.customSpotData.get(card).spotNumber) {
                spotIndex = i;
                spotID = configuration.spotData.get(i).spotNumber;
                break;
            }
        }
        if (spotIndex >= 0) {
            removeSpot(spotIndex, spotID);
        }
        else
        {
            spotIndex = 0;
            spotID = spotNumber;
        }
        addSpot(spotIndex, spotID, card, composition, spot_data);
    }

    /**
     * Returns the first card titled exactly "custom", or -1 when there is none.
     */
    public int getCustomCardIndex()
    {
        for (int i = 0; i<CComp.cards.size();i++) {
            if(CComp.cards.get(i).title.equals("custom")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a firmware number to the colour protocol level: 110 gives 1, 111 to 112 give 2, 113 to
     * 126 give 3, 127 to 134 give 4, and anything else gives -1.
     */
    private int ColorProtocolVersion(int firmware) {
        switch (firmware) {
            case 110: {
                return 1;
            }
            case 111:
            case 112: {
                return 2;
            }
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126: {
                return 3;
            }
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            {
                return 4;
            }
            default: {
                return -1;
            }
        }

    }

    /**
     * Mono table: 110 gives 1, 111 to 112 give 2, 113 to 119 give 3, 120 to 121 give 4, 122 to 125
     * give 5, 126 to 134 give 6, and 502, 503 and 510 give 1; anything else gives -1.
     */
    private int MonoProtocolVersion(int firmware) {
        switch (firmware) {
            case 110: {
                return 1;
            }
            case 111:
            case 112:{
                return 2;
            }
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:{
                return 3;
            }
            case 120:
            case 121:{
                return 4;
            }
            case 122:
            case 123:
            case 124:
            case 125:{
                return 5;
            }
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:{
                return 6;
            }
            case 502:
            case 503:
            case 510:{
                return 1;
            }
            default: {
                return -1;
            }
        }

    }
}
