/*
 * Holds the app's shared static state and helpers: file extensions, vibration settings, send
 * progress, spot text history and the network discovery target. Most getters read com.modules at
 * index com.currentDisplay and return data from that module's CComp, so com must be set and
 * currentDisplay must point at a module before they are called. Only GetCurrentModuleMode,
 * GetSelectedOptionSpotNumber, GetCardsTitles and GetCardsIcons check the index. sendingSpot and
 * sendingFrame track progress through comp while sending, and getCurrentFrame, isLastSpot and
 * isLastFrame read them. It also maps device composition versions to the commands they accept, and
 * icon names to mipmap resources.
 */
package pl.belrolor.rgbcross;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

public class Globals {
	
	static final String extension = ".rgbms5";	
	static final String extensionZip = ".rgbcrs";
	
	static boolean compress = true;
	
	static final int customSpotMax = 3;


    static Vibrator vibra;
    /**
     * Vibration length in milliseconds passed to vibra.vibrate on each click.
     */
    static int vibr_time = 75;
    static boolean vibration = true;
    static boolean[] DisplayInfo = {false, false, false};
    
    static boolean isSendCompositionOpen = false;
    
    /**
     * Index into comp.Spots of the spot being sent; sendingFrame is the frame index within that
     * spot.
     */
    static int sendingSpot = 0;
    static int sendingFrame = 0;  
    
    static Communication com;
    static Composition comp;
    
    public static ArrayList<String> spotTextHistory = new ArrayList<>();
    
    static String SavedPath = "";
    
    /**
     * Upper bound on the length of spotTextHistory, enforced by addHistoryText.
     */
    static int maxHistorySize = 5;
    
    static boolean SlowSending = true;
    
    /**
     * The all-ones broadcast address, which reaches every host on the local network segment.
     */
    static String discoveryIP = "255.255.255.255";
    static int discoveryPort = 9666;
    
    /**
     * Like the other unchecked getters here, this throws if currentDisplay is -1 or past the end
     * of com.modules.
     */
    static CrossComposition GetCComp()
    {
    	return com.modules.get(com.currentDisplay).CComp;
    }
    
    static int GetCurrentCardsSize()
    {
    	return com.modules.get(com.currentDisplay).CComp.cards.size();
    }
    
    static Localization.displayMode GetCurrentModuleMode()
    {
    	// Gives NoComp when no display is selected or the selection is past the modules.
    	if(com.currentDisplay >= 0 && com.currentDisplay < com.modules.size())
    	{
    		return com.modules.get(com.currentDisplay).getCompositionMode();
    	}
    	else
    	{
    		return Localization.displayMode.NoComp;
    	}
    }
    
    static SpotGroup GetCard(int position)
    {
    	return com.modules.get(com.currentDisplay).CComp.GetCard(position);
    }
    
    static ArrayList<String> GetCardOptionTitles(int index)
    {
    	ArrayList<String> titles = new ArrayList<String>();
    	// Builds one title per option of the card at index, in option order.
    	for(int i=0;i<com.modules.get(com.currentDisplay).CComp.GetCard(index).options.size();i++)
    	{
    		titles.add(com.modules.get(com.currentDisplay).CComp.GetOptionTitle(index, i));
    	}
    	return titles;
    }
    
    static int GetSelectedOptionSpotNumber(int index)
    {
    	// Returns -1 instead of a spot number when no module is selected.
    	if(com.currentDisplay >= 0 && com.currentDisplay < com.modules.size())
    	{
    		return com.modules.get(com.currentDisplay).GetOptionSpotNumber(index);
    	}
    	else return -1;
    }
    
    static int GetOptionPosition(int i)
    {
    	return com.modules.get(com.currentDisplay).CComp.GetCard(i).position;
    }
    
    static ArrayList<String> GetCardsTitles()
    {
    	// An invalid selection is reset to -1 so later checks see that no display is selected;
    	// callers must handle the null result.
    	if(com.modules == null || com.modules.size() <= com.currentDisplay || com.currentDisplay < 0)
    	{
    		com.currentDisplay = -1;
    		return null;
    	}
    	else{
    		ArrayList<String> titles = new ArrayList<String>();
    		for(int i=0;i<com.modules.get(com.currentDisplay).CComp.cards.size();i++)
    		{
    			titles.add(com.modules.get(com.currentDisplay).CComp.cards.get(i).title);
    		}
    		return titles;
    	}
    }
    
