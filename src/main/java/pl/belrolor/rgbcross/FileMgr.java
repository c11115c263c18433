/*
 * Keeps the app's file operations as static methods. It saves and restores the list of Module
 * settings, both as Modules.xml and as the tag-and-value Modules.bin. It lists and copies
 * composition files, unpacks zipped ones, and parses the mono and color composition binaries into
 * Composition objects. The module readers build a fresh list and assign it to Globals.com.modules
 * only after the whole source has been read. The static fields state, maxState and StopLoad are
 * shared between the long-running copy, unzip and load loops and whoever watches them: state
 * carries load progress from 0 to maxState, and StopLoad is a cancel request that the first loop
 * to poll it consumes and resets.
 */
package pl.belrolor.rgbcross;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FileMgr {

	/**
	 * Progress of the current composition load on a 0..maxState scale. LoadComp sets it to 0
	 * before a load and to maxState after it. LoadCompMonoOld and LoadCompColor raise it per frame
	 * as a percentage. LoadCompMonoNew, LoadCompMonoOld and LoadCompColor also set it to maxState
	 * on their own normal exit.
	 */
	static int state = 0;
	/**
	 * The end value of state; the per-frame progress formula in the loaders uses 100.0 directly,
	 * so both must describe the same scale.
	 */
	static final int maxState = 100;
	/**
	 * Cancel request set by CancelLoading. It is polled by openZip, openZipFromAssets, both
	 * copyZip methods, LoadCompMonoOld and LoadCompColor. The one that sees it true removes its
	 * partial output or drops the composition, then sets the flag back to false.
	 */
	static boolean StopLoad = false;
	/**
	 * Written as the version attribute of the RGBCRS root; readModulesXML only checks that it
	 * parses as a double.
	 */
	static final String fileVersion = "1.00";
	/**
	 * Base name shared by Modules.xml (readModulesXML, writeModulesXML) and Modules.bin
	 * (readModules), all in the app's files directory.
	 */
	private static final String modules_filename = "Modules";
	
	/**
	 * Parses decimal numbers that each end in a colon and keeps the low 8 bits of each. For
	 * "10:300:7:" it stores 10, 300&255 = 44 and 7 and returns three bytes. Text after the last
	 * colon is ignored, so "1:2" gives {1}. The loop stops as soon as a colon sits at index 0, so
	 * "5::6:" gives {5}. The scratch array has one slot per character, which is enough because
	 * every token takes at least two characters.
	 */
	private static byte[] StringToBytes(String value)
	{
		byte[] result = new byte[value.length()];
		int l = 0;
		while(value.indexOf(":")>0){
			result[l] = (byte)(Integer.parseInt(value.substring(0, value.indexOf(":")))&255);
			value = value.substring(value.indexOf(":")+1,value.length());
			l++;
		}
		byte[] rt = new byte[l];
		for(int i=0;i<l;i++){
			rt[i] = result[i];
		}
		return rt;
	}
	
	/**
	 * Only raises the flag; the running loop reacts at its next poll. If no polling loop is
	 * running, the flag stays set. The next copy, unzip, old-format mono load or color load then
	 * stops at its first chunk or frame and resets it.
	 */
	public static void CancelLoading(){
		StopLoad = true;
	}
	
	/**
	 * Encodes each byte as two upper-case hex digits. Formatter treats a negative Byte as
	 * unsigned, so {10, -1} becomes "0AFF". The varargs form lets a single byte such as
	 * dev.control_sum be passed directly. hexToByteArray reverses it.
	 */
	private static String byteArrayToString(byte ...bs){
		String result = "";
		for(int i = 0; i < bs.length; i ++){
			result = result + String.format("%02X",bs[i]);
		}
		return result;
	}
	
	/**
	 * Decodes hex text pairwise into an array of (length+1)/2 bytes. Every element except the last
	 * takes two characters; the last takes whatever remains from its start, which is one character
	 * when the length is odd. "0AFF" gives {10, -1} because 255 cast to byte is -1, and "ABC"
	 * gives {-85, 12}. An empty string gives an empty array. A non-hex character throws
	 * NumberFormatException.
	 */
	public static byte[] hexToByteArray(String s)
	{
	    byte[] b = new byte[(s.length() + 1) / 2];
	    for(int i = 0; i < b.length; i++)
	    {
	        int index = i * 2;
	        int v;
	        if(b.length * 2 <= index + 2) 
	        	v = Integer.parseInt(s.substring(index, s.length()), 16);
	        else 
				v = Integer.parseInt(s.substring(index, index + 2), 16);
	        b[i] = (byte) v;
	    }
	    return b;
	}
	
	/**
	 * Only the exact text "false" yields false; "true", "False", "0" or any other text yields
	 * true, so a damaged attribute turns a flag on. A null argument makes the string switch throw
	 * NullPointerException, which is why the XML reader tests each attribute for null first.
	 */
	public static boolean stringToBoolean(String string) {
		switch(string){
		case "true": return true;
		case "false": return false;
		default: return true;
		}
	}
	
	/**
	 * Writes each int as exactly ten upper-case hex digits so hexToIntArray can split the text by
	 * position. 255 becomes "00000000FF". A negative value is formatted as its unsigned 32-bit
	 * form, so -1 becomes "00FFFFFFFF".
	 */
	private static String intArrayToString(int ...bs){
		String result = "";
		for(int i = 0; i < bs.length; i ++){
			result = result + String.format("%010X",bs[i]);
		}
		return result;
	}
	
	/**
	 * Splits the text into ten-character chunks and parses each as a long before narrowing to int,
	 * so the unsigned form from intArrayToString comes back negative: "00FFFFFFFF" is 4294967295
	 * and casts to -1. A trailing partial chunk is dropped, so 25 characters give two ints.
	 */
	public static int[] hexToIntArray(String s)
	{
	    int[] b = new int[s.length()/10];
	    for(int i = 0; i < b.length; i++)
	    {
	        int index = i * 10;
	        b[i] = (int) Long.parseLong(s.substring(index, index + 10), 16);
	    }
	    return b;
	}
	
	/**
	 * List form of intArrayToString, used for the day, night and period spot lists written as
	 * element text in the Scheduler section; an empty list gives an empty string.
	 */
	private static String intListToString(ArrayList<Integer> bs){
		String result = "";
		for(int i = 0; i < bs.size(); i ++){
			result = result + String.format("%010X",bs.get(i));
		}
		return result;
	}
	
	/**
	 * List form of hexToIntArray; add(i, ...) always appends because i equals the current size.
	 * Empty text, as nextText returns for an empty element, yields an empty list.
	 */
	public static ArrayList<Integer> hexToIntList(String s)
	{
	    ArrayList<Integer> b = new ArrayList<Integer>();
	    for(int i = 0; i < s.length() / 10; i++)
	    {
	    	int index = i * 10;
	        b.add(i,(int) Long.parseLong(s.substring(index, index + 10), 16));
	    }
	    return b;
	}
	
	/**
	 * Rebuilds the module list from Modules.xml in the app's files directory with a pull parser.
	 * Returns false when the file does not exist or a Display index is out of sequence, leaving
	 * Globals.com.modules as it was. XmlPullParserException and IOException are printed and the
	 * method returns true, also without replacing the list. Unchecked errors from a bad number or
	 * enum ordinal reach the caller.
	 */
	@SuppressWarnings("unchecked")
	public static boolean readModulesXML(Context context)
	{
		ArrayList<Module> mList = new ArrayList<Module>();
		try {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser myXpp = factory.newPullParser();
        File file = new File(context.getFilesDir().getPath() + "/" + modules_filename + ".xml");
        if(!file.exists()){return false;}
		DataInputStream dataIO = new DataInputStream(new FileInputStream(file));
		// Namespace processing is off, so getName returns each tag exactly as written and the case
		// labels below match those literal names.
		myXpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		myXpp.setInput( dataIO, "UTF-8" );
		// The parser starts at START_DOCUMENT. Each loop pass handles the current event and then
		// advances with next(), so text and other event types pass through unhandled.
		int eventType = myXpp.getEventType();
		// mod is the Module that every child tag writes into. It is replaced at each Display start
		// tag and appended to mList at the matching end tag. A child tag that comes before the
		// first Display writes into this initial placeholder, which the first Display start
		// discards.
		Module mod = new Module();
		// Eight address lists and eight board-index lists, one pair per port, filled by the
		// PortList, Port and Adress tags. They are created once per call and are not reset per
		// Display.
		ArrayList<Integer>[] ports = new ArrayList[8];
		ArrayList<Integer>[] portsIndex = new ArrayList[8];
		for(int i = 0; i < 8; i ++){
			ports[i] = new ArrayList<Integer>();
			portsIndex[i] = new ArrayList<Integer>();
		}
		// currentIndex is the index given by the last Port, Spot or Day start tag. Their children
		// (Adress, weekly, ScheduleElement, SpotIndexes, Period,
		// PeriodSchedule) look up their parent through it. A child must therefore follow its own
		// parent with no other index-setting tag in between.
		int currentIndex = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG: {
				switch (myXpp.getName()){
				case "RGBCRS":{
					// The version is parsed only to require that it is numeric. A missing
					// attribute makes Double.parseDouble throw NullPointerException, and
					// non-numeric text throws NumberFormatException; neither is caught here.
					Double.parseDouble(myXpp.getAttributeValue(null,"version"));
					break;
				}
				case "Displays":{
					myXpp.getAttributeValue(null,"size");
					break;
				}
				case "Display":{
					// Display elements must arrive with indexes 0, 1, 2 in order, because the
					// expected index is the number of Displays already completed. With indexes 0
					// then 2, the second check compares size 1 with 2, closes the stream and
					// returns false.
					int index = Integer.parseInt(myXpp.getAttributeValue(null,"index"));
					if(mList.size() != index){dataIO.close(); return false;}
					// A new Module per Display means every attribute absent from the file keeps
					// whatever the Module constructor set.
					mod = new Module();
					break;
				}
				case "Module":{
					// Each attribute is optional and overwrites the default only when present;
					// hex-valued fields are decoded with hexToByteArray to match byteArrayToString
					// in the writer.
					String s;
					s = myXpp.getAttributeValue(null,"name");
					if(s != null){
						mod.setName(s);
					}
					s = myXpp.getAttributeValue(null,"producer");
					if(s != null){
						mod.producer = s;
					}
					s = myXpp.getAttributeValue(null,"productID");
					if(s != null){
						mod.productID = s;
					}
					s = myXpp.getAttributeValue(null,"MAC");
					if(s != null){
						mod.MAC = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"port");
					if(s != null){
						// Numeric attributes are decimal; a malformed value throws
						// NumberFormatException out of the method.
						mod.port = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"baudrate");
					if(s != null){
						mod.baudrate = Long.parseLong(s);
					}
					s = myXpp.getAttributeValue(null,"mask");
					if(s != null){
						mod.mask = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"gate");
					if(s != null){
						mod.gate = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"firmware");
					if(s != null){
						mod.firmware = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"productCode");
					if(s != null){
						mod.productCode = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"memory");
					if(s != null){
						mod.memory = Long.parseLong(s);
					}
					s = myXpp.getAttributeValue(null,"IP");
					if(s != null){
						mod.ip = s;
					}
					s = myXpp.getAttributeValue(null,"standalone");
					if(s != null){
						mod.standalone = stringToBoolean(s);
					}
					break;
				}
				case "Device":{
					String s;
					s = myXpp.getAttributeValue(null,"productID");
					if(s != null){
						mod.dev.productID = s;
					}
					s = myXpp.getAttributeValue(null,"firmware");
					if(s != null){
						mod.dev.firmware = hexToByteArray(s);
						// The protocol version is refreshed as soon as the device firmware is
						// known, and again at the Display end tag after every other field is in
						// place.
						mod.updateProtocolVersion();
					}
					s = myXpp.getAttributeValue(null,"hardware");
					if(s != null){
						mod.dev.hardware = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"special");
					if(s != null){
						mod.dev.special = hexToByteArray(s);
					}
					s = myXpp.getAttributeValue(null,"control_sum");
					if(s != null){
						// The writer stores control_sum as one byte in two hex digits, so the
						// first decoded byte is the value.
						mod.dev.control_sum = hexToByteArray(s)[0];
					}
					s = myXpp.getAttributeValue(null,"protocol");
					if(s != null){
						// protocol is written with Byte.toString, a signed decimal, so it is read
						// back with Byte.parseByte rather than as hex.
						mod.dev.protocol = Byte.parseByte(s);
					}
					break;
				}
				case "Brightness":{
					String s;
					s = myXpp.getAttributeValue(null,"mode");
					if(s != null){
						// Enum fields are stored as ordinals. The value indexes values() directly,
						// so an ordinal beyond the enum's size throws
						// ArrayIndexOutOfBoundsException. The same holds for displayType,
						// displayShapeType, displayMode, lang and the scheduler mode below.
						mod.brightnessSettings.brightnessMode = Localization.brightness.values()[Integer.parseInt(s)];
					}
					s = myXpp.getAttributeValue(null,"sensorValues");
					if(s != null){
						// Both arrays use the ten-hex-digit-per-int layout, so
						// "00000000FF00FFFFFFFF" gives {255, -1}.
						mod.brightnessSettings.brightnessValues = hexToIntArray(s);
					}
					s = myXpp.getAttributeValue(null,"sensorLimits");
					if(s != null){
						mod.brightnessSettings.brightnessLimits = hexToIntArray(s);
					}
					break;
				}
				case "values":{
					String s;
					// Reads day0 to day6, each replacing one row of the existing brightness array.
					// The writer emits one attribute per row, but only these seven names are read
					// back.
					for(int i = 0; i < 7; i ++){
						s = myXpp.getAttributeValue(null,"day" + Integer.toString(i));
						if(s != null){
							mod.brightnessSettings.brightness[i] = hexToByteArray(s);
						}
					}
					break;
				}
				case "Configuration":{
					String s;
					s = myXpp.getAttributeValue(null,"width");
					if(s != null){
						mod.configuration.width = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"height");
					if(s != null){
						mod.configuration.height = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"widthPixels");
					if(s != null){
						mod.configuration.widthPixels = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"heightPixels");
					if(s != null){
						mod.configuration.heightPixels = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"displayType");
					if(s != null){
						mod.configuration.displayType = Localization.DisplayType.values()[Integer.parseInt(s)];
					}
					s = myXpp.getAttributeValue(null,"displayShapeType");
					if(s != null){
						mod.configuration.displayShapeType = Localization.DisplayShapeType.values()[Integer.parseInt(s)];
					}
					s = myXpp.getAttributeValue(null,"displayMode");
					if(s != null){
						mod.configuration.mode = Localization.displayMode.values()[Integer.parseInt(s)];
					}
					s = myXpp.getAttributeValue(null,"spotNumber");
					if(s != null){
						mod.configuration.spotNumber = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"spotCount");
					if(s != null){
						mod.configuration.spotCount = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"currentSpot");
					if(s != null){
						mod.configuration.currentSpot = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"currentFrame");
					if(s != null){
						mod.configuration.currentFrame = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"boardType");
					if(s != null){
						mod.configuration.boardType = Integer.parseInt(s);
					}
					break;
				}
				case "Boards":{
					break;
				}
				case "Board":{
					// Boards are appended to configuration.boards in document order, so the file's
					// order becomes the list order.
					BoardItem b = new BoardItem();
					String s;
					s = myXpp.getAttributeValue(null,"index");
					// The attribute name is spelled "adress" because that is how writeModulesXML
					// writes it; both sides must change together.
					s = myXpp.getAttributeValue(null,"adress");
					if(s != null){
						b.address = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"port");
					if(s != null){
						b.port = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"x");
					if(s != null){
						b.x = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"y");
					if(s != null){
						b.y = Integer.parseInt(s);
					}
					mod.configuration.boards.add(b);
					break;
				}
				// The padding is what makes the set calls under Adress legal. An Adress must come
				// after PortList in the document and its index must be 0..63, otherwise set throws
				// IndexOutOfBoundsException.
				case "PortList":{
					// pad every port list to 64 entries with -1
					for(int i = 0; i < 8; i ++){
						for(int j = ports[i].size(); j < 64; j ++){
							ports[i].add(-1);
						}
						for(int j = portsIndex[i].size(); j < 64; j ++){
							portsIndex[i].add(-1);
						}
					}
					break;
				}
				case "Port":{
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						// The Port index picks one of the eight list pairs, so it must be 0..7 for
						// the Adress tags that follow.
						currentIndex = Integer.parseInt(s);
					}
					break;
				}
				case "Adress":{
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						int adr = Integer.parseInt(s);
						s = myXpp.getAttributeValue(null,"value");
						if(s != null){
							// A value is stored only when both index and value are present, and a
							// boardIndex is taken only together with a value; the other positions
							// keep the -1 padding.
							ports[currentIndex].set(adr, Integer.parseInt(s));
							s = myXpp.getAttributeValue(null,"boardIndex");
							if(s != null){
								portsIndex[currentIndex].set(adr, Integer.parseInt(s));
							}
						}
					}
					break;
				}
				case "SpotData":{
					break;
				}
				case "Spot":{
					// Each Spot element builds a new SpotData from its optional attributes;
					// missing attributes keep the SpotData defaults.
					SpotData sp = new SpotData();
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						// weekly, ScheduleElement and SpotIndexes fetch this spot with
						// spotData.get(currentIndex). The stored index has to equal the position
						// the add below gives it.
						currentIndex = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"name");
					if(s != null){
						sp.spotName = s;
					}
					s = myXpp.getAttributeValue(null,"frameCount");
					if(s != null){
						sp.frameCount = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"spotNumber");
					if(s != null){
						sp.spotNumber = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"repeat");
					if(s != null){
						sp.repeat = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"hourDaily");
					if(s != null){
						sp.hourDaily = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"minuteDaily");
					if(s != null){
						sp.minuteDaily = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"spotModeAuto");
					if(s != null){
						sp.spotModeAuto = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"spotModeWeekly");
					if(s != null){
						sp.spotModeWeekly = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"spotModeDaily");
					if(s != null){
						sp.spotModeDaily = Integer.parseInt(s);
					}
					mod.configuration.spotData.add(sp);
					break;
				}
				case "weekly":{
					// Builds seven fresh Weekly entries from hour0..hour6 and minute0..minute6 and
					// stores them in weekly[0..6] of the spot at currentIndex, replacing the
					// existing ones. A missing attribute keeps the Weekly default for that field.
					for(int i = 0; i < 7; i ++){
						Weekly w = new Weekly();
						String s;
						s = myXpp.getAttributeValue(null,"hour" + Integer.toString(i));
						if(s != null){
							w.hour = Integer.parseInt(s);
						}
						s = myXpp.getAttributeValue(null,"minute" + Integer.toString(i));
						if(s != null){
							w.minute = Integer.parseInt(s);
						}
						mod.configuration.spotData.get(currentIndex).weekly[i] = w;
					}
					break;
				}
				case "Schedule":{
					break;
				}
				// Each ScheduleElement becomes a new SchedulerData appended to the current spot's
				// scheduleData, so document order decides its position.
				case "ScheduleElement":{
					String s;
					s = myXpp.getAttributeValue(null,"Index");
					SchedulerData sd = new SchedulerData();
					s = myXpp.getAttributeValue(null,"startDay");
					if(s != null){
						sd.startDay = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"startHour");
					if(s != null){
						sd.startHour = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"startMinute");
					if(s != null){
						sd.startMinute = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"endDay");
					if(s != null){
						sd.endDay = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"endHour");
					if(s != null){
						sd.endHour = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"endMinute");
					if(s != null){
						sd.endMinute = Integer.parseInt(s);
					}
					mod.configuration.spotData.get(currentIndex).scheduleData.add(sd);
					break;
				}
				// SpotIndexes fills the most recently appended ScheduleElement of the current
				// spot, so it must follow that element. Size says how many spotIndexN attributes
				// to look up: Size="2" reads spotIndex0 and spotIndex1. A missing Size reads none,
				// and a missing spotIndexN is skipped.
				case "SpotIndexes":{
					String s;
					s = myXpp.getAttributeValue(null,"Size");
					int i = 0;
					if(s != null){
						i = Integer.parseInt(s);
					}
					// If the spot has no ScheduleElement yet, l is -1, and the first spotIndex
					// attribute that is present throws IndexOutOfBoundsException.
					int l = mod.configuration.spotData.get(currentIndex).scheduleData.size()-1;
					for(int j = 0; j < i; j ++){
						s = myXpp.getAttributeValue(null,"spotIndex" + Integer.toString(j));
						if(s != null){
							mod.configuration.spotData.get(currentIndex).scheduleData.get(l).spotIndexes.add(Integer.parseInt(s));
						}
					}
					break;
				}
				case "CustomSpotData": {
					break;
				}
				// A CustomSpot only replaces an existing slot: its index must be within the
				// current customSpotData size, otherwise the parsed values are dropped. For a list
				// of four slots, index 5 or a missing index (-1) changes nothing.
				case "CustomSpot": {
					CustomSpotData cs = new CustomSpotData();
					int l = -1;
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						l = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"version");
					s = myXpp.getAttributeValue(null,"spotNumber");
					if(s != null){
						cs.spotNumber = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"name");
					if(s != null){
						cs.name = s;
					}
					s = myXpp.getAttributeValue(null,"text");
					if(s != null){
						cs.text = s;
					}
					s = myXpp.getAttributeValue(null,"speed");
					if(s != null){
						cs.speed = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"border");
					if(s != null){
						cs.border = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"colorText");
					if(s != null){
						cs.colorText = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"colorBackground");
					if(s != null){
						cs.colorBackground = Integer.parseInt(s);
					}
					if(l >= 0 && l < mod.configuration.customSpotData.size()){
						mod.configuration.customSpotData.set(l, cs);
					}
					break;
				}
				case "CrossComposition":{
					String s;
					s = myXpp.getAttributeValue(null,"version");
					if(s != null){
						mod.CComp.version = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"lang");
					if(s != null){
						mod.CComp.lang = Localization.language.values()[Integer.parseInt(s)];
					}
					s = myXpp.getAttributeValue(null,"position");
					if(s != null){
						mod.CComp.position = Integer.parseInt(s);
					}
					break;
				}
				// Each SpotGroup is appended to CComp.cards. A stored iconID that
				// Globals.IsIconValid rejects is replaced by Globals.GetIcon for the title. When
				// iconID is absent, the default is kept without that check.
				case "SpotGroup":{
					SpotGroup p = new SpotGroup();
					String s;
					s = myXpp.getAttributeValue(null,"title");
					if(s != null){
						p.title = s;
					}
					s = myXpp.getAttributeValue(null,"iconID");
					if(s != null){
						p.iconID = Integer.parseInt(s);
						if(!Globals.IsIconValid(p.iconID)){
							p.iconID = Globals.GetIcon(p.title); 
						}
					}
					s = myXpp.getAttributeValue(null,"editable");
					if(s != null){
						p.editable = stringToBoolean(s);
					}
					s = myXpp.getAttributeValue(null,"rewritable");
					if(s != null){
						p.rewritable = stringToBoolean(s);
					}
					s = myXpp.getAttributeValue(null,"position");
					if(s != null){
						p.position = Integer.parseInt(s);
					}
					mod.CComp.cards.add(p);
					break;
				}
				// A Card belongs to the last entry of CComp.cards, which in the writer's layout is
				// the SpotGroup enclosing it. With an empty cards list the index is -1 and get
				// throws.
				case "Card":{
					Spot s = new Spot();
					String t;
					t = myXpp.getAttributeValue(null,"title");
					if(t != null){
						s.title = t;
					}
					t = myXpp.getAttributeValue(null,"spotNumber");
					if(t != null){
						s.spotNumber = Integer.parseInt(t);
					}
					mod.CComp.cards.get(mod.CComp.cards.size()-1).options.add(s);
					break;
				}
				// Day, Period and PeriodSchedule fill entries of scheduler.days through get, so
				// those entries must already exist; nothing in this reader adds days.
				case "Scheduler":{
					String s;
					s = myXpp.getAttributeValue(null,"mode");
					if(s != null){
						mod.scheduler.mode = Scheduler.SchedulerMode.values()[Integer.parseInt(s)];
					}
					s = myXpp.getAttributeValue(null,"size");
					if(s != null){
						mod.scheduler.size = Integer.parseInt(s);
					}
					break;
				}
				// Sets currentIndex to the day index that the following Period and PeriodSchedule
				// tags use.
				case "Day":{
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						currentIndex = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"size");
					break;
				}
				// Period index 0 fills the day fields. Any other index, including a missing one
				// (-1), fills the night fields. The writer emits index 0 and then 1.
				case "Period":{
					int period = -1;
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						period = Integer.parseInt(s);
					}
					if(period == 0){
						s = myXpp.getAttributeValue(null,"hour");
						if(s != null){
							mod.scheduler.days.get(currentIndex).hourDay = Integer.parseInt(s);
						}
						s = myXpp.getAttributeValue(null,"minute");
						if(s != null){
							mod.scheduler.days.get(currentIndex).minuteDay = Integer.parseInt(s);
						}
						// nextText reads the element's text and leaves the parser on the Period
						// end tag, so the next() at the bottom of the loop moves past it. The text
						// is ten hex digits per entry and replaces the whole day list.
						s = myXpp.nextText();
						if(s != null){
							mod.scheduler.days.get(currentIndex).day = hexToIntList(s);
						}
					}else{
						s = myXpp.getAttributeValue(null,"hour");
						if(s != null){
							mod.scheduler.days.get(currentIndex).hourNight = Integer.parseInt(s);
						}
						s = myXpp.getAttributeValue(null,"minute");
						if(s != null){
							mod.scheduler.days.get(currentIndex).minuteNight = Integer.parseInt(s);
						}
						s = myXpp.nextText();
						if(s != null){
							mod.scheduler.days.get(currentIndex).night = hexToIntList(s);
						}
					}
					break;
				}
				// PeriodSchedule updates an entry that must already exist in the day's periods
				// list. Because nextText returns a string even for empty content, periods.get(i)
				// is always reached, so a missing index (-1) throws IndexOutOfBoundsException.
				case "PeriodSchedule":{
					int i = -1;
					String s;
					s = myXpp.getAttributeValue(null,"index");
					if(s != null){
						i = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"hour");
					if(s != null){
						mod.scheduler.days.get(currentIndex).periods.get(i).hour = Integer.parseInt(s);
					}
					s = myXpp.getAttributeValue(null,"minute");
					if(s != null){
						mod.scheduler.days.get(currentIndex).periods.get(i).minute = Integer.parseInt(s);
					}
					s = myXpp.nextText();
					if(s != null){
						mod.scheduler.days.get(currentIndex).periods.get(i).spots = hexToIntList(s);
					}
					break;
				}
				}
				break;
			}
			case XmlPullParser.END_TAG:{
				switch(myXpp.getName()){
				case "Display":{
					// When either pixel dimension is absent or zero but the board grid size is
					// known, the pixel size is derived from the per-board size for the display and
					// board type. For example, width 4 with a per-board width of 16 gives
					// widthPixels 64. Configuration sits inside Display, so boardType and
					// displayType have already been read.
					if((mod.configuration.widthPixels == 0 || mod.configuration.heightPixels == 0) &&
						mod.configuration.width > 0 && mod.configuration.height > 0){
						mod.configuration.widthPixels = mod.configuration.width*ImageGenerator.getWidth(mod.configuration.displayType, mod.configuration.boardType);
						mod.configuration.heightPixels = mod.configuration.height*ImageGenerator.getHeight(mod.configuration.displayType, mod.configuration.boardType);
					}
					mod.updateProtocolVersion();
					// The Module enters the list only here, after all of its child tags have been
					// applied.
					mList.add(mod);
					break;
				}
				}
				break;
			}
			}
			eventType = myXpp.next();
		}
		dataIO.close();
		// The global list is replaced in one assignment after the whole document has been read.
		Globals.com.modules = mList;
					
		}
			catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
	    	}
			return true;
	}
	
	/**
	 * Reads Modules.bin: a big-endian int module count, then for each module a sequence of int
	 * tags, each followed by its own payload and ending with tag 999. A tag not handled below
	 * consumes no payload, so the next four bytes are taken as the next tag; every payload must be
	 * read exactly as written. If the file is missing nothing changes. If it exists,
	 * Globals.com.modules is replaced at the end, with an empty list when the file is empty.
	 */
	@SuppressWarnings("unchecked")
	public static void readModules(Context context) throws IOException
	{
		ArrayList<Module> mList = new ArrayList<Module>();
        File file = new File(context.getFilesDir().getPath() + "/" + modules_filename + ".bin");
		if(file.exists()){
		   	   DataInputStream dataIO = new DataInputStream(new FileInputStream(file));
		   	   int mCount = 0;
		       if(dataIO.available() > 0){
				   mCount = dataIO.readInt();//ile modułów
				   for(int modIndex = 0; modIndex < mCount; modIndex ++){
					   Module mod = new Module();
					   boolean stop = false;
					   while(!stop){
						   // Reaching the end of the file before tag 999 throws EOFException to
						   // the caller, and the global list keeps its previous value.
						   int tag = dataIO.readInt();
						   Log.d("FileMgr","Mod"+Integer.toString(modIndex)+" Index:"+Integer.toString(tag));
						   switch(tag){
						   case -1:{
							   // Tag -1 carries a double that is read and discarded.
							   dataIO.readDouble();
							   break;
						   }
						   case 0:{
							   int c = dataIO.readInt();
							   byte[] tab = new byte[c];
							   dataIO.read(tab, 0, c);
							   // Strings are an int byte count followed by the bytes, decoded with
							   // the platform default charset.
							   mod.Name = new String(tab);
							   break;
						   }
						   case 1:{
							   int c = dataIO.readInt();
							   byte[] tab = new byte[c];
							   dataIO.read(tab, 0, c);
							   mod.producer = new String(tab);
							   break;
						   }
						   case 2:{
							   int c = dataIO.readInt();
							   byte[] tab = new byte[c];
							   dataIO.read(tab, 0, c);
							   mod.productID = new String(tab);
							   break;
						   }
							case 3:{
								mod.packetLength = dataIO.readLong();
								break;
							}
							case 4:{
								byte[] b;
								int c = dataIO.readInt();
								b = new byte[c];
								dataIO.read(b, 0, c);
								mod.MAC = b;
								break;
							}
							case 5:{
								mod.port = dataIO.readInt();
								break;
							}
							case 6:{
								mod.baudrate = dataIO.readLong();
								break;
							}
							case 7:{
								byte[] b;
								int c = dataIO.readInt();
								b = new byte[c];
								dataIO.read(b, 0, c);
								mod.mask = b;
								break;
							}
							case 8:{
								byte[] b;
								int c = dataIO.readInt();
								b = new byte[c];
								dataIO.read(b, 0, c);
								mod.gate = b;
								break;
							}
							case 9:{
								byte[] b;
								int c = dataIO.readInt();
								b = new byte[c];
								dataIO.read(b, 0, c);
								mod.firmware = b;
								break;
							}
							case 10:{
								byte[] b;
								int c = dataIO.readInt();
								b = new byte[c];
								dataIO.read(b, 0, c);
								mod.productCode = b;
								break;
							}
							case 11:{
								mod.memory = dataIO.readLong();
								break;
							}
							case 12:{
								int c = dataIO.readInt();
								byte[] tab = new byte[c];
								dataIO.read(tab, 0, c);
								mod.ip = new String(tab);
								break;
							}
							case 99:{
								mod.standalone = dataIO.readBoolean();
								break;
							}
							case 100:{
								int c = dataIO.readInt();
								byte[] tab = new byte[c];
								dataIO.read(tab, 0, c);
								mod.dev.productID = new String(tab);
								break;
							}
							case 101:{
								int c = dataIO.readInt();
								byte[] tab = new byte[c];
								dataIO.read(tab, 0, c);
								mod.dev.firmware = tab;
								// As in the XML reader, the protocol version is refreshed once the
								// device firmware is set.
								mod.updateProtocolVersion();
								break;
							}
							case 102:{
								int c = dataIO.readInt();
								byte[] tab = new byte[c];
								dataIO.read(tab, 0, c);
								mod.dev.hardware = tab;
								break;
							}
							case 103:{
								int c = dataIO.readInt();
								byte[] tab = new byte[c];
								dataIO.read(tab, 0, c);
								mod.dev.special = tab;
								break;
							}
							case 104:{
								mod.dev.control_sum = dataIO.readByte();
								break;
							}
							case 105:{
								mod.dev.protocol = dataIO.readByte();
								break;
							}
							// Tag 200 holds the version, the lang ordinal and the card groups in
							// one record. Each group has a title, an iconID, a selected flag that
							// makes that group index the current spot, editable and an option
							// count. Each option has a title, a spotNumber and a flag marking it
							// as the group's position; if several options are flagged, the last
							// one wins.
							case 200:{
								mod.CComp.version = dataIO.readInt();
								mod.CComp.lang = Localization.language.values()[dataIO.readInt()];
								int q = dataIO.readInt();
								for(int j = 0; j < q; j ++){
									SpotGroup p = new SpotGroup();
									int c = dataIO.readInt();
									byte[] b = new byte[c];
									dataIO.read(b, 0, c);
									p.title = new String(b);
									p.iconID = dataIO.readInt();
									// iconID is replaced by the icon for the title whenever the
									// two differ, so the stored id is kept only when it already
									// matches; the validity check then applies to the result.
									if(Globals.GetIcon(p.title) != p.iconID){
										p.iconID = Globals.GetIcon(p.title);
									}
									if(!Globals.IsIconValid(p.iconID)){
										p.iconID = Globals.GetIcon(p.title);
									}
									boolean s = dataIO.readBoolean();
									if(s){mod.setCurrentSpot(j);}
									p.editable = dataIO.readBoolean();
									int k = dataIO.readInt();
									for(int i = 0; i < k; i ++){
										Spot spot = new Spot();
										c = dataIO.readInt();
										byte[] t = new byte[c];
										dataIO.read(t, 0, c);
										spot.title = new String(t);
										spot.spotNumber = dataIO.readInt();
										boolean r = dataIO.readBoolean();
										if(r){
											p.position = i;
										}
										p.options.add(spot);
									}
									mod.CComp.cards.add(p);
								}
								break;
							}
							case 201:{
								mod.setCompositionMode(Localization.displayMode.values()[dataIO.readInt()]);
								break;
							}
							case 202:{
								mod.setCurrentSpot(dataIO.readInt());
								break;
							}
							// Tag 203 carries only version and lang; tag 204 carries the groups.
							case 203: {
								mod.CComp.version = dataIO.readInt();
								mod.CComp.lang = Localization.language.values()[dataIO.readInt()];
								break;
							}
							case 204: {
								// Tag 204 groups have no selected flag and store position as their
								// own int. After reading them, the first group titled "custom" is
								// marked rewritable; if there is none, one built with
								// Globals.GetIcon("custom") is appended.
								int q = dataIO.readInt();
								for(int j = 0; j < q; j ++){
									SpotGroup p = new SpotGroup();
									int c = dataIO.readInt();
									byte[] b = new byte[c];
									dataIO.read(b, 0, c);
									p.title = new String(b);
									p.iconID = dataIO.readInt();
									if(Globals.GetIcon(p.title) != p.iconID){
										p.iconID = Globals.GetIcon(p.title);
									}
									p.position = dataIO.readInt();
									p.editable = dataIO.readBoolean();
									int k = dataIO.readInt();
									for(int i = 0; i < k; i ++){
										Spot spot = new Spot();
										c = dataIO.readInt();
										byte[] t = new byte[c];
										dataIO.read(t, 0, c);
										spot.title = new String(t);
										spot.spotNumber = dataIO.readInt();
										p.options.add(spot);
									}
									mod.CComp.cards.add(p);
								}
								boolean r = false;
								for(int j = 0; j < mod.CComp.cards.size(); j ++){
									if(mod.CComp.cards.get(j).title.equals("custom")){
										mod.CComp.cards.get(j).rewritable = true;
										r = true;
										break;
									}
								}
								if(!r){
									SpotGroup sp = new SpotGroup("custom", Globals.GetIcon("custom"), true, true);
									mod.CComp.cards.add(sp);
								}
								break;
							}
							case 300:{
								// Tag 300 is the brightness mode followed by 7 rows of 24 bytes,
								// read row by row into a newly allocated array. Row i, column j
								// sits at byte 4 + i*24 + j of the payload, so row 1, column 0 is
								// at byte 28.
								mod.brightnessSettings.brightnessMode = Localization.brightness.values()[dataIO.readInt()];
								mod.brightnessSettings.brightness = new byte[7][24];
								for(int i = 0; i < mod.brightnessSettings.brightness.length; i ++){
									for(int j = 0; j < mod.brightnessSettings.brightness[i].length; j ++){
										mod.brightnessSettings.brightness[i][j] = dataIO.readByte();
									}
								}
								break;
							}
							case 301:{
								mod.brightnessSettings.brightnessValues = new int[4];
								for(int i = 0; i < mod.brightnessSettings.brightnessValues.length; i ++){
									// Each stored byte is sign-extended into the int array, so a
									// stored 0xFF becomes -1; tag 302 does the same for three
									// limits.
									mod.brightnessSettings.brightnessValues[i] = dataIO.readByte();
								}
								break;
							}
							case 302:{
								mod.brightnessSettings.brightnessLimits = new int[3];
								for(int i = 0; i < mod.brightnessSettings.brightnessLimits.length; i ++){
									mod.brightnessSettings.brightnessLimits[i] = dataIO.readByte();
								}
								break;
							}
							case 400:{
								mod.configuration.width = dataIO.readInt();
								break;
							}
							case 401:{
								mod.configuration.height = dataIO.readInt();
								break;
							}
							case 402:{
								// Tag 402 carries an int that is read and dropped.
								dataIO.readInt();
								break;
							}
							case 403:{
								mod.configuration.displayType = Localization.DisplayType.values()[dataIO.readInt()];
								break;
							}
							case 404:{
								mod.configuration.displayShapeType = Localization.DisplayShapeType.values()[dataIO.readInt()];
								break;
							}
							case 405:{
								mod.configuration.mode = Localization.displayMode.values()[dataIO.readInt()];
								break;
							}
							case 406: {
								// spotNumber also sizes spotData through initSpotData. Tags 407 to
								// 422 and 425 loop over spotData.size(), so tag 406 or 427 must
								// come before them in the stream, or those loops use whatever size
								// spotData already had.
								mod.configuration.spotNumber = dataIO.readInt();
								mod.configuration.initSpotData(mod.configuration.spotNumber);
								break;
							}
							case 407: {
								// Tag 407 starts with a count whose value is overwritten; the
								// number of ints that follow is taken from spotData.size(), not
								// from the stream. With three spots it consumes 1 + 3 ints. Tags
								// 408, 411 to 413 and 416 to 420 use the same layout of a leading
								// int and then one value per spot.
								int q = dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									q = dataIO.readInt();
									if(mod.configuration.spotData.size() > i){
										mod.configuration.spotData.get(i).frameCount = q;
									}
								}
								break;
							}
							case 408: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									int c = dataIO.readInt();
									byte[] tb = new byte[c];
									dataIO.read(tb, 0, c);
									mod.configuration.spotData.get(i).spotName = new String(tb);
								}
								break;
							}
							case 409: {
								mod.configuration.currentSpot = dataIO.readInt();
								break;
							}
							case 410: {
								mod.configuration.currentFrame = dataIO.readInt();
								break;
							}
							case 411: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).repeat = dataIO.readInt();
								}
								break;
							}
							case 412: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									// Tags 412 and 413 set only weekly[0]; tags 421 and 422 set
									// all seven slots.
									mod.configuration.spotData.get(i).weekly[0].hour = dataIO.readInt();
								}
								break;
							}
							case 413: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).weekly[0].minute = dataIO.readInt();
								}
								break;
							}
							case 414: {
								// Tags 414 and 415 are a count followed by that many ints, all
								// skipped.
								int q = dataIO.readInt();
								for(int i = 0; i < q; i ++){
									dataIO.readInt();
								}
								break;
							}
							case 415: {
								int q = dataIO.readInt();
								for(int i = 0; i < q; i ++){
									dataIO.readInt();
								}
								break;
							}
							case 416: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).hourDaily = dataIO.readInt();
								}
								break;
							}
							case 417: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).minuteDaily = dataIO.readInt();
								}
								break;
							}
							case 418: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).spotModeAuto = dataIO.readInt();
								}
								break;
							}
							case 419: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).spotModeWeekly = dataIO.readInt();
								}
								break;
							}
							case 420: {
								dataIO.readInt();
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).spotModeDaily = dataIO.readInt();
								}
								break;
							}
							case 421: {
								// Seven groups, one per weekly slot, each a skipped int followed
								// by one hour per spot. With two spots this consumes 7 * (1 + 2) =
								// 21 ints; tag 422 does the same for minutes.
								for(int j = 0; j < 7; j ++){
									dataIO.readInt();
									for(int i = 0; i < mod.configuration.spotData.size(); i ++){
										mod.configuration.spotData.get(i).weekly[j].hour = dataIO.readInt();
									}
								}
								break;
							}
							case 422: {
								for(int j = 0; j < 7; j ++){
									dataIO.readInt();
									for(int i = 0; i < mod.configuration.spotData.size(); i ++){
										mod.configuration.spotData.get(i).weekly[j].minute = dataIO.readInt();
									}
								}
								break;
							}
							case 423 : {
								mod.configuration.boardType = dataIO.readInt();
								break;
							}
							case 424 : {
								// Tag 424 is eight count-prefixed address lists followed by eight
								// count-prefixed board-index lists, one of each per port.
								// getAdressList turns them into the boards list, replacing the old
								// one.
								ArrayList<Integer>[] adrs = new ArrayList[8];
								ArrayList<Integer>[] brds = new ArrayList[8];
								for(int i = 0; i < 8; i ++){
									adrs[i] = new ArrayList<Integer>();
									brds[i] = new ArrayList<Integer>();
								}
								for(int i = 0; i < 8; i ++){
									int q = dataIO.readInt();
									for(int j = 0; j < q; j ++){
										adrs[i].add(dataIO.readInt());
									}
								}
								for(int i = 0; i < 8; i ++){
									int q = dataIO.readInt();
									for(int j = 0; j < q; j ++){
										brds[i].add(dataIO.readInt());
									}
								}
								mod.configuration.boards = mod.configuration.getAdressList(adrs,brds);
								break;
							}
							case 425 : {
								// Tag 425 holds one full record per existing spot. The weekly
								// array is reallocated to the length stored in the record rather
								// than kept at seven.
								for(int i = 0; i < mod.configuration.spotData.size(); i ++){
									mod.configuration.spotData.get(i).frameCount = dataIO.readInt();
									int c = dataIO.readInt();
									byte[] tb = new byte[c];
									dataIO.read(tb, 0, c);
									mod.configuration.spotData.get(i).spotName = new String(tb);
									mod.configuration.spotData.get(i).spotNumber = dataIO.readInt();
									mod.configuration.spotData.get(i).repeat = dataIO.readInt();
									mod.configuration.spotData.get(i).hourDaily = dataIO.readInt();
									mod.configuration.spotData.get(i).minuteDaily = dataIO.readInt();
									mod.configuration.spotData.get(i).spotModeAuto = dataIO.readInt();
									mod.configuration.spotData.get(i).spotModeWeekly = dataIO.readInt();
									mod.configuration.spotData.get(i).spotModeDaily = dataIO.readInt();
									mod.configuration.spotData.get(i).weekly = new Weekly[dataIO.readInt()];
									for(int j = 0; j < mod.configuration.spotData.get(i).weekly.length; j ++){
										mod.configuration.spotData.get(i).weekly[j] = new Weekly();
										mod.configuration.spotData.get(i).weekly[j].hour = dataIO.readInt();
										mod.configuration.spotData.get(i).weekly[j].minute = dataIO.readInt();
									}
								}
								break;
							}
							case 426 : {
								// Tag 426 holds a count of custom spot records. All of them are
								// read so the stream stays aligned, but only records below
								// Globals.customSpotMax replace slots, and set requires
								// customSpotData to already hold that many entries.
								int q = dataIO.readInt();
								for(int i = 0; i < q; i ++){
									CustomSpotData cs = new CustomSpotData();
									cs.spotNumber = dataIO.readInt();
									int c = dataIO.readInt();
									byte[] tb = new byte[c];
									dataIO.read(tb, 0, c);
									cs.name = new String(tb);
									c = dataIO.readInt();
									tb = new byte[c];
									dataIO.read(tb, 0, c);
									cs.text = new String(tb);
									cs.speed = dataIO.readInt();
									cs.border = dataIO.readInt();
									cs.colorText = dataIO.readInt();
									cs.colorBackground = dataIO.readInt();	
									if(i < Globals.customSpotMax){
										mod.configuration.customSpotData.set(i, cs);
									}
								}
								break;
							}
							case 427: {
								mod.configuration.spotCount = dataIO.readInt();
								// Tag 427 sizes spotData by spotCount, the same way tag 406 does
								// by spotNumber.
								mod.configuration.initSpotData(mod.configuration.spotCount);
								break;
							}
							case 500:{
								mod.scheduler.mode = Scheduler.SchedulerMode.values()[dataIO.readInt()];
								break;
							}
							case 501:{
								mod.scheduler.size = dataIO.readInt();
								break;
							}
							case 502:{
								// Tag 502 fills the first i entries of scheduler.days, which must
								// already exist. The day and night values are appended to the
								// lists already held, whereas the XML reader replaces those lists.
								int i = dataIO.readInt();
								for(int j = 0; j < i; j ++){
									mod.scheduler.days.get(j).hourDay = dataIO.readInt();
									mod.scheduler.days.get(j).minuteDay = dataIO.readInt();
									int l = dataIO.readInt();
									for(int k = 0; k < l; k ++){
										mod.scheduler.days.get(j).day.add(dataIO.readInt());
									}
									mod.scheduler.days.get(j).hourNight = dataIO.readInt();
									mod.scheduler.days.get(j).minuteNight = dataIO.readInt();
									l = dataIO.readInt();
									for(int k = 0; k < l; k ++){
										mod.scheduler.days.get(j).night.add(dataIO.readInt());
									}
								}
								break;
							}
							case 999:{
								// Tag 999 ends the current module's tag stream.
								stop = true;
								break;
							}
						   }
					   }
					   mList.add(mod);
				   }
		       }
		       dataIO.close();
			// The global list is replaced only after every module has been read.
			Globals.com.modules = mList;
		}
	}
	
	/**
	 * Writes Modules.xml in the layout readModulesXML expects. The whole document is built in a
	 * StringWriter and then written in one call; the file is opened only then, so a document that
	 * fails to build leaves the saved file as it was.
	 */
	public static void writeModulesXML(ArrayList<Module> modules, Context context) throws IOException, PackageManager.NameNotFoundException
	{
		File file = new File( context.getFilesDir().getPath() + "/" + modules_filename + ".xml");
		XmlSerializer xml = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		xml.setOutput(writer);
		// The serializer declares the document standalone; the element nesting below is exactly
		// the nesting readModulesXML walks.
		xml.startDocument("UTF-8", true);
		xml.startTag(null, "RGBCRS");
		xml.attribute(null,"version",fileVersion);
			xml.startTag(null,"Displays");
			xml.attribute(null,"size",Integer.toString(modules.size()));
				for(int i = 0; i < modules.size(); i ++){
					xml.startTag(null, "Display");
					// The index is the loop counter, which is what readModulesXML's sequence check
					// expects.
					xml.attribute(null,"index",Integer.toString(i));
						xml.startTag(null,"Module");
							xml.attribute(null,"name",modules.get(i).Name);
							// Optional fields are written only when non-null; the reader then
							// keeps the Module defaults for them.
							if(modules.get(i).producer != null){
								xml.attribute(null,"producer", modules.get(i).producer);
							}
							if(modules.get(i).productID != null){
								xml.attribute(null,"productID", modules.get(i).productID);
							}
							if(modules.get(i).MAC != null){
								xml.attribute(null,"MAC", byteArrayToString(modules.get(i).MAC));
							}
							xml.attribute(null,"port", Integer.toString(modules.get(i).port));
							xml.attribute(null,"baudrate", Long.toString(modules.get(i).baudrate));
							if(modules.get(i).mask != null){
								xml.attribute(null,"mask", byteArrayToString(modules.get(i).mask));
							}
							if(modules.get(i).gate != null){
								xml.attribute(null,"gate",byteArrayToString(modules.get(i).gate));
							}
							if(modules.get(i).firmware != null){
								xml.attribute(null,"firmware", byteArrayToString(modules.get(i).firmware));
							}
							if(modules.get(i).productCode != null){
								xml.attribute(null,"productCode", byteArrayToString(modules.get(i).productCode));
							}
							xml.attribute(null,"memory",Long.toString(modules.get(i).memory));
							xml.attribute(null,"IP",modules.get(i).ip);
							// booleanToString gives the exact "true" or "false" text that
							// stringToBoolean maps back.
							xml.attribute(null,"standalone",booleanToString(modules.get(i).standalone));
						xml.endTag(null, "Module");
						// A Device element is written only for modules that are not standalone, so
						// a standalone module reads back with its default dev.
						if(!modules.get(i).standalone){
							xml.startTag(null, "Device");
								if(modules.get(i).dev.productID != null){
									xml.attribute(null,"productID",modules.get(i).dev.productID);
								}
								if(modules.get(i).dev.firmware != null){
									xml.attribute(null,"firmware", byteArrayToString(modules.get(i).dev.firmware));
								}
								if(modules.get(i).dev.hardware != null){
									xml.attribute(null,"hardware", byteArrayToString(modules.get(i).dev.hardware));
								}
								if(modules.get(i).dev.special != null){
									xml.attribute(null,"special", byteArrayToString(modules.get(i).dev.special));
								}
								// control_sum is a single byte passed through the varargs
								// parameter, giving two hex digits that the reader takes as
								// element 0.
								xml.attribute(null,"control_sum", byteArrayToString(modules.get(i).dev.control_sum));
								xml.attribute(null,"protocol", Byte.toString(modules.get(i).dev.protocol));
							xml.endTag(null, "Device");
						}
						// Brightness is written only when there is an array and the mode is not
						// None; otherwise the reader keeps the Module's brightness defaults.
						if(modules.get(i).brightnessSettings.brightness != null && modules.get(i).brightnessSettings.brightnessMode != Localization.brightness.None){
							xml.startTag(null, "Brightness");
							xml.attribute(null,"mode", Integer.toString(modules.get(i).brightnessSettings.brightnessMode.ordinal()));
							xml.attribute(null, "sensorValues", intArrayToString(modules.get(i).brightnessSettings.brightnessValues));
							xml.attribute(null, "sensorLimits", intArrayToString(modules.get(i).brightnessSettings.brightnessLimits));
								// Writes one dayN attribute per brightness row; the reader looks
								// for day0..day6 only.
								xml.startTag(null, "values");
								for(int q = 0; q < modules.get(i).brightnessSettings.brightness.length; q ++){
									xml.attribute(null,"day" + Integer.toString(q), byteArrayToString(modules.get(i).brightnessSettings.brightness[q]));
								}
								xml.endTag(null, "values");
							xml.endTag(null, "Brightness");
						}
						if(modules.get(i).configuration != null){
							xml.startTag(null, "Configuration");
							xml.attribute(null, "width", Integer.toString(modules.get(i).configuration.width));
							xml.attribute(null, "height", Integer.toString(modules.get(i).configuration.height));
							xml.attribute(null, "widthPixels", Integer.toString(modules.get(i).configuration.widthPixels));
							xml.attribute(null, "heightPixels", Integer.toString(modules.get(i).configuration.heightPixels));
							xml.attribute(null, "displayType", Integer.toString(modules.get(i).configuration.displayType.ordinal()));
							xml.attribute(null, "displayShapeType", Integer.toString(modules.get(i).configuration.displayShapeType.ordinal()));
							xml.attribute(null, "displayMode", Integer.toString(modules.get(i).configuration.mode.ordinal()));
							xml.attribute(null, "spotNumber", Integer.toString(modules.get(i).configuration.spotNumber));
							xml.attribute(null, "spotCount", Integer.toString(modules.get(i).configuration.spotCount));
							xml.attribute(null, "currentSpot", Integer.toString(modules.get(i).configuration.currentSpot));
							xml.attribute(null, "currentFrame", Integer.toString(modules.get(i).configuration.currentFrame));
							xml.attribute(null, "boardType", Integer.toString(modules.get(i).configuration.boardType));
							// Boards are omitted when the list is empty; the reader appends boards
							// in document order rather than placing them by their index attribute.
							if(modules.get(i).configuration.boards != null && modules.get(i).configuration.boards.size() > 0){
								xml.startTag(null, "Boards");
								xml.attribute(null,"size", Integer.toString(modules.get(i).configuration.boards.size()));
								for(int j = 0; j < modules.get(i).configuration.boards.size(); j ++){
									xml.startTag(null, "Board");
									xml.attribute(null,"index", Integer.toString(j));
									xml.attribute(null, "adress", Integer.toString(modules.get(i).configuration.boards.get(j).address));
									xml.attribute(null, "port", Integer.toString(modules.get(i).configuration.boards.get(j).port));
									xml.attribute(null, "x", Integer.toString(modules.get(i).configuration.boards.get(j).x));
									xml.attribute(null, "y", Integer.toString(modules.get(i).configuration.boards.get(j).y));
									xml.endTag(null, "Board");
								}
								xml.endTag(null, "Boards");
							}
							// Spots are written with index equal to their list position, which is
							// what the reader's currentIndex lookup relies on.
							xml.startTag(null, "SpotData");
							xml.attribute(null, "size", Integer.toString(modules.get(i).configuration.spotData.size()));
							for(int j = 0; j < modules.get(i).configuration.spotData.size(); j ++){
								xml.startTag(null, "Spot");
								xml.attribute(null, "index", Integer.toString(j));
								xml.attribute(null, "name", modules.get(i).configuration.spotData.get(j).spotName);
								xml.attribute(null, "frameCount", Integer.toString(modules.get(i).configuration.spotData.get(j).frameCount));
								xml.attribute(null, "spotNumber", Integer.toString(modules.get(i).configuration.spotData.get(j).spotNumber));
								xml.attribute(null, "repeat", Integer.toString(modules.get(i).configuration.spotData.get(j).repeat));
								xml.attribute(null, "hourDaily", Integer.toString(modules.get(i).configuration.spotData.get(j).hourDaily));
								xml.attribute(null, "minuteDaily", Integer.toString(modules.get(i).configuration.spotData.get(j).minuteDaily));
								xml.attribute(null, "spotModeAuto", Integer.toString(modules.get(i).configuration.spotData.get(j).spotModeAuto));
								xml.attribute(null, "spotModeWeekly", Integer.toString(modules.get(i).configuration.spotData.get(j).spotModeWeekly));
								xml.attribute(null, "spotModeDaily",  Integer.toString(modules.get(i).configuration.spotData.get(j).spotModeDaily));
								// weekly and Schedule are nested inside Spot so the reader's
								// currentIndex still holds this spot's index when it sees them.
								xml.startTag(null, "weekly");
								for(int q = 0; q < modules.get(i).configuration.spotData.get(j).weekly.length; q ++){
									xml.attribute(null, "hour" + Integer.toString(q), Integer.toString(modules.get(i).configuration.spotData.get(j).weekly[q].hour));
									xml.attribute(null, "minute" + Integer.toString(q), Integer.toString(modules.get(i).configuration.spotData.get(j).weekly[q].minute));
								}
								xml.endTag(null, "weekly");
								xml.startTag(null, "Schedule");
								xml.attribute(null, "Size", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.size()));
								for(int q = 0; q < modules.get(i).configuration.spotData.get(j).scheduleData.size(); q ++){
									xml.startTag(null, "ScheduleElement");
									xml.attribute(null, "Index", Integer.toString(q));
										xml.attribute(null, "startDay", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).startDay));
										xml.attribute(null, "startHour", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).startHour));
										xml.attribute(null, "startMinute", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).startMinute));
										xml.attribute(null, "endDay", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).endDay));
										xml.attribute(null, "endHour", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).endHour));
										xml.attribute(null, "endMinute", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).endMinute));
										// SpotIndexes is written inside its ScheduleElement,
										// because the reader attaches it to the last
										// ScheduleElement appended to the current spot.
										xml.startTag(null, "SpotIndexes");
										xml.attribute(null, "Size", Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).spotIndexes.size()));
										for(int v = 0; v < modules.get(i).configuration.spotData.get(j).scheduleData.get(q).spotIndexes.size(); v ++){
											xml.attribute(null, "spotIndex" + Integer.toString(v), 
													Integer.toString(modules.get(i).configuration.spotData.get(j).scheduleData.get(q).spotIndexes.get(v)));
										}
										xml.endTag(null, "SpotIndexes");
									xml.endTag(null, "ScheduleElement");
								}
								xml.endTag(null, "Schedule");
								xml.endTag(null, "Spot");
							}
							xml.endTag(null, "SpotData");
							xml.startTag(null, "CustomSpotData");
							xml.attribute(null, "size", Integer.toString(modules.get(i).configuration.customSpotData.size()));
							for(int j = 0; j < modules.get(i).configuration.customSpotData.size(); j ++){
								xml.startTag(null, "CustomSpot");
								// Each slot's index is its list position; the reader uses it to
								// replace the slot at that position.
								xml.attribute(null, "index", Integer.toString(j));
								switch(CustomSpotData.version){
								case CustomSpotData.version:{
									xml.attribute(null, "version", Integer.toString(CustomSpotData.version));
									xml.attribute(null, "spotNumber", Integer.toString(modules.get(i).configuration.customSpotData.get(j).spotNumber));
									xml.attribute(null, "name", modules.get(i).configuration.customSpotData.get(j).name);
									xml.attribute(null, "text", modules.get(i).configuration.customSpotData.get(j).text);
									xml.attribute(null, "speed", Integer.toString(modules.get(i).configuration.customSpotData.get(j).speed));
									xml.attribute(null, "border", Integer.toString(modules.get(i).configuration.customSpotData.get(j).border));
									xml.attribute(null, "colorText", Integer.toString(modules.get(i).configuration.customSpotData.get(j).colorText));
									xml.attribute(null, "colorBackground", Integer.toString(modules.get(i).configuration.customSpotData.get(j).colorBackground));
									break;
								}
								}
								xml.endTag(null, "CustomSpot");
							}
							xml.endTag(null, "CustomSpotData");
							xml.endTag(null, "Configuration");
						}
						if(modules.get(i).CComp != null){
							xml.startTag(null,"CrossComposition");
								xml.attribute(null,"version",Integer.toString(modules.get(i).CComp.version));
								xml.attribute(null,"lang",Integer.toString(modules.get(i).CComp.lang.ordinal()));
								xml.attribute(null,"position",Integer.toString(modules.get(i).CComp.position));
								// SpotGroup elements contain their Card elements, matching the
								// reader's rule that a Card joins the last SpotGroup.
								for(int j = 0; j < modules.get(i).CComp.cards.size(); j ++){
									xml.startTag(null, "SpotGroup");
										xml.attribute(null,"index",Integer.toString(j));
										xml.attribute(null,"title",modules.get(i).CComp.cards.get(j).title);
										xml.attribute(null,"iconID",Integer.toString(modules.get(i).CComp.cards.get(j).iconID));
										xml.attribute(null,"editable",booleanToString(modules.get(i).CComp.cards.get(j).editable));
										xml.attribute(null,"rewritable",booleanToString(modules.get(i).CComp.cards.get(j).rewritable));
										xml.attribute(null,"position",Integer.toString(modules.get(i).CComp.cards.get(j).position));
										for(int k = 0; k < modules.get(i).CComp.cards.get(j).options.size(); k ++){
											xml.startTag(null,"Card");
												xml.attribute(null,"title",modules.get(i).CComp.cards.get(j).options.get(k).title);
												xml.attribute(null,"spotNumber",Integer.toString(modules.get(i).CComp.cards.get(j).options.get(k).spotNumber));
											xml.endTag(null, "Card");
										}
									xml.endTag(null, "SpotGroup");
								}
							xml.endTag(null,"CrossComposition");
						}
						if(modules.get(i).scheduler != null){
							xml.startTag(null,"Scheduler");
								xml.attribute(null,"mode",Integer.toString(modules.get(i).scheduler.mode.ordinal()));
								xml.attribute(null,"size",Integer.toString(modules.get(i).scheduler.size));
								for(int j = 0; j < modules.get(i).scheduler.days.size(); j ++){
									// Each Day carries index j, two Period elements (0 for the day
									// fields, 1 for the night fields) and one PeriodSchedule per
									// period. The lists go out as element text in ten-hex-digit
									// chunks from intListToString.
									xml.startTag(null,"Day");
										xml.attribute(null,"index",Integer.toString(j));
										xml.attribute(null,"size",Integer.toString(2));
										xml.startTag(null,"Period");
											xml.attribute(null,"index",Integer.toString(0));
											xml.attribute(null,"hour",Integer.toString(modules.get(i).scheduler.days.get(j).hourDay));
											xml.attribute(null,"minute",Integer.toString(modules.get(i).scheduler.days.get(j).minuteDay));
											xml.text(intListToString(modules.get(i).scheduler.days.get(j).day));
										xml.endTag(null, "Period");
										xml.startTag(null,"Period");
											xml.attribute(null,"index",Integer.toString(1));
											xml.attribute(null,"hour",Integer.toString(modules.get(i).scheduler.days.get(j).hourNight));
											xml.attribute(null,"minute",Integer.toString(modules.get(i).scheduler.days.get(j).minuteNight));
											xml.text(intListToString(modules.get(i).scheduler.days.get(j).night));
										xml.endTag(null, "Period");
										for(int k = 0; k < modules.get(i).scheduler.days.get(j).periods.size(); k ++){
											xml.startTag(null, "PeriodSchedule");
												xml.attribute(null,"index",Integer.toString(k));
												xml.attribute(null,"hour",Integer.toString(modules.get(i).scheduler.days.get(j).periods.get(k).hour));
												xml.attribute(null,"minute",Integer.toString(modules.get(i).scheduler.days.get(j).periods.get(k).minute));
												xml.text(intListToString(modules.get(i).scheduler.days.get(j).periods.get(k).spots));
											xml.endTag(null, "PeriodSchedule");
										}
									xml.endTag(null, "Day");
								}
							xml.endTag(null,"Scheduler");
						}
					xml.endTag(null, "Display");
				}
			xml.endTag(null,"Displays");
		xml.endTag(null, "RGBCRS");
		xml.endDocument();
		// flush pushes everything into the StringWriter; only then is the target file opened,
		// truncated and written.
		xml.flush();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(writer.toString().getBytes());
		fos.close();
	}
	
	/**
	 * Returns the names AssetManager.list gives for the compositions asset folder, one per entry,
	 * in the order returned.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> GetCompositionLanguages(Resources res) 
	{
		ArrayList<String> s = new ArrayList<String>();
		String[] list = new String[1];
		AssetManager assetManager = res.getAssets();
		try {
			list = assetManager.list("compositions");
		} catch (IOException e) {
			e.printStackTrace();
		}
		for(int i = 0; i < list.length; i ++){
			s.add(list[i]);
		}
		return s;
	}
	
	/**
	 * Repeatedly cuts up to and including the first '/' until none remains, leaving the last path
	 * segment. "/data/files/show.rgbcrs" gives "show.rgbcrs", and a path ending in '/' gives an
	 * empty string.
	 */
	public static String GetFileNameWithExt(String dirPath)
	{
		while(dirPath.contains("/")){
			dirPath = dirPath.substring(dirPath.indexOf("/")+1,dirPath.length());
		}
		return dirPath;
	}
	
	/**
	 * Makes the same cut as GetFileNameWithExt, then drops everything from the first '.', so
	 * "show.v2.rgbcrs" gives "show" and ".hidden" gives an empty string.
	 */
	public static String GetFileName(String dirPath)
	{
		while(dirPath.contains("/")){
			dirPath = dirPath.substring(dirPath.indexOf("/")+1,dirPath.length());
		}
		if(dirPath.contains(".")){
			return dirPath.substring(0,dirPath.indexOf("."));
		}
		return dirPath;
	}
	
	/**
	 * Language Unknown lists the files in the app's own compositions folder, where copyZip writes,
	 * as bare names with extension. The named languages list the matching asset subfolder, and any
	 * other language returns an empty list. listFiles can return null for an unreadable folder,
	 * which is why that case is checked.
	 */
	public static ArrayList<String> GetCompositionList(Context context, Resources res,Localization.language l)
	{
		ArrayList<String> s = new ArrayList<String>();
		if(l == Localization.language.Unknown){
			String path = context.getFilesDir().getPath() + "/compositions/";
			File file = new File(path);
			if(file.exists()){
				File[] files = file.listFiles();
				if(files != null){
				for (int i = 0; i < files.length; i ++){
					String fileName = files[i].toString();
					s.add(GetFileNameWithExt(fileName));
				}
				}
			}
		}else{
			@SuppressWarnings("unchecked")
			String[] list = new String[1];
			String dirPath = "";
			AssetManager assetManager = res.getAssets();
			switch(l){
				case PL:{dirPath = "compositions" + "/PL"; break;}
				case EN:{dirPath = "compositions" + "/EN"; break;}
				case IT:{dirPath = "compositions" + "/IT"; break;}
				case ES:{dirPath = "compositions" + "/ES"; break;}
				case FR:{dirPath = "compositions" + "/FR"; break;}
				case NL:{dirPath = "compositions" + "/NL"; break;}
				default:{return s;}
			}
			try {
				list = assetManager.list(dirPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for(int i = 0; i < list.length; i ++){
				s.add(list[i]);
			}
		}
		
		return s;
	}
	
	/**
	 * Unpacks every entry of a zip asset into the single file decompressed.rgbms5, reopening it
	 * per entry, so each entry overwrites the previous one and the last entry is what remains.
	 * Returns the sum of the entries' declared sizes, -1 when that sum exceeds free heap or free
	 * external storage (after deleting the output), 0 when cancelled, and -2 on an I/O error. An
	 * entry whose size is unknown adds -1 to the sum.
	 */
	public static long openZipFromAssets(Context context, String path)//ZIP RESOURCE
	{
		InputStream is;
		try {
			is = context.getAssets().open(path);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze = null;
			long size = 0;
			while((ze = zin.getNextEntry()) != null){
				size += ze.getSize();
				// The limits are checked against the running total before each entry is written,
				// so each check covers all entries seen so far, not only the next one.
				if(getAvaiableHeap() < size){ DeleteDecompressed(context); StopLoad = false; zin.closeEntry(); zin.close(); return -1;}
				if(GetAvaiableMemory() < size){ DeleteDecompressed(context); StopLoad = false; zin.closeEntry(); zin.close(); return -1;}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				FileOutputStream fos = new FileOutputStream(context.getFilesDir().getPath() + "/decompressed.rgbms5");
				while ((count = zin.read(buffer)) != -1){
					baos.write(buffer, 0, count);
					// Each chunk of up to 1024 bytes goes straight to the file; the
					// ByteArrayOutputStream is reset after every chunk, so it never holds more
					// than one.
					byte[] b = baos.toByteArray();
					fos.write(b);
					baos.reset();
					// Cancellation is checked after every chunk, and the partial output file is
					// deleted before returning.
					if(StopLoad){DeleteDecompressed(context); StopLoad = false; fos.close(); zin.closeEntry(); zin.close(); return 0; }
				}
				fos.close();
				zin.closeEntry();
			}
			zin.close();
		return size;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -2;
	}
	
	/**
	 * File-path form of openZipFromAssets, with the same size checks and single output file. A
	 * cancel returns -2, the same value as an I/O error, so callers cannot tell the two apart.
	 */
	public static long openZip(Context context, String path)//ZIP
	{
		FileInputStream is;
		try {
			is = new FileInputStream(path);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze = null;
			long size = 0;
			while((ze = zin.getNextEntry()) != null){
				size += ze.getSize();
				if(getAvaiableHeap() < size){ DeleteDecompressed(context); StopLoad = false; zin.closeEntry(); zin.close(); return -1;}
				if(GetAvaiableMemory() < size){ DeleteDecompressed(context); StopLoad = false; zin.closeEntry(); zin.close(); return -1;}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				FileOutputStream fos = new FileOutputStream(context.getFilesDir().getPath() + "/decompressed.rgbms5");
				while ((count = zin.read(buffer)) != -1){
					baos.write(buffer, 0, count);
					byte[] b = baos.toByteArray();
					fos.write(b);
					baos.reset();
					if(StopLoad){DeleteDecompressed(context); StopLoad = false; fos.close(); zin.closeEntry(); zin.close(); return -2; }
				}
				fos.close();
				zin.closeEntry();
			}
			zin.close();
		return size;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -2;
	}
	
	/**
	 * Accepts the zip only if its first entry's name ends with ".rgbms5"; an empty archive, a
	 * different first entry or an I/O error gives false. It reads from the given stream, so that
	 * stream is no longer at its start afterwards.
	 */
	public static boolean checkZip(InputStream is, Context context){
		try {
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze = null;
			if((ze = zin.getNextEntry()) != null){
				if(ze.getName().endsWith(".rgbms5")){
				return true;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Path form of the same first-entry test.
	 */
	public static boolean checkZip(String path, Context context){
		FileInputStream is;
		try {
			is = new FileInputStream(path);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze = null;
			if((ze = zin.getNextEntry()) != null){
				if(ze.getName().endsWith(".rgbms5")){
				return true;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Copies the stream into the app's compositions folder as to, or under a numbered variant when
	 * that name is taken. Returns the full path of the new file, "CANCEL" after a cancel (the
	 * partial file is deleted), or "ERROR" on an I/O error.
	 */
	public static String copyZip(InputStream in, String to, Context context) 
	{        	
	    File outFile = new File(context.getFilesDir().getPath() + "/compositions" + "/", to);
	    // Creates the compositions folder on first use.
	    outFile.getParentFile().mkdirs();
		int index = 1;
		// The last seven characters are dropped as the extension, so the name must end in a
		// seven-character extension such as ".rgbcrs". The base name is cut at its first '-' when
		// only a number follows it, so "my-show" stays whole.
		String baseName = outFile.getName().substring(0,outFile.getName().length()-7);
		if(baseName.contains("-") && baseName.substring(baseName.indexOf("-")+1).matches("[0-9]{1,9}")){
			baseName = baseName.substring(0, baseName.indexOf("-"));
		}
		// Picks the first free name. For an existing "show.rgbcrs", baseName is "show" and the
		// first pass tries "show-1.rgbcrs", then "show-2" and so on. For an existing
		// "show-4.rgbcrs", baseName is "show" and the first pass jumps to "show-5.rgbcrs".
		while(outFile.exists()){
			String s = outFile.getName().substring(0,outFile.getName().length()-7);
			if(s.contains("-") && index == 1 && s.substring(s.indexOf("-")+1).matches("[0-9]{1,9}")){
				s = s.substring(s.indexOf("-")+1,s.length());
				// Only on the first pass, and only when the text after the first '-' is a number
				// of up to nine digits.
				index = Integer.parseInt(s) + 1;
				if(index < 1){index = 1;}
			}
			// Generated names always use the .rgbcrs extension, whatever the original extension
			// was.
			to = baseName+"-"+Integer.toString(index)+".rgbcrs";
			outFile =  new File(context.getFilesDir().getPath() + "/compositions" + "/", to);
			index++;
		}
	    OutputStream out;
		try {
			out = new FileOutputStream(outFile);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				// On cancel the file named by to is deleted: the caller's name when no renaming
				// took place, otherwise the numbered name.
				if(StopLoad){DeleteComposition(context, to); StopLoad = false; return "CANCEL"; }
			}
			in.close();
			out.close();
		} catch (IOException e) {
			return "ERROR";
		}
	    return outFile.toString();
	}
	
	/**
	 * Copies a file from a path after checkZip accepts it, using the file's own name and the same
	 * free-name search as the stream form. Returns the new path, "CANCEL", "ERROR" on an I/O
	 * error, or "ERROR2" when checkZip rejects the file.
	 */
	public static String copyZip(String from, Context context) 
	{        	
	if(checkZip(from, context)){
		File file = new File(from);
	    File outFile = new File(context.getFilesDir().getPath() + "/compositions" + "/", file.getName());
	    outFile.getParentFile().mkdirs();
			int index = 1;
			String baseName = outFile.getName().substring(0,outFile.getName().length()-7);
			if(baseName.contains("-") && baseName.substring(baseName.indexOf("-")+1).matches("[0-9]{1,9}")){
				baseName = baseName.substring(0, baseName.indexOf("-"));
			}
			String to = "";
			while(outFile.exists()){
				String s = outFile.getName().substring(0,outFile.getName().length()-7);
				if(s.contains("-") && index == 1 && s.substring(s.indexOf("-")+1).matches("[0-9]{1,9}")){
					s = s.substring(s.indexOf("-")+1,s.length());
					index = Integer.parseInt(s) + 1;
					if(index < 1){index = 1;}
				}
				to = baseName+"-"+Integer.toString(index)+".rgbcrs";
				outFile =  new File(context.getFilesDir().getPath() + "/compositions" + "/", to);
				index++;
			}
		    InputStream in;
		    OutputStream out;
			try {
				in = new FileInputStream(file);
				out = new FileOutputStream(outFile);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					if(StopLoad){DeleteComposition(context, outFile.getName()); StopLoad = false; return "CANCEL"; }
				}
				in.close();
				out.close();
			} catch (IOException e) {
				return "ERROR";
			}
		    return outFile.toString();
	}else{
		return "ERROR2";
	}
	}
	
	/**
	 * Chooses the loader by extension: .rgbcs5 uses LoadCompColor and .rgbms5 uses LoadCompMono,
	 * and any other extension returns a new, empty Composition. FileName becomes the bare file
	 * name. state is 0 during the load and maxState afterwards, and a load cancelled through
	 * StopLoad returns null.
	 */
	public static Composition LoadComp(String path) throws IOException, IllegalArgumentException
	{
		Composition composition = new Composition();
		state = 0;
		File file = new File(path);
		EndianBufferedInputStream dataIO = new EndianBufferedInputStream(new BufferedInputStream(new FileInputStream(file)));
		if(path.endsWith(".rgbcs5")){
			composition = LoadCompColor(dataIO);
			if(composition != null){
			composition.FileName = file.getName();
			}
		}else if(path.endsWith(".rgbms5")){
			composition = LoadCompMono(dataIO);
			if(composition != null){
			composition.FileName = file.getName();
			}
		}
		state = maxState;
		return composition;
	}
	
	/**
	 * Stream variant. FileName is set to the path exactly as passed; a cancelled load returns
	 * null, as the file variant does.
	 */
	public static Composition LoadComp(InputStream inputStream, String path) throws IOException, IllegalArgumentException
	{
		Composition composition = new Composition();
		state = 0;
		EndianBufferedInputStream dataIO = new EndianBufferedInputStream(new BufferedInputStream(inputStream));
		if(path.endsWith(".rgbcs5")){
			composition = LoadCompColor(dataIO);
		}else if(path.endsWith(".rgbms5")){
			composition = LoadCompMono(dataIO);
		}
		state = maxState;
		if(composition != null){
		composition.FileName = path;
		}
		return composition;
	}
	
	/**
	 * Reads the first six bytes: "RGBMS5" selects the block-based LoadCompMonoNew. Otherwise three
	 * more bytes are read into the front of the same buffer and appended, so "RGBT-M" plus "S5-"
	 * forms "RGBT-MS5-" and selects LoadCompMonoOld. Any other header, or an I/O error, returns an
	 * empty Composition marked Mono.
	 */
	public static Composition LoadCompMono(EndianBufferedInputStream dataIO) throws IOException, IllegalArgumentException
	{
		try {
			byte[] bt = new byte[10];
			dataIO.read(bt, 0, 6);
			String s = new String(bt,"UTF-8").substring(0, 6);
			if(s.equals("RGBMS5")){
				return LoadCompMonoNew(dataIO);
			}else{
				dataIO.read(bt, 0, 3);
				s += new String(bt,"UTF-8").substring(0, 3);
				if(s.equals("RGBT-MS5-")){
					return LoadCompMonoOld(dataIO);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Composition composition = new Composition();
		composition.colorType = Localization.DisplayType.Mono;
		return composition;
	}
	
	/**
	 * Scans forward one byte at a time from the current position for the bytes 'M', 'R', 'K' and
	 * returns true with the stream just past the 'K'. The three-byte window starts at zero on
	 * every call, so a marker is found only among bytes read in that call. An IOException is
	 * printed and reported as false.
	 */
	private static boolean FindFileMarker(EndianBufferedInputStream dataIO)
	{
		long currentPoint = dataIO.getPosition();
		try {
			long l = dataIO.getLength();
			byte b[] = new byte[3];
			while(currentPoint < l-2){
	         for (int i = (int)currentPoint; i < l; ++i)
	         {
	           b[0] = b[1];
	           b[1] = b[2];			       
	           b[2] = dataIO.readByte();
	           if (b[0] == 'M' && b[1] == 'R' && b[2] == 'K')
	           {
	              return true;
	           }
	         }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Guards counts and lengths read from the stream before they size an array or a loop: a value
	 * below zero or above the number of bytes still unread throws IOException. With 100 bytes
	 * left, 120 fails and 100 passes. For a count of multi-byte items this is only an upper bound.
	 */
	static int checkedSize(EndianBufferedInputStream dataIO, int size) throws IOException
	{
		if(size < 0 || size > dataIO.getLength() - dataIO.getPosition()){
			throw new IOException("Invalid size " + size + " at position " + dataIO.getPosition());
		}
		return size;
	}
	
	/**
	 * Moves forward to an absolute offset by reading and discarding the bytes in between. It
	 * returns false without moving when the stream is already at or past the offset, so it cannot
	 * move back.
	 */
	private static boolean movePointerTo(EndianBufferedInputStream entendianBufferedInputStream, int count_parsed_bytes)
	{
		if(count_parsed_bytes > entendianBufferedInputStream.getPosition()){
			int l = (int)(count_parsed_bytes - entendianBufferedInputStream.getPosition());
			byte[] b = new byte[l];
			try {
				entendianBufferedInputStream.read(b,0,l);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
		
	/**
	 * Parses the block-based mono format after its six-byte tag. The rest of the header is a
	 * skipped byte, the FileVersion byte, a skipped int, two skipped bytes and an offset byte.
	 * Each block is then a "MRK" marker, a type byte and an int payload length. After a block is
	 * handled the stream is moved to its end, so a handler may read less than the payload. Parsing
	 * stops when no further marker is found.
	 */
	public static Composition LoadCompMonoNew(EndianBufferedInputStream dataIO) throws IOException, IllegalArgumentException
	{
		Composition composition = new Composition();
		composition.colorType = Localization.DisplayType.Mono;
		composition.FileSize = dataIO.getLength();
		dataIO.readByte();
		composition.FileVersion = dataIO.readByte();
		dataIO.readInt();
		dataIO.readByte();
		dataIO.readByte();
		int offset = dataIO.readByte();
		boolean b = true;
		// Block state carried between blocks: block 17 opens a spot and block 31 closes it, and
		// block 33 adds a frame that block 63 closes. specialItemIndex counts special items added
		// to the current frame and is reset only by block 63, so each frame's special items must
		// be followed by a 63 before the next frame's items.
		int spotIndex = -1, frameIndex = -1, specialItemIndex = -1;
		while(b){
			b = FindFileMarker(dataIO);
			if(b){
				byte blockType = dataIO.readByte();
				int blockLength = dataIO.readInt();
				long start_offset = dataIO.getPosition();
				// end_offset is where the next block starts, whatever the handler below reads.
				long end_offset = start_offset+blockLength;
				switch(blockType){
				case 1:{
					break;
				}
				case 2:{//display size
					// Block 2 gives the board dimension byte, the shape ordinal, and the width and
					// height ints.
					composition.Size.boardDimension = dataIO.readByte();
					composition.Size.displayShapeType = Localization.DisplayShapeType.values()[dataIO.readByte()];
					composition.Size.width =dataIO.readInt();
					composition.Size.height =dataIO.readInt();
					break;
				}
				case 16:{
					offset = dataIO.readInt();
					break;
				}
				case 17:{
					CompositionSpot spot = new CompositionSpot();
					// The spot's Number is its position in Spots.
					spot.Name = dataIO.readUnicode();
					composition.Spots.add(spot);
					spotIndex = composition.Spots.size() - 1;
					spot.Number = (short) spotIndex;
					break;
				}
				case 18:{
					if(spotIndex > -1){
					// Block 18 is ignored outside a spot. Hour and Minute are stored as shorts and
					// narrowed to bytes.
					composition.Spots.get(spotIndex).Repeats = dataIO.readShort();
					composition.Spots.get(spotIndex).Hour = (byte)dataIO.readShort();
					composition.Spots.get(spotIndex).Minute = (byte)dataIO.readShort();
					}
					break;
				}
				case 19:{
					if(spotIndex > -1){
					// Each schedule entry is a unicode day string, a byte, the start time int, a
					// byte and the end time int; SetStartTime and SetEndTime receive the raw ints.
					int z = checkedSize(dataIO, dataIO.readInt());
					for(int i = 0; i < z; i ++){
						SchedulerData data = new SchedulerData();
						String day = dataIO.readUnicode();
						dataIO.readByte();
						int startTime = dataIO.readInt();
						data.SetStartTime(startTime);
						dataIO.readByte();
						int endTime = dataIO.readInt();
						data.SetEndTime(endTime);
						composition.Spots.get(spotIndex).schedule.add(data);
					}
					}
					break;
				}
				case 20:{
					break;
				}
				case 31:{
					spotIndex = -1;
					break;
				}
				case 32:{
					int speed = dataIO.readInt();
					break;
				}
				case 33:{
					// Block 33 is the frame duration, a checked data length and the data bytes.
					// The frame is appended to the open spot, so the block must appear between a
					// 17 and the next 31.
					CompositionFrame f = new CompositionFrame();
					f.Duration = dataIO.readInt();
					f.Data = new byte[checkedSize(dataIO, dataIO.readInt())];
					for(int i = 0; i < f.Data.length; i ++){
						f.Data[i] = dataIO.readByte();
					}
					composition.Spots.get(spotIndex).Frames.add(f);
					frameIndex = composition.Spots.get(spotIndex).Frames.size() - 1;
					break;
				}
				case 35:{
					if(spotIndex > -1 && frameIndex > -1){
					specialItemIndex ++;
					// The item type is registered with AddMonoFrame first, and the fields are then
					// written to the item at specialItemIndex. Types 1 to 3 share one layout: GMT,
					// WinterTime and ShowIcon bytes, X and Y shorts, Format, a Color int narrowed
					// to a byte, and Font. Type 4 uses the clock layout, and other types read
					// nothing more.
					byte specialType = dataIO.readByte();
					composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.AddMonoFrame(specialType);
					switch(specialType){
					case 1:{
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.GMT = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.WinterTime = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.ShowIcon = dataIO.readByte() == 1;
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).X = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).Y = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Format = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Color = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Font = dataIO.readByte();
						break;
					}
					case 2:{
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.GMT = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.WinterTime = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.ShowIcon = dataIO.readByte() == 1;
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).X = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).Y = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Format = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Color = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Font = dataIO.readByte();
						break;
					}
					case 3:{
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.GMT = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.WinterTime = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.ShowIcon = dataIO.readByte() == 1;
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).X = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).Y = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Format = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Color = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).simple.Font = dataIO.readByte();
						break;
					}
					case 4:{
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.WinterTime = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.Shape = dataIO.readByte();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).X = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).Y = dataIO.readShort();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.Second = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.Minute = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.Hour = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.Frame = (byte)dataIO.readInt();
						composition.Spots.get(spotIndex).Frames.get(frameIndex).specialFrame.mono.get(specialItemIndex).clock.Size = dataIO.readByte();
					}
					}
					}
					break;
				}
				case 63:{
					frameIndex = -1;
					specialItemIndex = -1;
					break;
				}
				}
				movePointerTo(dataIO, (int)end_offset);
			}
		}
		dataIO.close();
		composition.isLoad = true;
		// Numbers are rewritten to the final list positions 0, 1, 2 and so on.
		for(int i = 0; i < composition.Spots.size(); i ++){
			composition.Spots.get(i).Number = (short) i;
		}
		state = maxState;
		return composition;
	}

	/**
	 * Parses the older mono format after its nine-byte tag: a version byte, then a fixed header
	 * and a counted list of spots with their frames. The version byte minus 75 is FileVersion, so
	 * a byte of 76 gives version 1. Progress goes into state, and StopLoad is polled after each
	 * frame.
	 */
	public static Composition LoadCompMonoOld(EndianBufferedInputStream dataIO) throws IOException, IllegalArgumentException
	{
		Composition composition = new Composition();
		composition.colorType = Localization.DisplayType.Mono;
		composition.FileSize = dataIO.getLength();
		try {
			byte[] version = new byte[1];
			dataIO.read(version, 0, version.length);
			composition.FileVersion = version[0]-75;//wersja
			composition.Mode = dataIO.readByte();//composition Mode
			composition.Size.boardDimension = dataIO.readByte();//kafelek
			composition.Size.displayShapeType = Localization.DisplayShapeType.values()[dataIO.readByte()];
			// Only the Cross and CrossDouble shapes carry the size and spot data; for any other
			// shape the composition is returned with just the header fields.
			if(composition.Size.displayShapeType == Localization.DisplayShapeType.Cross || composition.Size.displayShapeType == Localization.DisplayShapeType.CrossDouble){
				composition.Size.width = dataIO.readInt();//szerokość
				composition.Size.height = dataIO.readInt();//wysokość
				composition.Size.halves = dataIO.readBoolean();
			}else{
				return composition;
			}
			int count = checkedSize(dataIO, dataIO.readInt());//ilość spotów
			for(int i = 0; i < count; i ++){
				CompositionSpot spot = new CompositionSpot();
				// Number first holds the title's length field. 4 + that many bytes are read, and
				// one character is taken from every second byte, starting at index 2 and stopping
				// two bytes before the end. A length of 6 reads 10 bytes and takes bytes 2, 4 and
				// 6.
				spot.Number = dataIO.readShort();//dlugosc tytulu
				byte[] b = new byte[checkedSize(dataIO, 4 + spot.Number)];
				dataIO.read(b,0,b.length);
				for(int j = 2; j < b.length-2; j+=2){
					spot.Name += new String(b,"UTF-8").substring(j,(j+1));
				}
				// Timing fields depend on FileVersion. Version 0 has none, and versions 1 and 2
				// store repeats, hour, minute and day. Version 3 and later store repeats, hour and
				// minute, followed by three and then fourteen bytes that are skipped.
				if(composition.FileVersion >= 1 && composition.FileVersion < 3){//odtwarzanie cykliczne itd
					spot.Repeats = dataIO.readShort();
					spot.Hour = dataIO.readByte();
					spot.Minute = dataIO.readByte();
					spot.Day = dataIO.readByte();
				}else if(composition.FileVersion >= 3){//odtwarzanie cykliczne itd
					spot.Repeats = dataIO.readShort();
					spot.Hour = dataIO.readByte();
					spot.Minute = dataIO.readByte();
					dataIO.readByte();
					dataIO.readByte();
					dataIO.readByte();
					for(int j = 0; j < 7; j ++){
						dataIO.readByte();
						dataIO.readByte();
					}
				}
				int frameCount = checkedSize(dataIO, dataIO.readInt());
				for(int j = 0; j < frameCount; j ++){
					CompositionFrame frame = new CompositionFrame();
					byte[] special = new byte[1];
					dataIO.read(special, 0, special.length);
					// A special byte of zero or less marks a plain frame: duration, checked data
					// length, then data.
					if(special[0] <= 0){
						frame.specialFrame.special = false;
						frame.Duration = dataIO.readInt();
						frame.Data = new byte[checkedSize(dataIO, dataIO.readInt())];
						dataIO.read(frame.Data,0,frame.Data.length);
					}else{
						frame.specialFrame.special = true;
						frame.specialFrame.type = Localization.DisplayType.Mono;
						// A special frame always has twelve items, each a type byte followed by a
						// layout chosen by that type; types outside 1 to 4 carry no further bytes.
						for(int k = 0; k < 12; k ++){
							byte type = dataIO.readByte();
							frame.specialFrame.AddMonoFrame(type);
							switch(frame.specialFrame.mono.get(k).type){
							case 1:{
								frame.specialFrame.mono.get(k).simple.GMT = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.WinterTime = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.ShowIcon = dataIO.readBoolean();
								frame.specialFrame.mono.get(k).X = dataIO.readShort();
								frame.specialFrame.mono.get(k).Y = dataIO.readShort();
								frame.specialFrame.mono.get(k).simple.Format = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.Color = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.Font = dataIO.readByte();
								break;
							}
							case 2:{
								frame.specialFrame.mono.get(k).simple.GMT = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.WinterTime = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.ShowIcon = dataIO.readBoolean();
								frame.specialFrame.mono.get(k).X = dataIO.readShort();
								frame.specialFrame.mono.get(k).Y = dataIO.readShort();
								frame.specialFrame.mono.get(k).simple.Format = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.Color = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.Font = dataIO.readByte();
								break;
							}
							case 3:{
								frame.specialFrame.mono.get(k).simple.GMT = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.WinterTime = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.ShowIcon = dataIO.readBoolean();
								frame.specialFrame.mono.get(k).X = dataIO.readShort();
								frame.specialFrame.mono.get(k).Y = dataIO.readShort();
								frame.specialFrame.mono.get(k).simple.Format = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.Color = dataIO.readByte();
								frame.specialFrame.mono.get(k).simple.Font = dataIO.readByte();
								break;
							}
							case 4:{
								frame.specialFrame.mono.get(k).clock.GMT = dataIO.readByte();
								frame.specialFrame.mono.get(k).clock.WinterTime = dataIO.readByte();
								frame.specialFrame.mono.get(k).clock.Shape = dataIO.readByte();
								frame.specialFrame.mono.get(k).X = dataIO.readShort();
								frame.specialFrame.mono.get(k).Y = dataIO.readShort();
								frame.specialFrame.mono.get(k).clock.Second = dataIO.readByte();
								frame.specialFrame.mono.get(k).clock.Minute = dataIO.readByte();
								frame.specialFrame.mono.get(k).clock.Hour = dataIO.readByte();
								frame.specialFrame.mono.get(k).clock.Frame = dataIO.readByte();
								frame.specialFrame.mono.get(k).clock.Size = dataIO.readByte();
								// Clock width and height are both derived from Size as 15 + Size *
								// 8, so Size 2 gives 31.
								frame.specialFrame.mono.get(k).clock.ClockW = frame.specialFrame.mono.get(k).clock.ClockH = (short) (15 + frame.specialFrame.mono.get(k).clock.Size*8);
							}
							}
						}
						// This data block is read into Data and then replaced by the frame data
						// read at the end of the record.
						frame.Data = new byte[checkedSize(dataIO, dataIO.readInt())];
						for(int k = 0; k < frame.Data.length; k ++){
							frame.Data[k] = dataIO.readByte();
						}
						// skip the extra items stored after the special frame data
						int c = checkedSize(dataIO, dataIO.readInt());
						// Each extra item is two ints, a counted list of shorts, a second counted
						// list of shorts, a byte, two ints and a byte.
						for(int k = 0; k < c; k ++){
							dataIO.readInt();
							dataIO.readInt();
							int l = checkedSize(dataIO, dataIO.readInt());
							for(int w = 0; w < l; w ++){
								dataIO.readShort();
							}
							l = checkedSize(dataIO, dataIO.readInt());
							for(int o = 0; o < l; o ++){
								dataIO.readShort();
							}
							dataIO.readByte();
							dataIO.readInt();
							dataIO.readInt();
							dataIO.readByte();
						}
						if(composition.FileVersion >= 1){
							// From version 1 a counted name follows, decoded from every second
							// byte from index 2 to the end, then a byte and an int; version 2 adds
							// two ints and two bytes.
							byte[] nameBytes = new byte[checkedSize(dataIO, dataIO.readInt())];
							dataIO.read(nameBytes,0,nameBytes.length);
							String name = "";
							for(int x = 2; x < nameBytes.length; x += 2){
								name += new String(nameBytes,"UTF-8").substring(x,(x+1));//nazwa
							}
							dataIO.readByte();
							dataIO.readInt();
							if(composition.FileVersion >= 2){
								dataIO.readInt();
								dataIO.readInt();
								dataIO.readByte();
								dataIO.readByte();
							}
						}
						// The frame ends with its duration and data, as a plain frame does.
						frame.Duration = dataIO.readInt();
						frame.Data = new byte[checkedSize(dataIO, dataIO.readInt())];
						dataIO.read(frame.Data,0,frame.Data.length);
					}
					spot.Frames.add(frame);
					// Each spot owns 100 / count progress points, shared out by frame. With count
					// 4, frameCount 10, spot i = 1 and frame j = 5, state is 25 + 2.5 * 5 = 37.5,
					// stored as 37.
					double step = 100.0 / count;
					state = (int)(i * step + step / frameCount * j);
					// On cancel the flag is reset and null is returned; LoadComp passes that null
					// back to its caller.
					if(StopLoad){composition = null; StopLoad = false; return null; }
				}
				composition.Spots.add(spot);
			}
			dataIO.close();
			composition.isLoad = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = maxState;
		return composition;
	}
	
	/**
	 * Parses the color format. Its ten-byte header holds "RGBT-CS5-" in the first nine bytes, and
	 * the tenth byte minus 75 is FileVersion. The same header fields and spot list as the old mono
	 * format follow, with a color special-frame layout and three bytes per pixel.
	 */
	public static Composition LoadCompColor(EndianBufferedInputStream dataIO) throws IOException, IllegalArgumentException
	{
		Composition composition = new Composition();
		composition.colorType = Localization.DisplayType.Color;
		composition.FileSize = dataIO.getLength();
		try {
			byte[] tag = new byte[10];
			dataIO.read(tag, 0, tag.length);//RGBT-CS5-
			String s = new String(tag,"UTF-8").substring(0,9);
			if(s.equals("RGBT-CS5-")){
				composition.FileVersion = tag[9]-75;//wersja
				composition.Mode = dataIO.readByte();//composition Mode
				composition.Size.boardDimension = dataIO.readByte();//kafelek
				composition.Size.displayShapeType = Localization.DisplayShapeType.values()[dataIO.readByte()];
				if(composition.Size.displayShapeType == Localization.DisplayShapeType.Cross || composition.Size.displayShapeType == Localization.DisplayShapeType.CrossDouble){
					composition.Size.width = dataIO.readInt();//szerokość
					composition.Size.height = dataIO.readInt();//wysokość
				}else{
					return composition;
				}
				int count = checkedSize(dataIO, dataIO.readInt());//ilość spotów
				for(int i = 0; i < count; i ++){
					CompositionSpot spot = new CompositionSpot();
					spot.Number = dataIO.readShort();//dlugosc tytulu
					byte[] b = new byte[checkedSize(dataIO, 4 + spot.Number)];
					dataIO.read(b,0,b.length);
					for(int j = 2; j < b.length-2; j+=2){
						spot.Name += new String(b,"UTF-8").substring(j,(j+1));
					}
					// From version 1 each spot stores repeats, hour, minute and day.
					if(composition.FileVersion >= 1){//odtwarzanie cykliczne itd
						spot.Repeats = dataIO.readShort();
						spot.Hour = dataIO.readByte();
						spot.Minute = dataIO.readByte();
						spot.Day = dataIO.readByte();
					}
					int frameCount = checkedSize(dataIO, dataIO.readInt());
					for(int j = 0; j < frameCount; j ++){
						CompositionFrame frame;
						byte[] special = new byte[1];
						dataIO.read(special, 0, special.length);
						// A positive special byte gives a color special frame. It holds four flag
						// bytes, x and y shorts for Time, Date, Temp and Clock, and three format
						// bytes. Six colors follow as B, G, R bytes, then clock opacity and an
						// all-visible flag, three font bytes, the clock size, and clock width and
						// height ints.
						if(special[0] > 0){
							frame = new CompositionFrame();
							frame.specialFrame.CreateColorFrame();
							frame.specialFrame.special = true;
							frame.specialFrame.color.IsTime = dataIO.readByte();
							frame.specialFrame.color.IsDate = dataIO.readByte();
							frame.specialFrame.color.IsTemp = dataIO.readByte();
							frame.specialFrame.color.IsClock = dataIO.readByte();
							frame.specialFrame.color.xTime = dataIO.readShort();
							frame.specialFrame.color.yTime = dataIO.readShort();
							frame.specialFrame.color.xDate = dataIO.readShort();
							frame.specialFrame.color.yDate = dataIO.readShort();
							frame.specialFrame.color.xTemp = dataIO.readShort();
							frame.specialFrame.color.yTemp = dataIO.readShort();
							frame.specialFrame.color.xClock = dataIO.readShort();
							frame.specialFrame.color.yClock = dataIO.readShort();
							frame.specialFrame.color.formatTime = dataIO.readByte();
							frame.specialFrame.color.formatDate = dataIO.readByte();
							frame.specialFrame.color.formatTemp = dataIO.readByte();
							frame.specialFrame.color.colorTime.B = dataIO.readByte();
							frame.specialFrame.color.colorTime.G = dataIO.readByte();
							frame.specialFrame.color.colorTime.R = dataIO.readByte();
							frame.specialFrame.color.colorDate.B = dataIO.readByte();
							frame.specialFrame.color.colorDate.G = dataIO.readByte();
							frame.specialFrame.color.colorDate.R = dataIO.readByte();
							frame.specialFrame.color.colorTemp.B = dataIO.readByte();
							frame.specialFrame.color.colorTemp.G = dataIO.readByte();
							frame.specialFrame.color.colorTemp.R = dataIO.readByte();
							frame.specialFrame.color.colorClockSecondSign.B = dataIO.readByte();
							frame.specialFrame.color.colorClockSecondSign.G = dataIO.readByte();
							frame.specialFrame.color.colorClockSecondSign.R = dataIO.readByte();
							frame.specialFrame.color.colorClockMinuteSign.B = dataIO.readByte();
							frame.specialFrame.color.colorClockMinuteSign.G = dataIO.readByte();
							frame.specialFrame.color.colorClockMinuteSign.R = dataIO.readByte();
							frame.specialFrame.color.colorClockHourSign.B = dataIO.readByte();
							frame.specialFrame.color.colorClockHourSign.G = dataIO.readByte();
							frame.specialFrame.color.colorClockHourSign.R = dataIO.readByte();
							frame.specialFrame.color.opacityClock = dataIO.readByte();
							frame.specialFrame.color.opacityClockAllVisible = dataIO.readBoolean();
							frame.specialFrame.color.fontTime = dataIO.readByte();
							frame.specialFrame.color.fontDate = dataIO.readByte();
							frame.specialFrame.color.fontTemp = dataIO.readByte();
							frame.specialFrame.color.sizeClock = dataIO.readByte();
							frame.specialFrame.color.ClockW = dataIO.readInt();
							frame.specialFrame.color.ClockH = dataIO.readInt();
						}else{
							frame = new CompositionFrame();
							frame.specialFrame.special = false;
						}
						// Duration and data follow for both plain and special frames.
						frame.Duration = dataIO.readInt();
						frame.Data = new byte[checkedSize(dataIO, dataIO.readInt())];
						byte[] pixel = new byte[3];
						// Each three-byte pixel is stored in reverse order, so file bytes 10, 20,
						// 30 become Data 30, 20, 10. When the data length is not a multiple of
						// three, the last one or two bytes of Data stay zero.
						for(int k = 0; k + 2 < frame.Data.length; k += 3){
							dataIO.read(pixel, 0, pixel.length);
							frame.Data[k+2] = pixel[0];
							frame.Data[k+1] = pixel[1];
							frame.Data[k] = pixel[2];
						}
						spot.Frames.add(frame);
						// Same progress formula as LoadCompMonoOld.
						double step = 100.0 / count;
						state = (int)(i * step + step / frameCount * j);
						if(StopLoad){composition = null; StopLoad = false; return null; }
					}
					composition.Spots.add(spot);
				}
			}
			dataIO.close();
			composition.isLoad = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = maxState;
		return composition;
	}
	
	/**
	 * Deletes a file from the app's compositions folder; true only means the file existed when
	 * checked.
	 */
	public static boolean DeleteComposition(Context context, String fileName)
	{
		String path =  context.getFilesDir().getPath() + "/compositions/" + fileName;
		File file = new File(path);
		if(file.exists()){
			file.delete();
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the single output file that openZip and openZipFromAssets write, if present.
	 */
	public static void DeleteDecompressed(Context context)
	{
		String path =  context.getFilesDir().getPath() + "/decompressed" + ".rgbms5";
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * Free bytes on external storage, as block size times available blocks. Both are widened to
	 * long before multiplying, since 4096 * 1000000 = 4096000000 would not fit in an int.
	 */
	public static long GetAvaiableMemory(){
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return ((long) stats.getBlockSize() * (long)stats.getAvailableBlocks());
	}
	
	/**
	 * Returns the heap the runtime has currently reserved, which includes its unused part.
	 */
	public static long getUsedHeap(){
		return Runtime.getRuntime().totalMemory();
	}
	
	/**
	 * The largest heap the runtime will try to use.
	 */
	public static long getHeapSize(){
		return Runtime.getRuntime().maxMemory();
	}
	
	/**
	 * How much more the heap may grow, as maxMemory minus totalMemory; free space inside the
	 * already reserved heap is not counted.
	 */
	public static long getAvaiableHeap(){
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
	}
	
	/**
	 * Gives the exact "true" and "false" text that stringToBoolean reads back.
	 */
	public static String booleanToString(boolean b) {
		if(b) return "true";
		return "false";
	}
}
