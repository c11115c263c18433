/*
 * Builds the byte arrays sent to the display: command packets, device and module probes, and frame
 * data. Create picks a path by command type, and CommandMono sends TCP requests to one builder per
 * command. Each builder fills a zero buffer, copies the 4-byte DisplayCommandStart prefix to
 * indexes 0-3 with AddCommandArray and writes its fields from index 5, and CommandMono then puts
 * the one-byte code at index 4; UDP requests get the module probe instead. Builders for
 * compositions, spots and frames read Globals.comp, so it must be loaded first. Multi-byte fields
 * are big-endian, except the coordinates in the colour special-frame trailer.
 */
package pl.belrolor.rgbcross;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Command {
	// Command codes indexed by CommandType ordinal
    static byte[] MonoCommand = {
    	0x00,
    	(byte)0b11001000,
    	(byte)0b11001011,
    	(byte)0b11001100,
    	(byte)0b11001101,
    	(byte)0b11001110,
    	(byte)0b11010000,
    	(byte)0b11010011,
    	(byte)0b11010100,
    	(byte)0b11010101,
    	(byte)0b11010111,
    	(byte)0b11011000,
    	(byte)0b11011001,
    	(byte)0b11011010,
    	(byte)0b11011011,
    	(byte)0b11011100,
    	(byte)0b11011101,
    	(byte)0b11011110,
	};
    /**
     * Parallel to MonoCommand and also 18 entries long, so only ordinals 0 to 17 are valid
     * indexes; ordinals 11 to 17 give 0x00 here.
     */
    static byte[] ColorCommand = {
    	0x00,
    	0x02,
    	0x07,
    	0x08,
    	0x0B,
    	0x06,
    	0x04,
    	0x09,
    	0x0D,
    	0x10,
    	0x14,
    	0x00,
    	0x00,
    	0x00,
    	0x00,
    	0x00,
    	0x00,
    	0x00
	};
    
    /**
     * Every builder copies this prefix to indexes 0-3 and leaves index 4 for the code byte. A
     * display type other than Mono or Color yields the single byte {0}, so only index 0 is
     * written, with zero.
     */
    public static byte[] DisplayCommandStart(Localization.DisplayType disp){
    	byte[] resp = {0};
    	switch (disp) {
			case Mono:
				resp = new byte[]{0x4D, 0x6E, 0x35, 0x47};
				break;
			case Color:
				resp = new byte[]{0x4B, 0x6F, 0x35, 0x47};
				break;
			default:
				break;
    	}
    	return resp;
    }
    
    /**
     * Only DeviceCheck counts as special, and a special command gets no code byte at index 4.
     */
    private static boolean specialCommand(Localization.CommandType type) {
    	if(type == Localization.CommandType.DeviceCheck)
    		return true;
    	else
    		return false;
    }
    /**
     * Maps a command type to its builder for a mono display and then stamps the code byte; sizes
     * is passed through, and each builder reads it in its own layout.
     */
    private static byte[] CommandMono(Localization.SendMode sendMode, Localization.CommandType type, Localization.CommandSubtype sub, int protocolVersion, int... sizes) {
    	byte[] cmd = new byte[]{0};
    	switch(sendMode) {
        case TCP:{
        	// A protocol version below 1 short-circuits to a fixed 2-byte reply, whatever the type.
        	if(protocolVersion < 1) return new byte[]{0x0D, 0x25};
    		// DeviceCheck and any type not listed leave cmd as the one-byte {0}.
    		switch (type) {
				case DeviceCheck:
					break;
				case ReturnPosition:
				case ReturnConfig:
				case ReturnCompV2:
				case ReturnSpotData:
				case ReturnComp:
					// All five return types share one 5-byte request and differ only in the code
					// byte added at index 4.
					cmd = ReturnCommand(sub, Localization.DisplayType.Mono);
					break;
				case ChangeBrightness:
					cmd = ChangeBrightness(Localization.DisplayType.Mono, sizes);
					break;
				case NewCompV2:
					cmd = NewCompV2(Localization.DisplayType.Mono, sizes);
					break;
				case ChangeDateTime:
					cmd = ChangeDateTime(Localization.DisplayType.Mono, sizes);
					break;
				case SwitchSpotFrame:
					cmd = SwitchSpotFrame(sub, Localization.DisplayType.Mono, sizes);
					break;
				case InsertSpot:
					// For InsertSpot, sizes[2] is the index into Globals.comp.Spots whose name is
					// sent, sizes[4] is passed as width and sizes[5] as height, and the whole
					// array goes on so that InsertSpotHeader can copy sizes[7] onward.
					cmd = InsertSpotHeader(Localization.DisplayType.Mono, Globals.comp.Spots.get(sizes[2]).Name, sizes[4], sizes[5], sizes);
					break;
				case DeleteSpot:
	        		// sizes[0] is the spot index written to the delete request.
	        		cmd = DeleteSpotHeader(Localization.DisplayType.Mono, sizes[0]);
					break;
	        	case AddSpot:
	        		// sizes[2] serves both to look up the spot name and as the index written at
	        		// bytes 73-74.
	        		cmd = SpotHeader(Localization.DisplayType.Mono, Globals.comp.Spots.get(sizes[2]).Name, sizes[2]);
	        		break;
	        	case NewComp:
	        		cmd = NewComp(Localization.DisplayType.Mono, sizes);
	        		break;
	        	case ChangeCompModeV2:
	        		cmd = ChangeCompModeV2(sub, Localization.DisplayType.Mono, sizes);
	        		break;
	        	case ChangeCompMode:
	        		cmd = ChangeCompMode(sub, Localization.DisplayType.Mono, sizes);
	        		break;
	        	case SendingRetry:
	        		cmd = SendingRetry(sub, Localization.DisplayType.Mono, sizes);
	        		break;
				default:
					break;
    		}
    		// Every builder leaves index 4 zero, so the code taken from MonoCommand by ordinal
    		// lands right after the prefix.
    		if(!specialCommand(type))
				cmd = AddCommandArray(cmd, new byte[]{MonoCommand[type.ordinal()]}, 4);
    		break;
        }
    	case UDP: {
    		// UDP ignores type, sub and sizes and always sends the 4-byte module probe.
    		cmd = GetModuleInfo();
    		break;
    	}
		default:
			break;
    	}
    	return cmd;
    }
    /**
     * Same routing as CommandMono, but with the Color prefix and ColorCommand codes. Only the
     * return types, SendingRetry, both comp-mode changes and SwitchSpotFrame build a body; the
     * other cases leave cmd as {0}.
     */
    private static byte[] CommandColor(Localization.SendMode sendMode, Localization.CommandType type, Localization.CommandSubtype sub, int protocolVersion, int... sizes) {
    	byte[] cmd = new byte[]{0};
    	switch(sendMode) {
        case TCP:{
        	if(protocolVersion < 1) return new byte[]{0x0D, 0x25};
    		switch (type) {
				case ReturnPosition:
				case ReturnSpotData:
				case ReturnConfig:
				case ReturnCompV2:
				case ReturnComp:
	        		cmd = ReturnCommand(sub, Localization.DisplayType.Color);
					break;
				case SendingRetry:
					cmd = SendingRetry(sub, Localization.DisplayType.Color, sizes);
					break;
				case AddSpot:
					break;
				case ChangeDateTime:
					break;
				case ChangeBrightness:
					break;
				case NewCompV2:
					break;
				case InsertSpot:
					break;
				case DeleteSpot:
					break;
				case ChangeCompModeV2:
	        		cmd = ChangeCompModeV2(sub, Localization.DisplayType.Color, sizes);
	        		break;
				case ChangeCompMode:
					cmd = ChangeCompMode(sub, Localization.DisplayType.Color, sizes);
					break;
				case NewComp:
					break;
				case SwitchSpotFrame:
					cmd = SwitchSpotFrame(sub, Localization.DisplayType.Color, sizes);
					break;
				default:
					break;
    		}
    		// The code byte comes from ColorCommand, so the same ordinal gives a different code
    		// here than in CommandMono.
    		if(!specialCommand(type))
    			cmd = AddCommandArray(cmd, new byte[]{ColorCommand[type.ordinal()]}, 4);
    		break;
        }
    	case UDP: {
    		cmd = GetModuleInfo();
    		break;
    	}
		default:
			break;
    	}
    	return cmd;
    }
    /**
     * 201 bytes: prefix at 0-3, code at 4, and room for up to 196 values from index 5. Each value
     * keeps only its low byte, so 300 is stored as 44. A null sizes leaves the body zero.
     */
    public static byte[] ChangeBrightness(Localization.DisplayType disp, int... sizes) {
		byte[] resp = new byte[201];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		if(sizes != null) {
			for(int i = 0; i < sizes.length; i++)
				resp[5 + i] = (byte)sizes[i];
		}
		return resp;
    }
    /**
     * 13 bytes, so up to 8 values fit at indexes 5-12, one low byte each; a null sizes leaves them
     * zero.
     */
    public static byte[] ChangeDateTime(Localization.DisplayType disp, int... sizes) {
		byte[] resp = new byte[13];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		if(sizes != null) {
			for(int i = 0; i < sizes.length; i++)
				resp[5 + i] = (byte)sizes[i];
		}
		return resp;
    }
    /**
     * 12344 bytes, giving room for 12339 values from index 5. Unlike the two builders above, sizes
     * must not be null.
     */
    public static byte[] ChangeCompModeV2(Localization.CommandSubtype sub, Localization.DisplayType disp, int... sizes) {
		byte[] resp = new byte[12344];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		for(int i = 0; i < sizes.length; i++) {
			resp[5 + i] = (byte)(sizes[i]&0xFF);
		}
		return resp;
    }
    /**
     * Same layout as ChangeCompModeV2, but 7736 bytes, so at most 7731 values fit.
     */
    public static byte[] ChangeCompMode(Localization.CommandSubtype sub, Localization.DisplayType disp, int... sizes) {
		byte[] resp = new byte[7736];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		for(int i = 0; i < sizes.length; i++) {
			resp[5 + i] = (byte)(sizes[i]&0xFF);
		}
		return resp;
    }
    /**
     * Needs at least two values. Each keeps its low 16 bits, high byte first: sizes {300, 5} gives
     * bytes 5-8 = 0x01, 0x2C, 0x00, 0x05.
     */
    public static byte[] SendingRetry(Localization.CommandSubtype sub, Localization.DisplayType disp, int... sizes) {
		byte[] resp = new byte[9];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		resp[5] = (byte)((sizes[0] & 0xFF00) >> 8);
		resp[6] = (byte)((sizes[0] & 0xFF) >> 0);
		resp[7] = (byte)((sizes[1] & 0xFF00) >> 8);
		resp[8] = (byte)((sizes[1] & 0xFF) >> 0);
		return resp;
    }
    /**
     * Entry point for command packets. Every listed type goes through CommandMono for both display
     * types. DeviceCheck returns the module probe, and any other type, or a display type other
     * than Mono or Color, returns two zero bytes.
     */
    public static byte[] Create(Localization.SendMode sendMode, Localization.CommandType type, Localization.CommandSubtype sub, Localization.DisplayType disp, int protocolVersion, int[] sizes) {
    	byte[] cmd = new byte[2];
    	switch(type)
		{
			case SwitchSpotFrame:
        	case ReturnPosition:
			case ReturnComp:
			case ReturnCompV2:
			case ReturnSpotData:
			case ReturnConfig:
        	case AddSpot:
        	case NewComp:
	    	case SendingRetry:
	    	case ChangeCompMode:
	    	case ChangeBrightness:
	    	case ChangeDateTime:
	    	case InsertSpot:
	    	case DeleteSpot:
	    	case ChangeCompModeV2:
	    	case NewCompV2:
		    	switch(disp) {
		    	case Mono:
		    		cmd = CommandMono(sendMode, type, sub, protocolVersion, sizes);
		    		break;
		    	case Color:
		    		// Color displays are addressed with the mono command set as well
		    		cmd = CommandMono(sendMode, type, sub, protocolVersion, sizes);
		    		break;
		    	default:
		    		break;
		    	}
	    		break;
			// DeviceCheck skips the prefix and the code byte and sends the bare module probe,
			// whatever sendMode and disp are.
			case DeviceCheck: {
	        	cmd = GetModuleInfo();
	        	break;
			}
			default:
				break;
		}
    	return cmd;
    }
    /**
     * Picks a fixed probe for each check type; any other type gives two zero bytes.
     */
    public static byte[] CreateDev(Localization.CommandType type) {
    	byte[] cmd = new byte[2];
    	switch(type) {
		case DeviceCheck:
    		cmd = GetDeviceInfo();
			break;
		case ModuleCheckLantronix:
			cmd = GetModuleLantronix1Info();
			break;
		case ModuleCheckLantronix2:
    		cmd = GetModuleLantronix2Info();
			break;
		case ModuleCheck:
    		cmd = GetModuleInfo();
			break;
		case ModuleCheckDigi:
    		cmd = GetModuleDigiInfo();
			break;
		default:
			break;
    	}
    	return cmd;
    }
    /**
     * -10 and -12 are the signed forms of 0xF6 and 0xF4, and the two Lantronix probes differ only
     * in this last byte.
     */
    public static byte[] GetModuleLantronix1Info() {
		byte[] resp = {0, 1, 0, -10};
		return resp;
    }
    public static byte[] GetModuleLantronix2Info() {
		byte[] resp = {0, 1, 0, -12};
		return resp;
    }
    /**
     * A fixed 14-byte probe: four leading bytes, then 0, 1, 0, 6, then six bytes of 0xFF, since -1
     * is 0xFF when stored as a byte.
     */
    public static byte[] GetModuleDigiInfo() {
		byte[] resp = new byte[14];
		resp[0] = 68;//D
		resp[1] = 73;
		resp[2] = 71;
		resp[3] = 73;
		resp[4] = 0;
		resp[5] = 1;
		resp[6] = 0;
		resp[7] = 6;
		resp[8] = -1;
		resp[9] = -1;
		resp[10] = -1;
		resp[11] = -1;
		resp[12] = -1;
		resp[13] = -1;
		return resp;
    }
    /**
     * Only the prefix and a zero code slot; CommandMono fills index 4, which is all that tells the
     * return types apart.
     */
    public static byte[] ReturnCommand(Localization.CommandSubtype sub, Localization.DisplayType disp) {
		byte[] resp = new byte[5];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		return resp;
    }
    /**
     * Builds the same 5-byte layout as ReturnCommand.
     */
    public static byte[] CheckConnectionCommand(Localization.CommandSubtype sub, Localization.DisplayType disp) {
		byte[] resp = new byte[5];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		return resp;
    }
    /**
     * Writes command into buffer from index sourcePos, changing buffer in place and returning the
     * same array. It throws if sourcePos plus command.length passes the end of buffer.
     */
    private static byte[] AddCommandArray(byte[] buffer, byte[] command, int sourcePos) {
		for(int i = 0; i < command.length; i++)
			buffer[sourcePos+i] = command[i];
		return buffer;
    }
    /**
     * 10 bytes: byte 5 holds the step kind, 1 to 4 for next or previous spot or frame. Subtypes
     * not listed leave it 0, the same value GotoSpot writes.
     */
    public static byte[] SwitchSpotFrame(Localization.CommandSubtype sub, Localization.DisplayType disp, int[] sizes) {
		byte[] resp = new byte[10];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		switch (sub) {
			case NextSpot:
				resp = AddCommandArray(resp, new byte[]{0x01}, 5);
				break;
			case PrevSpot:
				resp = AddCommandArray(resp, new byte[]{0x02}, 5);
				break;
			case NextFrame:
				resp = AddCommandArray(resp, new byte[]{0x03}, 5);
				break;
			case PrevFrame:
				resp = AddCommandArray(resp, new byte[]{0x04}, 5);
				break;
			case GotoSpot:
				resp = AddCommandArray(resp, new byte[]{0x00}, 5);
				// GotoSpot takes 1-based spot and frame numbers and sends them 0-based in 2 bytes
				// each: sizes {3, 1} gives bytes 6-9 = 0x00, 0x02, 0x00, 0x00. A value of 0
				// becomes -1 and is sent as 0xFF, 0xFF.
				resp = AddCommandArray(resp, new byte[]{(byte)(((sizes[0]-1)&0xFF00)>>8),(byte)(((sizes[0]-1)&0x00FF)>>0)}, 6);
				resp = AddCommandArray(resp, new byte[]{(byte)(((sizes[1]-1)&0xFF00)>>8),(byte)(((sizes[1]-1)&0x00FF)>>0)}, 8);
				break;
			default:
				break;
		}
		return resp;
    }
    //Commands
    public static byte[] GetModuleInfo() {
		// Returned for every UDP request and for DeviceCheck in Create; it shares its first three
		// bytes with GetDeviceInfo.
		byte[] resp = {82, 71, 66, 63};
		return resp;
    }
    public static byte[] GetDeviceInfo() {
		// Differs from the module probe only in the last byte.
		byte[] resp = {82, 71, 66, 105};
		return resp;
    }
    /**
     * Builds the full composition description from Globals.comp; sizes[0] and sizes[1] are the two
     * display dimensions sent in the header.
     */
    public static byte[] NewComp(Localization.DisplayType type, int[] sizes) {
		// Mono needs two more header bytes, since both dimensions take 2 bytes each, so every
		// later field moves from offset 5 to offset 7.
		int offset = 5;
		if(type == Localization.DisplayType.Mono)
			offset += 2;
		// Mono gives 7 + 8759 = 8766 bytes and Color 8764. The explicit zeroing that follows
		// matches Java's default array contents.
		byte[] resp = new byte[offset+8758+1];
		for(int i = 0; i < resp.length; i++)
			resp[i] = 0;
		resp = AddCommandArray(resp, DisplayCommandStart(type), 0);
		if(type == Localization.DisplayType.Mono) {
			// Mono writes sizes[1] first, each as 16 bits: sizes {96, 16} gives bytes 5-8 = 0x00,
			// 0x10, 0x00, 0x60.
			resp[5] = (byte)((sizes[1]>>8)&0xFF);
			resp[6] = (byte)(sizes[1]&0xFF);
			resp[7] = (byte)((sizes[0]>>8)&0xFF);
			resp[8] = (byte)(sizes[0]&0xFF);
		}
		else {
			// Color divides instead: sizes {96, 16} gives 12 at index 5 and 1 at index 6, and any
			// remainder is dropped.
			resp[offset+0] = (byte)(sizes[0]/8);
			resp[offset+1] = (byte)(sizes[1]/16);
		}
		// Index offset+2 stays zero. The spot count keeps only its low byte, so 256 spots would
		// read as 0.
		resp[offset+2+1] = (byte)(Globals.comp.Spots.size() & 0xFF);
		// The schedule mode byte is fixed at 3; the switch below reads it back from the buffer.
		resp[offset+2+2] = 3;
		int size = 0;
		// Frame counts take 2 bytes per spot from offset+5, so spot i's count sits at offset+5+2i.
		for(int i = 0; i < Globals.comp.Spots.size(); i++) {
			size = Globals.comp.Spots.get(i).Frames.size();
			resp[offset+2+3+2*i] = (byte)((size >> 8) & 0xFF);
			resp[offset+2+3+2*i+1] = (byte)(size & 0xFF);
		}
		size = 0;
		switch(resp[offset+2+2]) {
		case 0:
			for(int i = 0; i < Globals.comp.Spots.size(); i++) {
				size = Globals.comp.Spots.get(i).Repeats;
				resp[offset+2+3+1024+2*i] = (byte)((size >> 8) & 0xFF);
				resp[offset+2+3+1024+2*i+1] = (byte)(size & 0xFF);
			}
			break;
		case 1:
			for(int i = 0; i < Globals.comp.Spots.size(); i++) {
				resp[offset+2+3+1024+2*i] = Globals.comp.Spots.get(i).Hour;
				resp[offset+2+3+1024+2*i+1] = Globals.comp.Spots.get(i).Minute;
			}
			break;
		case 2:
			for(int i = 0; i < 7; i++) {
				for(int j = 0; j < Globals.comp.Spots.size(); j++) {
					if(Globals.comp.Spots.get(j).Day == i){
						resp[offset+2+3+1024*i+2*j] = Globals.comp.Spots.get(j).Hour;
						resp[offset+2+3+1024*i+2*j+1] = Globals.comp.Spots.get(j).Minute;
					}
				}
				
			}
			break;
		}
    	return resp;
    }
    /**
     * Like NewComp, but in a larger buffer that also holds per-spot repeat counts and a table of
     * schedule entries.
     */
    public static byte[] NewCompV2(Localization.DisplayType type, int[] sizes) {
		int offset = 5;
		if(type == Localization.DisplayType.Mono)
			offset += 2;
		// Mono gives 7 + 13367 = 13374 bytes, enough for the 1024-entry schedule table that ends
		// by offset+13322.
		byte[] resp = new byte[offset+13366+1];
		for(int i = 0; i < resp.length; i++)
			resp[i] = 0;
		resp = AddCommandArray(resp, DisplayCommandStart(type), 0);
		if(type == Localization.DisplayType.Mono) {
			resp[5] = (byte)((sizes[1]>>8)&0xFF);
			resp[6] = (byte)(sizes[1]&0xFF);
			resp[7] = (byte)((sizes[0]>>8)&0xFF);
			resp[8] = (byte)(sizes[0]&0xFF);
		}
		else {
			resp[offset+0] = (byte)(sizes[0]/8);
			resp[offset+1] = (byte)(sizes[1]/16);
		}
		resp[offset+2+1] = (byte)(Globals.comp.Spots.size() & 0xFF);
		resp[offset+2+2] = 3;
		int size = 0;
		for(int i = 0; i < Globals.comp.Spots.size(); i++) {
			size = Globals.comp.Spots.get(i).Frames.size();
			resp[offset+2+3+2*i] = (byte)((size >> 8) & 0xFF);
			resp[offset+2+3+2*i+1] = (byte)(size & 0xFF);
		}
		size = 0;
		// Each spot gets a 2-byte slot from offset+1034, but only the low byte of Repeats is
		// written, at the first slot position, and the second stays zero.
		for(int i = 0; i < Globals.comp.Spots.size(); i++) {
			size = Globals.comp.Spots.get(i).Repeats;
			resp[offset+1034+2*i] = (byte)(size & 0xFF);
		}
		int k = 0;
		for(int i = 0; i < Globals.comp.Spots.size(); i++) {
			// The top bit marks a spot id and the low bits hold the spot index: spot 2 becomes
			// 0x8002, written as 0x80, 0x02.
			int id = 0x8000 | i;
			for(int j = 0; j < Globals.comp.Spots.get(i).schedule.size(); j++) {
				// Schedule entries are 10 bytes each from offset+3082: the id (2 bytes), 0, start
				// day, hour, minute, 0, then end day, hour, minute; days are 1-based, as in
				// Configuration.getAsArrayV2. At most 1024 entries fit, ending by offset+13322.
				resp[offset+3082+10*k+0] = (byte)((id >> 8) & 0xFF);
				resp[offset+3082+10*k+1] = (byte)(id & 0xFF);
				resp[offset+3082+10*k+2] = 0;
				resp[offset+3082+10*k+3] = (byte)((Globals.comp.Spots.get(i).schedule.get(j).startDay + 1) & 0xFF);
				resp[offset+3082+10*k+4] = (byte)(Globals.comp.Spots.get(i).schedule.get(j).startHour & 0xFF);
				resp[offset+3082+10*k+5] = (byte)(Globals.comp.Spots.get(i).schedule.get(j).startMinute & 0xFF);
				resp[offset+3082+10*k+6] = 0;
				resp[offset+3082+10*k+7] = (byte)((Globals.comp.Spots.get(i).schedule.get(j).endDay + 1) & 0xFF);
				resp[offset+3082+10*k+8] = (byte)(Globals.comp.Spots.get(i).schedule.get(j).endHour & 0xFF);
				resp[offset+3082+10*k+9] = (byte)(Globals.comp.Spots.get(i).schedule.get(j).endMinute & 0xFF);
				// k counts entries across all spots. The early return stops at the 1024th entry,
				// and the outer check below ends the loop over spots as well.
				if(++k >= 1024)
					return resp;
			}
			if(k >= 1024)
				break;
		}
		return resp;
    }
    /**
     * The name is encoded with the platform default charset, and each byte is placed at every
     * other position from index 5. Only the first 34 bytes are placed, so the name ends before
     * the index at 73-74.
     */
    public static byte[] SpotHeader(Localization.DisplayType disp, String name, int index) {
		// 75 bytes: prefix at 0-3, code slot at 4, name bytes at 5 to 71, and the index at 73-74.
		byte[] resp = new byte[75];
		for(int i = 0; i < resp.length; i++)
			resp[i] = 0;
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		byte[] bytedStr = name.getBytes();
		// Only even offsets from 5 are written and the odd ones stay zero; with 34 bytes the last
		// one lands at 5 + 2*33 = 71.
		for(int i = 0; i < bytedStr.length && i < 34; i++) {
			resp[5+i*2] = bytedStr[i];
		}
		// The index keeps its low 16 bits, high byte first: 258 gives 0x01, 0x02.
		resp[5+68] = (byte)((index & 0xFF00) >> 8);
		resp[5+69] = (byte)((index & 0x00FF) >> 0);
		return resp;
    }
    /**
     * 496 bytes: name at 5 onward, height at 73-74, width at 75-76, then one byte per extra value
     * from 77. The height is written before the width, the reverse of the parameter order.
     */
    public static byte[] InsertSpotHeader(Localization.DisplayType disp, String name, int width, int height, int[] sizes) {
		byte[] resp = new byte[491+5];
		for(int i = 0; i < resp.length; i++)
			resp[i] = 0;
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		// Cutting to 30 UTF-16 units and encoding as UTF-16LE, two bytes per unit, gives at most
		// 60 bytes, which end at index 64, before the size fields.
		if(name.length() > 30)
			name = name.substring(0, 30);
		byte[] bytedStr = new byte[0];
		// UTF-16LE is a charset every Java platform must support. If the encoding still failed,
		// bytedStr would stay empty and the name field would stay zero.
		try {
			bytedStr = name.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for(int i = 0; i < bytedStr.length; i++) {
			resp[5+i] = bytedStr[i];
		}
		resp[5+68] = (byte)((height & 0xFF00) >> 8);
		resp[5+69] = (byte)((height & 0x00FF) >> 0);
		resp[5+70] = (byte)((width & 0xFF00) >> 8);
		resp[5+71] = (byte)((width & 0x00FF) >> 0);
		// Copies sizes[7] onward, one low byte each, from index 77; a sizes shorter than 8 copies
		// nothing. At most 419 values fit before the end of the buffer.
		for(int i = 0; i < (sizes.length - 7); i++) {
			resp[5+72+i] = (byte)sizes[i+7];
		}
		return resp;
    }
    /**
     * 27 bytes: only the spot index k is set, high byte first at 5-6, and the rest of the body
     * stays zero.
     */
    public static byte[] DeleteSpotHeader(Localization.DisplayType disp, int k) {
		byte[] resp = new byte[5+22];
		resp = AddCommandArray(resp, DisplayCommandStart(disp), 0);
		resp[5] = (byte)((k & 0xFF00) >> 8);
		resp[6] = (byte)((k & 0x00FF) >> 0);
		return resp;
    }
    /**
     * Builds one mono frame record: an 8-byte header, the pixel data from ImageGenerator, and for
     * special frames a trailer of 12 + 13 bytes per mono element at the end. With tryCompress, the
     * data is run-length encoded and kept only if it shrinks below 70 percent.
     */
    public static byte[] AddFrameMono(boolean tryCompress, int spotsCount, int frameIdGlobal, CompositionFrame frame, boolean compressSPT) {
    	// Half the product of board count and board size on both axes. It sizes the buffer, so the
    	// composed data must fit in this size plus the trailer room or the copy below throws.
    	int singleFrameSize = Globals.comp.Size.width * ImageGenerator.getWidth(Globals.comp.colorType, Globals.comp.Size.boardDimension) * Globals.comp.Size.height * ImageGenerator.getHeight(Globals.comp.colorType, Globals.comp.Size.boardDimension) / 2;
    	byte[] header = new byte[singleFrameSize+8]; //2 bytes - frameId, 1 byte - compressed?, 1 byte - special frame?, 2 bytes - frame size, 2 bytes - duration
    	byte newFrame[];
    	int spt = 0;
    	if(frame.specialFrame.special) {
    		// Trailer room is 12 bytes plus 13 per mono element; it is reserved after the data in
    		// both the plain and the compressed buffer.
    		spt = 12+13*frame.specialFrame.mono.size();
    		newFrame = ImageGenerator.ComposeSpecialDataMono(frame.Data, compressSPT);
    	}
    	else
    		newFrame = ImageGenerator.ComposeDataComplexMono(frame.Data, compressSPT);
    	singleFrameSize = singleFrameSize + 8 + spt;
    	header = new byte[singleFrameSize];
    	// Each 16-bit field keeps its low 16 bits, high byte first; a frame id of 300 gives 0x01,
    	// 0x2C.
    	header[0] = (byte)((frameIdGlobal & 0xFF00) >> 8);
        header[1] = (byte)(frameIdGlobal & 0x00FF);
        header[2] = 0;
        if(frame.specialFrame.special)
        	header[3] = 1;
        else
        	header[3] = 0;
        header[4] = (byte)((newFrame.length & 0xFF00) >> 8);
        header[5] = (byte)(newFrame.length & 0x00FF);
        header[6] = (byte)((frame.Duration & 0xFF00) >> 8);
        header[7] = (byte)(frame.Duration & 0x00FF);
        for(int position = 0; position < newFrame.length; position++)
        	header[8+position]=newFrame[position];
        // Records are either a run, [count, value], or a literal block, [0xFF, count, bytes...],
        // and each count is the byte total minus one. A run count tops out at 253, so a leading
        // 0xFF always marks a literal block. For example, A A A B C D D is written as [2, A],
        // [0xFF, 1, B, C], [0, D], [0, D].
        if(tryCompress) {
        	ArrayList<Byte> compressedHeader = new ArrayList<Byte>();
        	Localization.Compress comp = Localization.Compress.Unknown;
        	int compressedCounter = -1;
        	int counterPosition = 0;
        	// The loop stops before the last data byte because it compares each byte with the one
        	// after it; the trailer bytes are never compressed.
        	for(int i = 8; i < (header.length - 1 - spt); i = i+1) {
        		if(header[i] == header[i+1]) {
        			if(comp == Localization.Compress.Unique) {
        				if(compressedCounter >= 0) {
        					compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
        					compressedCounter = -1;
        				}
        			}
        			comp = Localization.Compress.Repeat;
        			compressedCounter++;
        			// Opens a run: counterPosition marks the placeholder count, which is filled in
        			// when the run ends.
        			if(compressedCounter == 0) {
        				counterPosition = compressedHeader.size();
        				compressedHeader.add((byte)0x00);
        				compressedHeader.add(header[i]);
        			}
        			// After 254 copies the run is closed with count 253 and the counter reset, so
        			// a longer run carries on in a new record.
        			if(compressedCounter == 253 && compressedCounter >= 0) {
            			compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
            			compressedCounter = -1;
        			}
        		}
        		else {
        			// The byte at i is the last copy of the run just closed, so it is not written
        			// again. The next iteration starts the following record from i+1. A run whose
        			// record was already full leaves the byte at i to start a literal record.
        			if(comp == Localization.Compress.Repeat) {
    					if(compressedCounter >= 0) {
    						compressedCounter++;
    						compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
    						compressedCounter = -1;
        					comp = Localization.Compress.Unique;
        					continue;
    					}
        			}
        			comp = Localization.Compress.Unique;
        			compressedCounter++;
        			// Opens a literal block: the 0xFF marker, then a placeholder count that is
        			// patched when the block closes after 255 bytes or before a run.
        			if(compressedCounter == 0) {
        				compressedHeader.add((byte)0xFF);
        				counterPosition = compressedHeader.size();
        				compressedHeader.add((byte)0x00);
        			}
        			compressedHeader.add(header[i]);
        			if(compressedCounter == 254) {
            			compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
            			compressedCounter = -1;
        			}
        		}
        	}
        	// Closes whichever record is still open when the loop ends.
        	if(compressedCounter >= 0)
        		compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
        	// The last data byte, which the loop never visits as i, is appended as a run of one
        	// copy.
        	compressedHeader.add((byte)0x00);
        	compressedHeader.add(header[header.length - 1 - spt]);
        	
        	// The ratio's denominator counts the trailer room too. For example, 100 equal data
        	// bytes and no trailer compress to [98, A], [0, A], 4 bytes, so 4/100 = 0.04 and the
        	// compressed form is used.
        	double compressedSize = (float)compressedHeader.size() / (float)(header.length - 8);
        	if(compressedSize < 0.7) {
            	// The compressed buffer again reserves spt bytes at the end, and byte 2 set to 1
            	// marks the data as compressed.
            	header = new byte[compressedHeader.size()+8+spt];
	        	header[0] = (byte)((frameIdGlobal & 0xFF00) >> 8);
	            header[1] = (byte)(frameIdGlobal & 0x00FF);
	            header[2] = 1;
	            if(frame.specialFrame.special)
	            	header[3] = 1;
	            else
	            	header[3] = 0;
	            header[4] = (byte)((compressedHeader.size() & 0xFF00) >> 8);
	            header[5] = (byte)(compressedHeader.size() & 0x00FF);
	            header[6] = (byte)((frame.Duration & 0xFF00) >> 8);
	            header[7] = (byte)(frame.Duration & 0x00FF);
	            for(int i = 0; i < compressedHeader.size(); i++)
	            	header[8+i] = compressedHeader.get(i);
        	}
        }
        if(frame.specialFrame.special) {
            // offs is where the trailer room starts, in whichever buffer was kept. Entries take 13
            // bytes each from there, and the final 12 bytes are not written here and stay zero.
            int offs = header.length - 12 - 13*frame.specialFrame.mono.size();
	        for(int j = 0; j < frame.specialFrame.GetMonoSize() ;j++) {
	        	// Type 4 entries take the clock layout: GMT, a constant 2, shape, X and Y high
	        	// byte first, the second, minute, hour and frame values, then size minus one.
	        	if(frame.specialFrame.mono.get(j).type == 4) {
	            	header[offs+j*13+0]=frame.specialFrame.mono.get(j).type;
	            	header[offs+j*13+1]=frame.specialFrame.mono.get(j).clock.GMT;
	            	header[offs+j*13+2]=2;
	            	header[offs+j*13+3]=frame.specialFrame.mono.get(j).clock.Shape;
		            header[offs+j*13+4]=(byte) ((frame.specialFrame.mono.get(j).X>>8) & 0xFF);
		            header[offs+j*13+5]=(byte) ((frame.specialFrame.mono.get(j).X>>0) & 0xFF);
		            header[offs+j*13+6]=(byte) ((frame.specialFrame.mono.get(j).Y>>8) & 0xFF);
		            header[offs+j*13+7]=(byte) ((frame.specialFrame.mono.get(j).Y>>0) & 0xFF);
		            header[offs+j*13+8]=frame.specialFrame.mono.get(j).clock.Second;
		            header[offs+j*13+9]=frame.specialFrame.mono.get(j).clock.Minute;
		            header[offs+j*13+10]=frame.specialFrame.mono.get(j).clock.Hour;
		            header[offs+j*13+11]=frame.specialFrame.mono.get(j).clock.Frame;
		            header[offs+j*13+12]=(byte)(frame.specialFrame.mono.get(j).clock.Size - 1);
	        	}
	        	else {
	            	header[offs+j*13+0]=frame.specialFrame.mono.get(j).type;
	            	int offset = 1;
	            	// Every type other than 3 gets GMT and the constant 2 after the type byte.
	            	// Type 3 skips these two and adds two zero bytes at the end, so both layouts
	            	// fill exactly 13 bytes.
	            	if(frame.specialFrame.mono.get(j).type != 3) {
	            		header[offs+j*13+1]=frame.specialFrame.mono.get(j).simple.GMT;
	            		offset++;
	            		header[offs+j*13+2]=2;
	            		offset++;
	            	}
	            	header[offs+j*13+offset]=frame.specialFrame.mono.get(j).simple.GetShowIcon();
    	            offset++;
		            header[offs+j*13+offset]=(byte) ((frame.specialFrame.mono.get(j).X>>8) & 0xFF);
    	            offset++;
		            header[offs+j*13+offset]=(byte) ((frame.specialFrame.mono.get(j).X>>0) & 0xFF);
    	            offset++;
		            header[offs+j*13+offset]=(byte) ((frame.specialFrame.mono.get(j).Y>>8) & 0xFF);
    	            offset++;
		            header[offs+j*13+offset]=(byte) ((frame.specialFrame.mono.get(j).Y>>0) & 0xFF);
    	            offset++;
		            header[offs+j*13+offset]=frame.specialFrame.mono.get(j).simple.Format;//Format

    	            offset++;
		            header[offs+j*13+offset]=frame.specialFrame.mono.get(j).simple.Color;
		            
    	            offset++;
		            header[offs+j*13+offset]=(byte)(frame.specialFrame.mono.get(j).simple.Font-1);
    	            offset++;
		            header[offs+j*13+offset]=0;
    	            offset++;
		            header[offs+j*13+offset]=0;
    	            offset++;
	            	if(frame.specialFrame.mono.get(j).type==3) {
	            		header[offs+j*13+offset]=0;
	    	            offset++;
			            header[offs+j*13+offset]=0;
	    	            offset++;
	            	}
	 	        }
	        }
        }
        return header;
    }
    /**
     * Colour version of AddFrameMono. Pixels are compressed in 3-byte groups, and a special frame
     * sends frame.Data as it is, followed by a fixed 66-byte trailer.
     */
    public static byte[] AddFrame(boolean tryCompress, int spotsCount, int frameIdGlobal, CompositionFrame frame) {
    	byte newFrame[];
    	int spt = 0;
    	if(frame.specialFrame.special) {
    		spt = 66;
    		newFrame = frame.Data;
    	}
    	else
    		newFrame = ImageGenerator.ComposeDataComplex(frame.Data);
    	// Three bytes per pixel: the board count times the board size on each axis, times 3.
    	int singleFrameSize = Globals.comp.Size.width * ImageGenerator.getWidth(Globals.comp.colorType, Globals.comp.Size.boardDimension) * Globals.comp.Size.height * ImageGenerator.getHeight(Globals.comp.colorType, Globals.comp.Size.boardDimension) * 3;
    	byte[] header = new byte[singleFrameSize+8+spt]; //2 bytes - frameId, 1 byte - compressed?, 1 byte - special frame?, 2 bytes - frame size, 2 bytes - duration
    	header[0] = (byte)((frameIdGlobal & 0xFF00) >> 8);
        header[1] = (byte)(frameIdGlobal & 0x00FF);
        header[2] = 0;
        if(frame.specialFrame.special)
        	header[3] = 1;
        else
        	header[3] = 0;
        header[4] = (byte)((newFrame.length & 0xFF00) >> 8);
        header[5] = (byte)(newFrame.length & 0x00FF);
        header[6] = (byte)((frame.Duration & 0xFF00) >> 8);
        header[7] = (byte)(frame.Duration & 0x00FF);
        for(int position = 0; position < newFrame.length; position++)
        	header[8+position]=newFrame[position];
        if(tryCompress) {
        	ArrayList<Byte> compressedHeader = new ArrayList<Byte>();
        	Localization.Compress comp = Localization.Compress.Unknown;
        	int compressedCounter = -1;
        	int counterPosition = 0;
        	// Steps one 3-byte group at a time, comparing each group with the next one. The last
        	// group is left for the tail record, so the data length should be a multiple of 3.
        	for(int i = 8; i < (header.length - 3 - spt); i = i+3) {
        		// Runs and literal blocks use the same scheme as AddFrameMono, with groups in
        		// place of bytes. For example, P P Q gives [1, P], [0, Q], 8 bytes against 9, a
        		// ratio of 0.89, so the frame stays uncompressed.
        		if((header[i+0] == header[i+3]) && (header[i+1] == header[i+4]) && (header[i+2] == header[i+5])) {
        			if(comp == Localization.Compress.Unique) {
        				if(compressedCounter >= 0) {
        					compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
        					compressedCounter = -1;
        				}
        			}
        			comp = Localization.Compress.Repeat;
        			compressedCounter++;
        			if(compressedCounter == 0) {
        				counterPosition = compressedHeader.size();
        				compressedHeader.add((byte)0x00);
        				compressedHeader.add(header[i]);
        				compressedHeader.add(header[i+1]);
        				compressedHeader.add(header[i+2]);
        			}
        			if(compressedCounter == 253) {
            			compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
            			compressedCounter = -1;
        			}
        		}
        		else {
        			if(comp == Localization.Compress.Repeat) {
    					if(compressedCounter >= 0) {
    						compressedCounter++;
    						compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
    						compressedCounter = -1;
        					comp = Localization.Compress.Unique;
        					continue;
    					}
        			}
        			comp = Localization.Compress.Unique;
        			compressedCounter++;
        			if(compressedCounter == 0) {
        				compressedHeader.add((byte)0xFF);
        				counterPosition = compressedHeader.size();
        				compressedHeader.add((byte)0x00);
        			}
        			compressedHeader.add(header[i]);
        			compressedHeader.add(header[i+1]);
        			compressedHeader.add(header[i+2]);
        			if(compressedCounter == 254) {
            			compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
            			compressedCounter = -1;
        			}
        		}
        	}
        	if(compressedCounter >= 0)
        		compressedHeader.set(counterPosition, (byte)(compressedCounter&0xFF));
        	// The last group is appended as a run of one copy, just as the mono version does with
        	// its last byte.
        	compressedHeader.add((byte)0x00);
        	compressedHeader.add(header[header.length - 3 - spt]);
        	compressedHeader.add(header[header.length - 2 - spt]);
        	compressedHeader.add(header[header.length - 1 - spt]);
        	
        	double compressedSize = (float)compressedHeader.size() / (float)(header.length - 8);
        	if(compressedSize < 0.7) {
            	header = new byte[compressedHeader.size()+8+spt];
	        	header[0] = (byte)((frameIdGlobal & 0xFF00) >> 8);
	            header[1] = (byte)(frameIdGlobal & 0x00FF);
	            header[2] = 1;
	            if(frame.specialFrame.special)
	            	header[3] = 1;
	            else
	            	header[3] = 0;
	            header[4] = (byte)((compressedHeader.size() & 0xFF00) >> 8);
	            header[5] = (byte)(compressedHeader.size() & 0x00FF);
	            header[6] = (byte)((frame.Duration & 0xFF00) >> 8);
	            header[7] = (byte)(frame.Duration & 0x00FF);
	            for(int i = 0; i < compressedHeader.size(); i++)
	            	header[8+i] = compressedHeader.get(i);
        	}
        }
        if(frame.specialFrame.special) {
            // The 66-byte trailer: flags at 0-3, four x/y position pairs at 4-19, formats at
            // 20-22, eight RGB colours at 23-46, opacity at 47-48, fonts and clock size at 49-52,
            // show order at 53, and zeros at 54-65.
            int offs = header.length - 66;
            header[offs] = frame.specialFrame.color.IsTime;
            header[offs+1] = frame.specialFrame.color.IsDate;
            header[offs+2] = frame.specialFrame.color.IsTemp;
            header[offs+3] = frame.specialFrame.color.IsClock;
            // Unlike the rest of the file, these coordinates go low byte first: an xTime of 300
            // gives 0x2C, 0x01.
            header[offs+4] = (byte) (frame.specialFrame.color.xTime>>0 & 0xFF);
            header[offs+5] = (byte) (frame.specialFrame.color.xTime>>8 & 0xFF);
            header[offs+6] = (byte) (frame.specialFrame.color.yTime>>0 & 0xFF);
            header[offs+7] = (byte) (frame.specialFrame.color.yTime>>8 & 0xFF);
            header[offs+8] = (byte) (frame.specialFrame.color.xDate>>0 & 0xFF);
            header[offs+9] = (byte) (frame.specialFrame.color.xDate>>8 & 0xFF);
            header[offs+10] = (byte) (frame.specialFrame.color.yDate>>0 & 0xFF);
            header[offs+11] = (byte) (frame.specialFrame.color.yDate>>8 & 0xFF);
            header[offs+12] = (byte) (frame.specialFrame.color.xTemp>>0 & 0xFF);
            header[offs+13] = (byte) (frame.specialFrame.color.xTemp>>8 & 0xFF);
            header[offs+14] = (byte) (frame.specialFrame.color.yTemp>>0 & 0xFF);
            header[offs+15] = (byte) (frame.specialFrame.color.yTemp>>8 & 0xFF);
            header[offs+16] = (byte) (frame.specialFrame.color.xClock>>0 & 0xFF);
            header[offs+17] = (byte) (frame.specialFrame.color.xClock>>8 & 0xFF);
            header[offs+18] = (byte) (frame.specialFrame.color.yClock>>0 & 0xFF);
            header[offs+19] = (byte) (frame.specialFrame.color.yClock>>8 & 0xFF);
            header[offs+20] = frame.specialFrame.color.formatTime;
            header[offs+21] = frame.specialFrame.color.formatDate;
            header[offs+22] = frame.specialFrame.color.formatTemp;
            header[offs+23] = frame.specialFrame.color.colorTime.R;
            header[offs+24] = frame.specialFrame.color.colorTime.G;
            header[offs+25] = frame.specialFrame.color.colorTime.B;
            header[offs+26] = frame.specialFrame.color.colorDate.R;
            header[offs+27] = frame.specialFrame.color.colorDate.G;
            header[offs+28] = frame.specialFrame.color.colorDate.B;
            header[offs+29] = frame.specialFrame.color.colorTemp.R;
            header[offs+30] = frame.specialFrame.color.colorTemp.G;
            header[offs+31] = frame.specialFrame.color.colorTemp.B;
            header[offs+32] = frame.specialFrame.color.colorClockSecondSign.R;
            header[offs+33] = frame.specialFrame.color.colorClockSecondSign.G;
            header[offs+34] = frame.specialFrame.color.colorClockSecondSign.B;
            header[offs+35] = frame.specialFrame.color.colorClockMinuteSign.R;
            header[offs+36] = frame.specialFrame.color.colorClockMinuteSign.G;
            header[offs+37] = frame.specialFrame.color.colorClockMinuteSign.B;
            header[offs+38] = frame.specialFrame.color.colorClockHourSign.R;
            header[offs+39] = frame.specialFrame.color.colorClockHourSign.G;
            header[offs+40] = frame.specialFrame.color.colorClockHourSign.B;
            header[offs+41] = frame.specialFrame.color.colorClockFrame.R;
            header[offs+42] = frame.specialFrame.color.colorClockFrame.G;
            header[offs+43] = frame.specialFrame.color.colorClockFrame.B;
            header[offs+44] = frame.specialFrame.color.colorClockTable.R;
            header[offs+45] = frame.specialFrame.color.colorClockTable.G;
            header[offs+46] = frame.specialFrame.color.colorClockTable.B;
            header[offs+47] = frame.specialFrame.color.opacityClock;//Opacity
            if(frame.specialFrame.color.opacityClockAllVisible) header[offs+48] = 1; else header[offs+48] = 0;
            // Positive font and size values are sent one lower, so 1 becomes 0. Zero or negative
            // values are sent unchanged.
            if(frame.specialFrame.color.fontTime >0) header[offs+49] = (byte)(frame.specialFrame.color.fontTime-1); else header[offs+49] = frame.specialFrame.color.fontTime;
            if(frame.specialFrame.color.fontDate >0) header[offs+50] = (byte)(frame.specialFrame.color.fontDate-1); else header[offs+50] = frame.specialFrame.color.fontDate;
            if(frame.specialFrame.color.fontTemp >0) header[offs+51] = (byte)(frame.specialFrame.color.fontTemp-1); else header[offs+51] = frame.specialFrame.color.fontTemp;
            if(frame.specialFrame.color.sizeClock >0) header[offs+52] = (byte)(frame.specialFrame.color.sizeClock-1); else header[offs+52] = frame.specialFrame.color.sizeClock;
            header[offs+53] = frame.specialFrame.color.ShowOrder;
            for(int i = 54; i < 54+12; i++)
	            header[offs+i] = 0;
        }
        return header;
    }
}