    static ArrayList<Integer> GetCardsIcons()
    {
    	// Uses the same guard and reset as GetCardsTitles, so the icon list lines up index by
    	// index with the titles list.
    	if(com.modules == null || com.modules.size() <= com.currentDisplay || com.currentDisplay < 0)
    	{
    		com.currentDisplay = -1;
    		return null;
    	}
    	else{
    		ArrayList<Integer> icons = new ArrayList<Integer>();
    		for(int i=0;i<com.modules.get(com.currentDisplay).CComp.cards.size();i++)
    		{
    			icons.add(com.modules.get(com.currentDisplay).CComp.cards.get(i).iconID);
    		}
    		return icons;
    	}
    }

	public static boolean CheckCommandCompability(int deviceCompVersion, Localization.CommandType command)
	{
		// Each newer version accepts everything the one before does plus more: 3 and 4 add mode,
		// brightness and date/time changes, 5 adds spot insert, delete and data return, and 6 adds
		// the V2 composition commands. Any other version, including 0 or anything above 6, gets
		// only the device and module checks. For example, version 5 with NewCompV2 falls out of
		// its inner switch and returns false.
		switch(deviceCompVersion)
		{
		case 1:
		case 2:
			switch (command)
			{
			case DeviceCheck:
			case ModuleCheck:
			case ModuleCheckLantronix:
			case ModuleCheckLantronix2:
			case ModuleCheckDigi:
			case ReturnComp:
			case SwitchSpotFrame:
			case ReturnPosition:
			case ReturnConfig:
			case NewComp:
			case AddSpot:
			case SendingRetry:
			case AddFrame:
				return true;
			}
			break;
		case 3:
		case 4:
			switch (command)
			{
			case DeviceCheck:
			case ModuleCheck:
			case ModuleCheckLantronix:
			case ModuleCheckLantronix2:
			case ModuleCheckDigi:
			case ReturnComp:
			case SwitchSpotFrame:
			case ReturnPosition:
			case ReturnConfig:
			case NewComp:
			case AddSpot:
			case SendingRetry:
			case AddFrame:
			case ChangeCompMode:
			case ChangeBrightness:
			case ChangeDateTime:
				return true;
			}
			break;
		case 5:
			switch (command)
            {
                case DeviceCheck:
                case ModuleCheck:
                case ModuleCheckLantronix:
                case ModuleCheckLantronix2:
                case ModuleCheckDigi:
                case ReturnComp:
                case SwitchSpotFrame:
                case ReturnPosition:
                case ReturnConfig:
                case NewComp:
                case AddSpot:
                case SendingRetry:
                case AddFrame:
                case ChangeCompMode:
                case ChangeBrightness:
                case ChangeDateTime:
                case InsertSpot:
                case DeleteSpot:
                case ReturnSpotData:
                    return true;
            }
			break;
		case 6:
			switch (command)
            {
                case DeviceCheck:
                case ModuleCheck:
                case ModuleCheckLantronix:
                case ModuleCheckLantronix2:
                case ModuleCheckDigi:
                case ReturnComp:
                case SwitchSpotFrame:
                case ReturnPosition:
                case ReturnConfig:
                case NewComp:
                case AddSpot:
                case SendingRetry:
                case AddFrame:
                case ChangeCompMode:
                case ChangeBrightness:
                case ChangeDateTime:
                case InsertSpot:
                case DeleteSpot:
                case ReturnSpotData:
                case ReturnCompV2:
                case NewCompV2:
                case ChangeCompModeV2:
                    return true;
            }
			break;
		default:
			switch(command)
            {
                case DeviceCheck:
                case ModuleCheck:
                case ModuleCheckLantronix:
                case ModuleCheckLantronix2:
                case ModuleCheckDigi:
                    return true;
			}
		}
		return false;
	}
   
    static int GetCurrentModulePosition()
    {
    	return com.modules.get(com.currentDisplay).getCurrentSpot();
    }
    
    static void SetCurrentModulePosition(int value)
    {
    	com.modules.get(com.currentDisplay).setCurrentSpot(value);
    }
    
    static String GetCompositionFullName()
    {
    	return com.modules.get(com.currentDisplay).CComp.GetCompositionFullName();
    }
    
    static boolean isButtonEditable(int position)
    {
    	return com.modules.get(com.currentDisplay).CComp.isButtonEditable(position);
    }
    
    static int getCurrentFrame()
    {
    	// Flattens (sendingSpot, sendingFrame) into a running frame count. With spots of 3 and 4
    	// frames, sendingSpot 1 and sendingFrame 2 give 3 + 2 = 5.
    	int frame = 0;
    	for(int i=0; i<sendingSpot; i++)
    	{
    		frame += comp.Spots.get(i).Frames.size();
    	}
    	return frame+sendingFrame;
    }

    static boolean isLastSpot()
    {
        // True on the final spot. With an empty Spots list the bound is -1, so it is true at spot
        // 0.
        return sendingSpot >= comp.Spots.size()-1;
    }

    static boolean isLastFrame()
	{
		// True once sendingFrame has reached the spot's frame count, that is, once it has moved
		// past the last frame index.
		return sendingFrame >= comp.Spots.get(sendingSpot).Frames.size();
	}

	public static String GetLoadedCompVersion()
    {
    	return Localization.GetCompVersion(comp.GetCompVersion());
    }
    
	public static int GetIcon(String btnImage)
	{
		// 12h and 24h share the h24 icon, while None and any unrecognized name fall to unknown. A
		// null name throws NullPointerException in the string switch.
		switch(btnImage)
        {
            case "OFF":
                return R.mipmap.off;
            case "open":
                return R.mipmap.open;
            case "close":
                return R.mipmap.closed;
            case "duty":
                return R.mipmap.duty;
            case "12h":
            case "24h":
                return R.mipmap.h24;
            case "apteka":
                return R.mipmap.pharmacy;
            case "custom":
                return R.mipmap.custom;
			case "None":
			default:
                return R.mipmap.unknown;

        }
	}
	
	public static void VibrationOnClick(Context thisContext)
	{
		// vibra must be assigned before this runs. Silent ringer mode suppresses the buzz, and
		// vibrate and normal modes both vibrate for vibr_time ms.
		if (!vibration) return;
		AudioManager am = (AudioManager) thisContext.getSystemService(Context.AUDIO_SERVICE);
		switch( am.getRingerMode())
		{
			case AudioManager.RINGER_MODE_SILENT: break;
			case AudioManager.RINGER_MODE_VIBRATE:
			case AudioManager.RINGER_MODE_NORMAL:
				vibra.vibrate(vibr_time);
				break;
		}
	}

	public static void setHistory(ArrayList<String> history)
	{
		// The given list itself is kept, not copied. Null becomes an empty list so that
		// addHistoryText can rely on it.
		spotTextHistory = history;
		if (spotTextHistory == null)
			spotTextHistory = new ArrayList<>();
	}

	/**
	 * Function with dynamic list size based on content size.
	 * @param listView list to be resized
	 */
	public static void setListViewHeight(ListView listView)
	{
		ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) {
	        return;
	    }
	    // Rows are measured no wider than the list and at their natural height.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    int totalHeight = 0;
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        view = listAdapter.getView(i, null, listView);
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Adds one divider between each pair of rows: three 40 px rows with 2 px dividers give 120
	    // + 2 * 2 = 124.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout(); 
	}
	
	public static void addHistoryText(String text)
	{
		// An existing equal entry leaves the history unchanged and is not moved to the front.
		int i=0;
		while(i < spotTextHistory.size())
		{
			if(spotTextHistory.get(i).equals(text)) return;
			i++;
		}
		spotTextHistory.add(0, text);
		// Newest text goes first, so trimming index maxHistorySize drops the oldest entry. With 5
		// entries, a sixth is inserted at 0 and the entry pushed to index 5 is removed.
		if(spotTextHistory.size()>maxHistorySize)
		{
			spotTextHistory.remove(maxHistorySize);
		}
	}

	public static void SaveModules(Activity activity)
	{
		try {
			// Nothing is written when no modules are loaded. Write failures are only printed, so
			// the caller cannot tell that the save failed.
			if (com.modules != null)
				FileMgr.writeModulesXML(com.modules, activity);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean IsIconValid(int iconID)
	{
		// Accepts exactly the eight resource IDs that GetIcon can return.
		switch(iconID) // TODO: automatyzacja ?
		{
			case R.mipmap.closed:
			case R.mipmap.custom:
			case R.mipmap.duty:
			case R.mipmap.h24:
			case R.mipmap.off:
			case R.mipmap.open:
			case R.mipmap.pharmacy:
			case R.mipmap.unknown:
				return true;
			default:
				return false;
		}
	}

}
