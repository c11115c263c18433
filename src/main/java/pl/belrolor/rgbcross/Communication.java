/*
 * Drives all network traffic between the app and its display modules. UDP broadcasts discover
 * modules into a found list; TCP commands configure the selected display, read its composition and
 * stream a composition to it spot by spot and frame by frame. Every request goes through Send,
 * which picks the target, checks protocol support and queues a WorkerThread on a single-thread
 * executor, so requests run one after another. Each worker sends, reads and parses the reply, then
 * onPostExecute notifies listeners and often calls Send again, chaining multi-step sequences.
 * Upload progress lives in Globals.sendingSpot and Globals.sendingFrame, shared by workers and the
 * resume and retry methods.
 */
package pl.belrolor.rgbcross;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Reached elsewhere as Globals.com, a single instance owns the saved display list, the discovery
 * results and the one executor, so results parsed by workers show up in the same fields the public
 * getters read.
 */
public class Communication
{
    /**
     * Idle polls of SleepTime ms allowed while waiting for a TCP reply, multiplied per command by
     * writeWait in TCP(); the count restarts whenever new bytes arrive.
     */
    private final int TCPRetry = 100;
    /**
     * Number of failed ReturnPosition or SendingRetry answers tolerated during an upload before
     * the reconnect dialog is requested.
     */
    private final int PosRetry = 10;
    /**
     * Connect timeout in milliseconds passed to Socket.connect.
     */
    private final int TimeoutTCPSend = 3000;
    /**
     * Read timeout in milliseconds set with setSoTimeout; a blocked read past it raises
     * SocketTimeoutException, which TCP() maps to NoRespone.
     */
    private final int TimeoutTCPReceive = 5000;
    /**
     * Receive timeout for UDP discovery; one second without a datagram ends the receive loop,
     * which has no other exit.
     */
    private final int TimeoutUDP = 1000;
    /**
     * Base pause in milliseconds; getWaitTime scales it for each waitTime level and Wait
     * multiplies the result by SlowSendMultipler when Globals.SlowSending is set.
     */
    private final int SleepTime = 25;
    private final int SlowSendMultipler = 2;
    private CommunicationListener listener;
    private CommunicationMiniListener Minilistener;
    /**
     * Expected reply length per command, indexed by Localization.CommandType ordinal, so its order
     * must match the enum declaration exactly. checkLength uses an entry as a minimum length, and
     * replyFull as the fixed part of a complete reply; a 0 entry means replyFull never reports a
     * full reply and the read loop ends on its idle timeout.
     */
    private final int CommandsLength [] = new int[]{
            0, 1162, 2, 10806, 2, 2,
            2, 2, 63, 2,
            2, 2,   2, 3,
            2,  2, 13366, 2,
            2,   21,
            23, 3,
            0, 0,
            0, 0};
    /**
     * When true, SwitchSpotFrame results go to Minilistener instead of the main listener.
     */
    boolean useMiniListener = false;
    /**
     * Saved displays the user works with; currentDisplay and currentDisplaySend index this list.
     */
    ArrayList<Module> modules = new ArrayList<>();
    /**
     * Discovery results, rebuilt on each search; Send with a non-negative module number addresses
     * this list, and AddDisplays copies chosen entries into modules.
     */
    ArrayList<Module> mods = new ArrayList<>();
    /**
     * Selected entry of modules, -1 when none; resumeCompositionSending, retrySend and the upload
     * handlers index modules with it directly, so it must be valid for the whole upload.
     */
    int currentDisplay = -1;
    /**
     * Temporary target that overrides currentDisplay in GetModuleIndex while it is 0 or more; any
     * failed TCP command or an unsupported command resets it to -1.
     */
    int currentDisplaySend = -1;
    /**
     * Outstanding per-module TCP checks during discovery: GetDevices adds one per queued
     * ModuleCheck, and finished DeviceCheck results or abandoned ModuleChecks subtract one; a
     * DeviceCheck that brings it to zero finalises the found list.
     */
    int nonstansalone = 0;
    /**
     * Result of the last finished worker; onPostExecute shows the no-signal error only while this
     * is already false, so the dialog appears on the second failure in a row.
     */
    boolean isConnected = true;
    /**
     * Set by ShutDown to stop new tasks being queued and to end an AddFrame stream early;
     * UnlockExecutor clears it.
     */
    private boolean terminate = false;
    /**
     * Own address; discovery replies from this host are skipped, and the filters call equals on
     * it, so setSelfIP must run before a UDP search finishes.
     */
    private String SelfIP = null;
    /**
     * Resend counter shared by the ReturnPosition and SendingRetry failure paths of an upload;
     * tryReconnect also scales its pause by it.
     */
    private int ReturnPosRetry = 0;
    /**
     * One core thread with an unbounded FIFO queue, so queued workers run strictly in submission
     * order and never overlap.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Futures of queued workers; each finished worker removes the head entry, and ShutDown cancels
     * and removes them all.
     */
    private ArrayList<Future> workers = new ArrayList<>();
    /**
     * Bytes read while peeking at a variable-length reply; the stream is rewound afterwards, so
     * these same bytes are read again as part of the real reply.
     */
    private byte []peekedReply;

    //constructor
    public Communication(){}

    //setup-------------------
    public void ChangeModuleName(int moduleIndex, String NewName){modules.get(moduleIndex).setName(NewName);}

    /**
     * Goes through GetModuleIndex, so a pending send target wins over the selected display; with
     * both at -1 the list lookup throws.
     */
    public String GetModuleName(){return modules.get(GetModuleIndex()).GetStringName();}

    /**
     * Reads from currentDisplay directly and ignores currentDisplaySend.
     */
    public String GetCompVersion(){return modules.get(currentDisplay).CComp.GetCompVersion();}

    public String GetCompLang(){return modules.get(currentDisplay).CComp.GetCompLang();}

    /**
     * True once the module's composition holds at least one card.
     */
    public boolean CheckModuleComposition(int moduleIndex){return modules.get(moduleIndex).CComp.cards.size() > 0;}

    /**
     * True only for the ManualSpots, Weekly and ScheduleWeek composition modes.
     */
    public boolean CheckModuleCompositionMode(int moduleIndex){return (modules.get(moduleIndex).getCompositionMode() == Localization.displayMode.ManualSpots  || modules.get(moduleIndex).getCompositionMode() == Localization.displayMode.Weekly  || modules.get(moduleIndex).getCompositionMode() == Localization.displayMode.ScheduleWeek );}

    public Localization.displayMode GetModuleCompositionMode(int moduleIndex){return modules.get(moduleIndex).getCompositionMode();}

    public void AddModule(String IP, int port){modules.add(new Module(IP, port));}

    /**
     * Minimum-length test for a reply: only protocol versions 4, 5 and 6 compare the reply size
     * with the CommandsLength entry, and every other version passes. InterprateCommand calls it
     * with the worker's protocolVersion, so a version 5 reply shorter than its table entry becomes
     * Error.Connection.
     */
    public boolean checkLength (Localization.CommandType type, int lengthAviable, int driverProtocol)
    {
        boolean result = true;

        switch (driverProtocol)
        {
            case 4:
            case 5:
            case 6:
                    result = CommandsLength[type.ordinal()] <= lengthAviable;
                break;
        }

        return result;
    }

    /**
     * Tells the TCP read loop whether enough bytes have arrived: the fixed table length plus the
     * variable part found by readMutableLength must fit in lengthAviable. A -1 from the peek means
     * the header was not readable yet, and a zero table entry never counts as full. For example a
     * table entry of 2 with lengthExpected 0 is full at 2 bytes; with lengthExpected 1206 it needs
     * 1208.
     */
    public boolean replyFull(Localization.CommandType type, int lengthAviable, int lengthExpected, int protocolType)
    {
        if (lengthExpected == -1)
            return false;

        int size = CommandsLength[type.ordinal()];

        // A device whose protocol byte is 2 answers DeviceCheck with a different length, taken
        // from the DeviceCheckProtocol2 entry.
        if (protocolType ==  2)
            if (type == Localization.CommandType.DeviceCheck)
                size = CommandsLength[Localization.CommandType.DeviceCheckProtocol2.ordinal()];

        return ((lengthExpected + size <= lengthAviable) && size >0);
    }

    public void setCommunicationMiniListener (CommunicationMiniListener mListener) {Minilistener = mListener;}

    public void setCommunicationListener (CommunicationListener Clistener){listener = Clistener;}

    public void setSelfIP(String SelfIPN){SelfIP = SelfIPN;}
    //------------------------------------------------------------------------

    public int GetModuleIndex (){if (currentDisplaySend >= 0)return currentDisplaySend; else return currentDisplay;}

    //interpersing-------------------------------------------------------------
    public void Send(int module, Localization.SendMode sendMode, Localization.CommandType command, Localization.CommandSubtype commandSubtype, int []special)
    {
        Module modTemp;

        // Target selection: -2 builds a blank Module, -1 takes the display chosen by
        // GetModuleIndex and reports DisplayNotSelected when that index is outside modules, and
        // any other number indexes mods, the discovery list, returning without any callback when
        // out of range.
        switch (module){
            case -2:
                modTemp = new Module();
                break;
            case -1:
                if (((GetModuleIndex ()) < 0) || ((GetModuleIndex ()) >= modules.size()))
                {
                    listener.HideSimpleProgressRequest();
                    listener.ShowErrorRequest(Localization.Error.DisplayNotSelected);
                    return;
                }
                modTemp = modules.get(GetModuleIndex ());
                break;
            default:
                if ((module < 0) || (module >= mods.size()))
                    return;
                modTemp = mods.get(module);
                break;
        }

        // Every command is checked against the target's protocol version before queueing; a
        // refusal goes to Minilistener when one is set, otherwise to listener, and clears the send
        // override.
        if (!Globals.CheckCommandCompability(modTemp.protocolVersion, command))
        {
            listener.HideSimpleProgressRequest ();
            if (Minilistener == null)listener.ShowErrorRequest(Localization.Error.DisplayNotSupportedVersion);
            else
                Minilistener.ShowErrorRequest(Localization.Error.DisplayNotSupportedVersion);
            currentDisplaySend = -1;
            return;
        }
        switch (sendMode) {
            case UDP:
                // UDP discovery uses the constructor that fixes address and port per command type,
                // so the chosen module is not used for it.
                if (!terminate)
                    workers.add(executor.submit(new WorkerThread(sendMode, command, commandSubtype)));
                break;
            case TCP:
                if (!terminate) {
                    // Display commands pass the display type, protocol version and special values
                    // into Command.Create; the two check commands use the device's protocol byte
                    // instead. A TCP command missing from both groups is dropped without any
                    // callback.
                    switch (command) {
                        case ReturnComp:
                        case ReturnConfig:
                        case ReturnPosition:
                        case AddSpot:
                        case SendingRetry:
                        case SwitchSpotFrame:
                        case ChangeCompMode:
                        case ChangeBrightness:
                        case ChangeDateTime:
                        case NewComp:
                        case AddFrame:
                        case InsertSpot:
                        case DeleteSpot:
                        case ReturnSpotData:
                        case ReturnCompV2:
                        case NewCompV2:
                        case ChangeCompModeV2:
                            workers.add(executor.submit(new WorkerThread(modTemp.ip, modTemp.port, sendMode, command, commandSubtype, modTemp.CheckDisplayType(), modTemp.GetProtocolVersion(), special)));
                            break;
                        case DeviceCheck:
                        case ModuleCheck:
                            workers.add(executor.submit(new WorkerThread(modTemp.ip, modTemp.port, sendMode, command, commandSubtype, modTemp.dev.protocol, modTemp.GetProtocolVersion())));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Queues a TCP ModuleCheck for every found module that is not standalone, counting each in
     * nonstansalone so the DeviceCheck results know when the last check is done. These tasks only
     * start after the current UDP worker ends, since the executor has one thread.
     */
    private void GetDevices() {
        for (int i = 0; i < mods.size(); i++)
            if (!mods.get(i).GetStandAlone()) {
                nonstansalone++;
                Send(i + Localization.Module.List.getValue(), Localization.SendMode.TCP, Localization.CommandType.ModuleCheck, Localization.CommandSubtype.SearchingForDevices, null);
            }
    }

    /**
     * Attaches the device read by a discovery DeviceCheck to the found module with that address
     * and refreshes its protocol version from it.
     */
    private void AddDevicetoModule(Device dev, String ip) {
        for (int i = 0; i < mods.size(); i++)
            if (mods.get(i).ip == ip) {
                mods.get(i).dev = dev;
                mods.get(i).updateProtocolVersion();
            }
    }

    /**
     * Steps i back after each removal so the element that shifts into slot i is still tested;
     * DeleteNonDisplays below works the same way.
     */
    private void DeleteCorrupted(){for (int i = 0; i < mods.size(); i++) if (mods.get(i).corrupted) {mods.remove(i); i--;}}

    /**
     * Drops every found module for which IsMono is false.
     */
    private void DeleteNonDisplays(){for (int i = 0; i < mods.size(); i++) if (!mods.get(i).IsMono()) {mods.remove(i); i--;}}

    /**
     * Second discovery step: after ModuleCheck answered, the device is stored and a DeviceCheck is
     * queued for the same found-list index, still with the SearchingForDevices subtype, so its
     * result is counted against nonstansalone.
     */
    private void AddDevicetoProtocol(Device dev, String ip) {
        for (int i = 0; i < mods.size(); i++)
            if (mods.get(i).ip == ip) {
                mods.get(i).dev = dev;
                Send(i + Localization.Module.List.getValue(), Localization.SendMode.TCP, Localization.CommandType.DeviceCheck, Localization.CommandSubtype.SearchingForDevices, null);
            }
    }

    /**
     * Marks the module so DeleteCorrupted removes it when the found list is finalised.
     */
    private void AddDeviceCorruption(String ip) {for (int i = 0; i < mods.size(); i++) if (mods.get(i).ip == ip) mods.get(i).corrupted = true;}

    /**
     * Rebuilds the found list from ModuleCheck broadcast replies, skipping replies from this
     * device's own address and any that Module.Check rejects after Interprete.
     */
    private void GetModules(ArrayList<DatagramPacket> packets)
    {
        mods.clear();

        for (int i = 0; i < packets.size(); i++)
            if (!SelfIP.equals(packets.get(i).getAddress().getHostAddress()))
            {
                Module mod = new Module();
                mod.Interprete(packets.get(i));
                if (mod.Check())
                    mods.add(mod);
            }
    }

    /**
     * Adds one module per reply from another host without validation; the ModuleCheckLantronix2
     * pass that follows completes and checks them.
     */
    private void GetDeviceLantronix(ArrayList<DatagramPacket> packets) {
        for (int i = 0; i < packets.size(); i++)
            {
                Module mod = new Module();
                if (!SelfIP.equals(packets.get(i).getAddress().getHostAddress())) {
                mod.InterprateLantronix1(packets.get(i));
                mods.add(mod);
            }
        }
    }

    /**
     * Matches second-pass replies to found modules by address, completes each with
     * InterprateLantronix2 and removes those that then fail Check.
     */
    private void GetDeviceLantronixFill(ArrayList<DatagramPacket> packets){
        for (int i=0; i<packets.size();i++)
            for (int n=0; n<mods.size();n++)
                if (mods.get(n).ip.equals(packets.get(i).getAddress().getHostAddress())) {
                    mods.get(n).InterprateLantronix2(packets.get(i));
                    if (!mods.get(n).Check()) mods.remove(n);
                }
    }

    /**
     * Appends a module for each ModuleCheckDigi reply from another host, with no Check step.
     */
    private void GetDeviceDigi(ArrayList<DatagramPacket> packets) {
        for (int i = 0; i < packets.size(); i++)
        {
            Module mod = new Module();
            if (!SelfIP.equals(packets.get(i).getAddress().getHostAddress()))
            {
                mod.InterprateDigi(packets.get(i));
                mods.add(mod);
            }
        }
    }

    /**
     * Retries the TCP ModuleCheck of a found module on another port; onPostExecute calls it with
     * 2101 when the failing attempt used port 0 and with 2102 after 2101 failed, so a module gets
     * at most three attempts.
     */
    private void GetModuleRetry(String ip, int port)
    {
        for (int i = 0; i < mods.size(); i++)
            if (mods.get(i).ip.equals(ip))
            {
                 mods.get(i).port = port;
                Send(i + Localization.Module.List.getValue(), Localization.SendMode.TCP, Localization.CommandType.ModuleCheck, Localization.CommandSubtype.SearchingForDevices, null);
            }
    }
    //------------------------------------------------------------------------------------

    public void DeleteDisplayFromList (int id)
    {
        // Keeps the selection on the same module: with modules 0 to 3 and currentDisplay 2,
        // removing 1 moves it to 1, removing 2 clears it to -1, removing 3 leaves 2; a selection
        // past the new end is cleared too.
        modules.remove(id);
        if (currentDisplay == id) currentDisplay = -1;
        if (currentDisplay >id)currentDisplay--;
        if (currentDisplay >= modules.size())currentDisplay = -1;
    }

    public ArrayList<String> GetDisplayNames ()
    {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < modules.size(); i++)
            names.add(modules.get(i).GetStringName());
        return names;
    }

    public ArrayList<String> GetFoundDisplayNames ()
    {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < mods.size(); i++)
            names.add(Localization.GetDevName(mods.get(i).getName()));
        return names;
    }

    /**
     * Builds one text per saved display from the lines enabled in Globals.DisplayInfo: address,
     * firmware, then the current spot or a no-composition label, joined by newlines; a display
     * with all three flags off gets an empty string.
     */
    public ArrayList<String> GetDisplayInfo ()
    {
        ArrayList<String> info = new ArrayList<>();
        for (int i = 0; i < modules.size(); i++)
        {
            String text = "";

            if (Globals.DisplayInfo[0])
                text = Localization.GetLabelText(Localization.Label.IP, Localization.Capitalize.CapitalizeAll) + ": " + modules.get(i).ip;
            if (Globals.DisplayInfo[1])
            {
                if (!text.equals(""))
                    text +="\n";
                text += Localization.GetLabelText(Localization.Label.Firmware, Localization.Capitalize.CapitalizeFirst) + ": " + modules.get(i).dev.GetFirmwareString ();
            }
            if (Globals.DisplayInfo[2])
            {
                if (!text.equals(""))
                    text +="\n";
                if (modules.get(i).CComp.cards.size()> 0)
                    text+= Localization.GetLabelText(Localization.Label.Spot, Localization.Capitalize.CapitalizeFirst) + ": " + Localization.GetSpotTitle(modules.get(i).GetCurrentSpotName());
                else
                    text+= Localization.GetLabelText(Localization.Label.Spot, Localization.Capitalize.CapitalizeFirst) + ": " + Localization.GetLabelText(Localization.Label.NoComposition, Localization.Capitalize.LowerCase);
            }

            info.add(text);
        }
        return info;
    }

    public ArrayList<Boolean> GetDisplayCompatibility()
    {
        ArrayList<Boolean> list = new ArrayList<>();
        for (int i = 0; i < modules.size(); i++)
            list.add(modules.get(i).checkSupport());
        return list;
    }

    /**
     * Standalone modules show only their address, since GetDevices sends them no DeviceCheck and
     * their firmware is not read; the others add the firmware string.
     */
    public ArrayList<String> GetFoundDisplayInfo (){
        ArrayList<String> info = new ArrayList<>();
        for (int i = 0; i < mods.size(); i++) {
            if (mods.get(i).standalone)
                info.add(Localization.GetLabelText(Localization.Label.IP, Localization.Capitalize.CapitalizeAll)+mods.get(i).ip);
            else
                info.add(Localization.GetLabelText(Localization.Label.IP, Localization.Capitalize.CapitalizeAll) + ": " + mods.get(i).ip + " " + Localization.GetLabelText(Localization.Label.Firmware, Localization.Capitalize.CapitalizeFirst) + ": " + mods.get(i).dev.GetFirmwareString());
        }
        return info;
    }

    /**
     * positions is indexed like mods, the list the user picked from; the same Module objects are
     * added to modules and each gets a fresh composition through InitCComp.
     */
    public void AddDisplays(boolean [] positions)
    {
        for (int i = 0; i<positions.length; i++)
            if (positions[i])
            {
                modules.add(mods.get(i));
                modules.get(modules.size() - 1).InitCComp();
            }
    }

    public ArrayList<Boolean> GetFoundDisplayCompatibility()
    {
        ArrayList<Boolean> list = new ArrayList<>();
        for (int i = 0; i < mods.size(); i++)
            list.add(mods.get(i).checkSupport());
        return list;
    }

    /**
     * Stops all communication: new sends are refused, the running worker is interrupted and queued
     * ones cancelled. The found list is cleared 5 s later through an Android Handler, which needs
     * a Looper on the calling thread, such as the main thread.
     */
    public void ShutDown()
    {
        terminate = true;
        executor.shutdownNow();
        while (workers.size() > 0)
        {
            workers.get(0).cancel(true);
            workers.remove(0);
        }
        // A shut-down executor accepts no tasks, so a new one is created here and UnlockExecutor
        // alone is enough to allow sending again.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mods.size() > 0)
                    mods.clear();
            }
        }, 5000);
    }

    /**
     * Must follow ShutDown before any Send can queue work again.
     */
    public void UnlockExecutor()
    {
        terminate = false;
    }

    public void DefaultModule (){currentDisplay = -1;}

    /**
     * Pause levels for Wait; getWaitTime gives their lengths.
     */
    enum waitTime{
        Long,
        Normal,
        Fast,
        Mili
    }

    /**
     * Maps a level to milliseconds from SleepTime 25: Normal 25, Long 2500, Fast 5, Mili 1.
     */
    public int getWaitTime (waitTime time)
    {
        switch (time)
        {
            default:
            case Normal:return SleepTime;
            case Long:return 100 * SleepTime;
            case Fast:return SleepTime / 5;
            case Mili:return 1;
        }
    }

    /**
     * Blocks the calling thread, which is the executor thread for every call made from a worker;
     * in slow mode each pause doubles, so Long becomes 5000 ms. An interrupt, as sent by ShutDown,
     * ends the sleep early and restores the interrupt flag.
     */
    public void Wait (waitTime time){
        try {
            if (Globals.SlowSending)
                Thread.sleep(getWaitTime (time) * SlowSendMultipler);
            else
                Thread.sleep(getWaitTime (time));
        }
        catch (InterruptedException e){Thread.currentThread().interrupt();}
    }

    /**
     * Finalises discovery: removes corrupted and non-mono modules, then lets the listener show the
     * list and close the progress.
     */
    private void ClearModsList() {
        DeleteCorrupted();
        DeleteNonDisplays();
        listener.SetDisplayListRequest();
        listener.PostProgresRequest();
    }

    /**
     * Asks the display where an interrupted upload stopped; a successful ReturnPosition answer
     * leads to resumeCompositionSending. The pause grows by 25 ms per ReturnPosRetry, and is zero
     * because both callers reset the counter first.
     */
    public void tryReconnect ()
    {
        for (int i = 0; i < ReturnPosRetry;i++)
            Wait(waitTime.Normal);
        Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnPosition, Localization.CommandSubtype.SendingComposition, new int[]{0});
    }

    /**
     * Continues an upload from the position ReturnPosition stored in Globals.sendingSpot and
     * Globals.sendingFrame, after a 2.5 s pause and with the retry counter reset.
     */
    public void resumeCompositionSending()
    {
        ReturnPosRetry = 0;
        Wait(waitTime.Long);
        // Spot 0 with frame 0xFFFF restarts the whole composition with NewComp, or NewCompV2 for
        // protocol version 6 and above.
        if ((Globals.sendingSpot == 0) && (Globals.sendingFrame == 0xFFFF))
        {
            if (Globals.com.modules.get(Globals.com.currentDisplay).protocolVersion >= 6)
                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.NewCompV2, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
            else
                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.NewComp, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
        }
        else if ((Globals.sendingSpot == -1) && (Globals.sendingFrame == 0))
        {

        }
        else if (((Globals.sendingSpot == 0) && (Globals.sendingFrame == 0xFFFF)) || ((Globals.sendingSpot > 0) && (Globals.sendingFrame == 0xFFFF)))
        {
            // The pair spot -1, frame 0, which ReturnPosition stores when byte 8 of the reply is
            // 2, sends nothing above. Here a later spot with frame 0xFFFF is sent again from frame
            // 0 with AddSpot.
            Globals.sendingFrame = 0;
            Module mod = Globals.com.modules.get(Globals.com.currentDisplay);
            Send(Localization.Module.TCP.getValue(),  Localization.SendMode.TCP, Localization.CommandType.AddSpot, Localization.CommandSubtype.None, new int[]{mod.configuration.heightPixels, mod.configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
        }
        else if ((Globals.sendingSpot >= 0 && Globals.sendingFrame == 0) || ((Globals.sendingSpot >= 0) && (Globals.sendingFrame >= 0) && (Globals.sendingFrame != 0xFFFF)))
        {
            // Any other position with a frame set resumes with SendingRetry carrying spot and
            // frame; its success leads to retrySend.
            Send(Localization.Module.TCP.getValue(),  Localization.SendMode.TCP, Localization.CommandType.SendingRetry, Localization.CommandSubtype.None, new int[]{Globals.sendingSpot, Globals.sendingFrame});
        }
    }

    /**
     * Runs after SendingRetry succeeded and picks the next step from the stored position after a
     * 2.5 s pause: spot 0 with frame -1 or 0xFFFF starts a new composition, 0xFFFF first resetting
     * the position to 0 and 0, and any position with spot 0 or more and a frame from 0 continues
     * through addFrameSend.
     */
    public void retrySend ()
    {
        Wait(waitTime.Long);
        if ((Globals.sendingSpot == 0) && (Globals.sendingFrame == -1)) {
            if (Globals.com.modules.get(Globals.com.currentDisplay).protocolVersion >= 6)
                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.NewCompV2, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
            else
                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.NewComp, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
        }
        else if ((Globals.sendingSpot == -1) && (Globals.sendingFrame == 0))
        {

        }
        else if ((Globals.sendingSpot == 0) && (Globals.sendingFrame == 0xFFFF))
        {
            Globals.sendingSpot = 0;
            Globals.sendingFrame = 0;
            if (Globals.com.modules.get(Globals.com.currentDisplay).protocolVersion >= 6)
                Send(Localization.Module.TCP.getValue(),  Localization.SendMode.TCP, Localization.CommandType.NewCompV2, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
            else
                Send(Localization.Module.TCP.getValue(),  Localization.SendMode.TCP, Localization.CommandType.NewComp, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
        }
        else if ((Globals.sendingSpot > 0) && (Globals.sendingFrame == 0))
        {
            addFrameSend(Localization.CommandSubtype.None);
        }
        else if ((Globals.sendingSpot >= 0) && (Globals.sendingFrame > 0))
        {
            addFrameSend(Localization.CommandSubtype.None);
        }
        else if (Globals.sendingSpot > 0)
        {
        }
    }

    /**
     * Called after an AddFrame worker succeeds. If frames remain, another AddFrame is queued;
     * otherwise the next spot starts with AddSpot unless the subtype is InsertFrames. After the
     * last spot the position returns to 0 and 0 and the listener shows success. For example with 3
     * spots, finishing spot 2 sets sendingSpot to 3, which is not below 3, so the upload ends.
     */
    public void addFrameSend (Localization.CommandSubtype subtype)
    {
            if (!Globals.isLastFrame()) {
                    Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.AddFrame, Localization.CommandSubtype.None, null);
            } else {
                Globals.sendingSpot++;
                Globals.sendingFrame = 0;
                if (Globals.sendingSpot < Globals.comp.Spots.size()) {
                    Module mod = Globals.com.modules.get(Globals.com.currentDisplay);
                    if (subtype != Localization.CommandSubtype.InsertFrames)
                         Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.AddSpot, Localization.CommandSubtype.None, new int[]{mod.configuration.heightPixels, mod.configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
                } else {
                    listener.ChangeProgressMsgRequest(Localization.Label.DownloadingCompositionConfiguration, true);
                    Wait(waitTime.Normal);
                    Globals.sendingSpot = 0;
                    Globals.sendingFrame = 0;
                    listener.PostProgresRequest();
                    listener.ShowSendingsuccesfulRequest();
                }
            }
        listener.ShowProgressFramesRequest(Globals.getCurrentFrame());
    }
    //----------------------------

    //thread--------------------------------------------------------------------------------------
    private class WorkerThread implements Runnable
    {
        String IP = "";
        int Port = 0;
        Localization.SendMode SendMode = Localization.SendMode.TCP;
        Localization.CommandType commandType = Localization.CommandType.SwitchSpotFrame;
        Localization.CommandSubtype commandSubtype = Localization.CommandSubtype.None;
        /**
         * Every UDP reply received before the receive timeout.
         */
        ArrayList<DatagramPacket> packets = new ArrayList<>();
        /**
         * Filled by ModuleCheck and DeviceCheck replies; its protocol byte also selects the
         * DeviceCheck reply length in replyFull.
         */
        Device dev = new Device ();
        int protocolVersion = 0;
        /**
         * Outcome of the task, None until sending or parsing sets an error; onPostExecute branches
         * on it.
         */
        private Localization.Error err = Localization.Error.None;
        private Localization.DisplayType display = Localization.DisplayType.Mono;
        private Socket client;
        private DatagramSocket client_socket;
        /**
         * Values given to Send, kept for follow-up commands such as InsertSpot and for the
         * InsertFrames copy in onPostExecute.
         */
        private int []special;
        /**
         * Encoded command, built in the constructor; an AddFrame run rebuilds it for each frame,
         * and SwitchSpotFrame handling reads the spot id back from bytes 6 and 7.
         */
        byte cmd [];


        /**
         * Display command constructor; the bytes are built here, on the thread calling Send, from
         * the values at that moment.
         */
        public WorkerThread (String IPNumber, int PortNumber, Localization.SendMode Send, Localization.CommandType CommandType, Localization.CommandSubtype CommandSubtype, Localization.DisplayType Display, int version, int []Special)
        {
            IP = IPNumber;
            Port = PortNumber;
            SendMode = Send;
            commandType = CommandType;
            commandSubtype = CommandSubtype;
            protocolVersion = version;
            display = Display;
            cmd = Command.Create(SendMode, commandType, commandSubtype, display, protocolVersion, Special);
            special = Special;
        }

        /**
         * Constructor for ModuleCheck and DeviceCheck; for UDP it also replaces the port with the
         * fixed one of each discovery command, leaving other commands on PortNumber.
         */
        public WorkerThread (String IPNumber, int PortNumber, Localization.SendMode Send, Localization.CommandType CommandType, Localization.CommandSubtype CommandSubtype, byte ProtocolType, int ProtocolVersion)
        {
            IP = IPNumber;
            Port = PortNumber;
            dev.protocol = ProtocolType;
            SendMode = Send;
            commandType = CommandType;
            commandSubtype = CommandSubtype;
            protocolVersion = ProtocolVersion;
            cmd = Command.CreateDev(commandType);

            if (Send == Localization.SendMode.UDP)
                switch (CommandType) {
                    case ModuleCheck:Port = 9666;break;
                    case ModuleCheckLantronix:
                    case ModuleCheckLantronix2: Port=30718;break;
                    case ModuleCheckDigi: Port = 2362;break;
            }
        }

        /**
         * Discovery constructor: address and port come from the command type alone, and unlisted
         * types keep an empty address and port 0.
         */
        public WorkerThread (Localization.SendMode Send, Localization.CommandType CommandType, Localization.CommandSubtype CommandSubtype)
        {
                switch (CommandType) {
                    case ModuleCheck:IP = Globals.discoveryIP; Port = 9666; break;
                    case ModuleCheckLantronix:
                    case ModuleCheckLantronix2: IP = "255.255.255.255";Port=30718;break;
                    case ModuleCheckDigi: IP = "224.0.5.128";Port = 2362;break;
            }
            SendMode = Send;
            commandType = CommandType;
            commandSubtype = CommandSubtype;
            cmd = Command.CreateDev(commandType);
        }

        /**
         * Executor entry: shows progress, runs the transfer, then after ShutDown only hides the
         * progress, otherwise handles the result. An IOException not caught inside TCP becomes
         * Error.Connection. The head of workers is removed only when not terminated, since
         * ShutDown has already emptied the list.
         */
        @Override
        public void run() {
            listener.ShowSimpleProgressRequest();
            switch (SendMode) {
                case TCP: try {
                    TCP();
                           } catch (IOException e) {err = Localization.Error.Connection;}break;
                case UDP: UDP();break;
            }
            if (terminate)
            {
                listener.HideSimpleProgressRequest();
            }
            else {
                onPostExecute();
                if (!terminate)
                    workers.remove(0);
            }
        }

        protected void onPostExecute ()
        {
            // Connection state: an error from a command outside the upload chain and outside
            // discovery marks the link down, and the no-signal dialog appears only when the
            // previous result had already failed, the error is Connection or NoRespone, and no
            // Minilistener is set. Successes and results of upload and discovery commands mark the
            // link up.
            if ((err != Localization.Error.None) && (commandSubtype != Localization.CommandSubtype.SendingComposition) && (commandType != Localization.CommandType.AddFrame)&& (commandType != Localization.CommandType.AddSpot)&& (commandType != Localization.CommandType.NewComp)&& (commandType != Localization.CommandType.NewCompV2)&& (commandType != Localization.CommandType.SendingRetry )&& (commandSubtype != Localization.CommandSubtype.SearchingForDevices)) {
                if (!isConnected && ((err == Localization.Error.Connection) || (err == Localization.Error.NoRespone))) {
                    listener.HideSimpleProgressRequest();
                    if (Minilistener == null) {
                        listener.ShowErrorRequest(Localization.Error.WifiOffNoSignalOrNoResponding);
                    }
                }
                isConnected = false;
                listener.ChangeIconRequest();
            }
            else {
                isConnected = true;
                listener.ChangeIconRequest();
            }

            switch (SendMode)
            {
                    case TCP:
                        // A failed TCP command ends any temporary send target, so GetModuleIndex
                        // falls back to currentDisplay.
                        if (err != Localization.Error.None)
                            currentDisplaySend = -1;

                        switch (commandType) {
                            // Configuration read: on success an upload starts with NewComp or
                            // NewCompV2 from position 0 and 0, the simple variant only signals
                            // success, and the default goes on to read the composition, using V2
                            // for protocol version 6 and above.
                            case ReturnConfig: {
                                if (err == Localization.Error.None) {
                                    switch (commandSubtype) {
                                        case SendingComposition: {
                                            Globals.sendingSpot = 0;
                                            Globals.sendingFrame = 0;
                                            if (Globals.com.modules.get(Globals.com.currentDisplay).protocolVersion >= 6)
                                                Send(Localization.Module.TCP.getValue(),  Localization.SendMode.TCP, Localization.CommandType.NewCompV2, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
                                            else
                                                Send(Localization.Module.TCP.getValue(),  Localization.SendMode.TCP, Localization.CommandType.NewComp, Localization.CommandSubtype.None, new int[]{Globals.com.modules.get(Globals.com.currentDisplay).configuration.heightPixels, Globals.com.modules.get(Globals.com.currentDisplay).configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
                                        }break;
                                        case ReturnConfigSimple:{
                                            //miniListener
                                            Minilistener.ShowSuccessRequest();
                                            //info listener
                                            listener.HideSimpleProgressRequest();
                                        }break;
                                        default: {
                                            //main listener
                                            if (protocolVersion >= 6)
                                                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnCompV2, Localization.CommandSubtype.None, new int[]{0});
                                            else Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnComp, Localization.CommandSubtype.None, new int[]{0});
                                        }break;
                                    }
                                } else {
                                    // On failure the modules are saved and the list refreshed
                                    // before the error is shown, except when starting an upload,
                                    // which only shows it.
                                    switch (commandSubtype) {
                                        case SendingComposition: {
                                            listener.ShowErrorRequest(err);
                                        }break;
                                        case ReturnConfigSimple: {
                                            listener.SaveModulesRequest();
                                            listener.RefreshDisplaysList();
                                            Minilistener.ShowErrorRequest(err);
                                        }break;
                                        default: {
                                            //main listener
                                            listener.SaveModulesRequest();
                                            listener.RefreshDisplaysList();
                                            listener.ShowErrorRequest(err);
                                        }break;
                                    }
                                }
                            }break;
                            // For InsertSpot the read only checks the display holds a matching
                            // composition before InsertSpot is sent; otherwise the modules are
                            // saved and a success continues with ReturnSpotData for protocol 5 and
                            // above, else ReturnPosition.
                            case ReturnComp: {
                                switch (commandSubtype) {
                                    case InsertSpot: {
                                        if (err == Localization.Error.None) {
                                            Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.InsertSpot, Localization.CommandSubtype.None, special);
                                        } else {
                                            //worning about different composition
                                            if (Minilistener != null)
                                                Minilistener.ShowErrorRequest(err);
                                        }
                                    }
                                    break;
                                    default: {
                                        listener.SaveModulesRequest();
                                        //main listener
                                        if (err == Localization.Error.None) {
                                            if (protocolVersion >= 5)
                                                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnSpotData, commandSubtype, new int[]{0});
                                            else Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnPosition, commandSubtype, new int[]{0});
                                        }
                                        else {
                                            // Uses the selected module's version: a V2 read is
                                            // tried again unless the display reported no
                                            // composition or a partial one, which are shown
                                            // directly.
                                            if (modules.get(currentDisplay).protocolVersion >= 6 && ((err != Localization.Error.NoComp) && (err != Localization.Error.PartialComp)))
                                                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnCompV2, commandSubtype, new int[]{0});
                                            else
                                                listener.ShowErrorRequest(err);
                                        }
                                    }
                                }
                            }break;
                            // Same sequence as ReturnComp above, with the V2 parameters already
                            // stored by the parser.
                            case ReturnCompV2: {
                                switch (commandSubtype) {
                                    case InsertSpot: {
                                        if (err == Localization.Error.None) {
                                            Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.InsertSpot, Localization.CommandSubtype.None, special);
                                        } else {
                                            //worning about different composition
                                            if (Minilistener != null)
                                                Minilistener.ShowErrorRequest(err);
                                        }
                                    }
                                    break;
                                    default: {
                                        listener.SaveModulesRequest();
                                        //main listener
                                        if (err == Localization.Error.None) {
                                            if (protocolVersion >= 5)
                                                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnSpotData, commandSubtype, new int[]{0});
                                            else Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnPosition, commandSubtype, new int[]{0});
                                        }
                                        else if (err == Localization.Error.UnknownCommand)
                                            // display does not know the V2 command, fall back to the old one
                                            Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnComp, commandSubtype, null);
                                        else
                                            listener.ShowErrorRequest(err);
                                    }
                                }
                            }break;
                            // Position read: during an upload it leads to
                            // resumeCompositionSending; RefreshConnection and the default close
                            // the progress and ask the listener for the composition, full only for
                            // RefreshConnection.
                            case ReturnPosition: {
                                listener.HideSimpleProgressRequest();
                                if (err == Localization.Error.None) {
                                    switch (commandSubtype) {
                                        case SendingComposition: {
                                            resumeCompositionSending();
                                        }break;
                                        case RefreshConnection: {
                                            listener.PostProgresRequest();
                                            listener.GetCompRequest(true, Globals.com.GetModuleIndex());
                                        }break;
                                        default: {
                                            listener.PostProgresRequest();
                                            //main listener
                                            listener.GetCompRequest(false, Globals.com.GetModuleIndex());
                                        }break;
                                    }

                                }
                                else {
                                    switch (commandSubtype) {
                                        case SendingComposition: {
                                            // Checked before incrementing, so there are 10
                                            // resends: retry n waits n × 25 ms, 250 ms on the
                                            // tenth, and the eleventh failure resets the counter
                                            // and asks for the reconnect dialog.
                                            if (ReturnPosRetry >= PosRetry) {
                                                ReturnPosRetry = 0;
                                                listener.ShowReconnectDialogRequest();
                                            } else {
                                                ReturnPosRetry++;
                                                for (int i = 0; i < ReturnPosRetry; i++)
                                                    Wait(waitTime.Normal);
                                                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnPosition, Localization.CommandSubtype.SendingComposition, new int[]{0});
                                            }
                                        }break;
                                        default: {
                                            //worning can't receive data
                                            listener.ShowErrorRequest(err);
                                        }break;
                                    }
                                }
                            }break;
                            // An accepted spot header leads to streaming its frames with AddFrame;
                            // a failure asks the display for its position instead.
                            case AddSpot: {
                                if (err == Localization.Error.None) {
                                    Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.AddFrame, Localization.CommandSubtype.None, null);
                                } else {
                                    ReturnPosRetry = 0;
                                    tryReconnect();
                                }
                            }break;
                            // Incremented before the check, so the tenth failure in a row brings
                            // the reconnect dialog after nine resends.
                            case SendingRetry: {if (err == Localization.Error.None) {
                                    retrySend();
                                } else {
                                    ReturnPosRetry++;
                                    if (ReturnPosRetry >= PosRetry) {
                                        ReturnPosRetry = 0;
                                        listener.ShowReconnectDialogRequest();
                                    } else {
                                        Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.SendingRetry, Localization.CommandSubtype.None, new int[]{Globals.sendingSpot, Globals.sendingFrame});
                                    }
                                }
                            }break;
                            // The spot id comes from bytes 6 and 7 of the sent command,
                            // big-endian: 0x01 and 0x02 give 258, which findSpotPosition turns
                            // into a list position.
                            case SwitchSpotFrame: {
                                listener.HideSimpleProgressRequest();
                                if (err == Localization.Error.None) {
                                    int id = ((cmd[6] & 0xFF) << 8) + (cmd[7] & 0xFF);
                                    listener.SetSpot(modules.get(GetModuleIndex ()).CComp.findSpotPosition(id));
                                    if (useMiniListener)
                                        Minilistener.ShowSuccessRequest();
                                    listener.SaveModulesRequest();
                                }
                                else {
                                    if (useMiniListener)
                                        Minilistener.ShowErrorRequest(err);
                                    else
                                        listener.ShowErrorRequest(err);
                                }
                            }break;
                            // With a Minilistener set only it hears of success, while an error is
                            // shown to both listeners.
                            case ChangeCompMode:
                            case ChangeCompModeV2:{
                                if (err == Localization.Error.None){
                                    if (Minilistener != null)
                                        Minilistener.ShowSuccessRequest();
                                    else
                                    {
                                        //main listener
                                        listener.UpdateCompositionRecycler();
                                    }
                                    listener.HideSimpleProgressRequest();
                                } else {
                                    //warning
                                    listener.HideSimpleProgressRequest();
                                    if (Minilistener != null)
                                        Minilistener.ShowErrorRequest(err);
                                    listener.ShowErrorRequest(err);
                                }
                            }break;
                            // Brightness results reach only Minilistener; without one an error
                            // produces no message.
                            case ChangeBrightness:{
                                if (err == Localization.Error.None) {
                                    if (Minilistener != null)
                                        Minilistener.SaveBrightnessRequest();
                                    listener.HideSimpleProgressRequest();
                                } else {
                                    if (Minilistener != null)
                                        Minilistener.ShowErrorRequest(err);
                                }
                            }break;
                            case ChangeDateTime:{
                                if (err == Localization.Error.None) {
                                    listener.HideSimpleProgressRequest();
                                    listener.DateTimeSendSuccesfully();
                                } else {
                                    listener.ShowErrorRequest(err);
                                }
                            }break;
                            // Composition header accepted: the first spot follows with AddSpot at
                            // the stored position.
                            case NewComp:
                            case NewCompV2: {
                                if (err == Localization.Error.None) {
                                    Module mod = Globals.com.modules.get(Globals.com.currentDisplay);
                                    Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.AddSpot, Localization.CommandSubtype.None, new int[]{mod.configuration.heightPixels, mod.configuration.widthPixels, Globals.sendingSpot, Globals.sendingFrame});
                                } else {
                                        listener.ShowErrorRequest(err);
                                }
                            }break;
                            case AddFrame: {
                                // InsertFrames ends the insert sequence without addFrameSend;
                                // special must hold at least 26 values, indices 5 and 6 go to
                                // setSpot and the 19 values from index 7 are copied as the spot
                                // data.
                                if (commandSubtype == Localization.CommandSubtype.InsertFrames) {
                                    if (err != Localization.Error.None) {
                                        if (Minilistener != null)
                                            Minilistener.ShowErrorRequest(err);
                                        listener.HideSimpleProgressRequest();
                                        break;
                                    }
                                    int [] data = new int[19];
                                    System.arraycopy(special, 7, data, 0, data.length);
                                    modules.get(currentDisplay).setSpot(special[5], special[6], Globals.comp, data);
                                    if (Minilistener != null)
                                        Minilistener.ShowSuccessRequest();
                                    listener.HideSimpleProgressRequest();
                                }
                                else {
                                    // During an upload the whole spot was streamed in one
                                    // connection, so addFrameSend chooses between more frames, the
                                    // next spot or completion.
                                    if (err == Localization.Error.None) {
                                        addFrameSend(commandSubtype);
                                    } else {
                                        ReturnPosRetry = 0;
                                        tryReconnect();
                                    }
                                }
                            }break;
                            // InsertSpot success queues AddFrame with InsertFrames and the same
                            // special values; errors go to Minilistener.
                            case InsertSpot: {
                                if (err == Localization.Error.None) {
                                    Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.AddFrame, Localization.CommandSubtype.InsertFrames, special);
                                } else {
                                    Minilistener.ShowErrorRequest(err);
                                }
                            }break;
                            // Spot data read first, then the current position with the same
                            // subtype.
                            case ReturnSpotData:{
                                listener.SaveModulesRequest();
                                if (err == Localization.Error.None) {
                                    Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnPosition, commandSubtype, new int[]{0});
                                } else {
                                    listener.ShowErrorRequest(err);
                                }
                            }
                            break;
                            // TCP ModuleCheck: SingleModuleCheck attaches the device to the newly
                            // added last module and continues with DeviceCheck, removing that
                            // module on failure. During discovery a success queues DeviceCheck,
                            // and a failure retries other ports before giving up on the module.
                            case ModuleCheck: {
                                listener.UpdateProgressRequest();
                                if (commandSubtype == Localization.CommandSubtype.SingleModuleCheck) {
                                    if (err == Localization.Error.None) {
                                        modules.get(modules.size() - 1).AddDevice(dev);
                                        listener.UpdateProgressRequest(1);
                                        Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.DeviceCheck, Localization.CommandSubtype.SingleModuleCheck, null);
                                    } else {
                                        listener.ShowErrorRequest(err);
                                        listener.PostProgresRequest();
                                        modules.remove(modules.size() - 1);
                                    }
                                } else if (err == Localization.Error.None) AddDevicetoProtocol(dev, IP);
                                else {
                                        // Port trace: 0 retries on 2101, 2101 retries on 2102, and
                                        // any other port counts the module as done; the error is
                                        // shown only when no checks remain.
                                        if (Port != 0)
                                        {
                                            if (Port == 2101)
                                                GetModuleRetry(IP, 2102);
                                            else
                                            {
                                                nonstansalone --;
                                                if (nonstansalone <= 0)
                                                {
                                                    listener.ShowErrorRequest(err);
                                                }
                                            }
                                        }
                                        else
                                            GetModuleRetry(IP, 2101);
                                    }

                            }break;
                            // DeviceCheck for a known display confirms it is the same device, then
                            // continues with the step named by the subtype.
                            case DeviceCheck: {
                                if ((commandSubtype == Localization.CommandSubtype.Synchronize) || (commandSubtype == Localization.CommandSubtype.RefreshConnection) || (commandSubtype == Localization.CommandSubtype.ChangeCompMode)|| (commandSubtype == Localization.CommandSubtype.ChangeCompModeV2)){
                                    if (err == Localization.Error.None) {
                                        if (commandSubtype == Localization.CommandSubtype.RefreshConnection)
                                            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnComp, Localization.CommandSubtype.RefreshConnection, null);
                                        if (commandSubtype == Localization.CommandSubtype.Synchronize)
                                            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnConfig, Localization.CommandSubtype.None, null);
                                        if (commandSubtype == Localization.CommandSubtype.ChangeCompMode)
                                            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ChangeCompMode, Localization.CommandSubtype.None, modules.get(currentDisplay).getCompositionAsArray());
                                        if (commandSubtype == Localization.CommandSubtype.ChangeCompModeV2)
                                            Globals.com.Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ChangeCompModeV2, Localization.CommandSubtype.None, modules.get(currentDisplay).getCompositionAsArrayV2());
                                    } else {
                                        // DifferentDisplayVersion is not shown here because
                                        // InterprateMono has already offered the update dialog or
                                        // replaced it with DisplayNotSupportedVersion.
                                        if (err != Localization.Error.DifferentDisplayVersion) {
                                            if (Minilistener != null)
                                                Minilistener.ShowErrorRequest(err);
                                            listener.ShowErrorRequest(err);
                                        }
                                    }
                                }
                                else {
                                    listener.UpdateProgressRequest();
                                    // Adding one display by hand: the module under test is always
                                    // the last in modules, and it is removed if its device cannot
                                    // be read or its protocol is not supported.
                                    if (commandSubtype == Localization.CommandSubtype.SingleModuleCheck) {
                                        if (err == Localization.Error.None) {
                                            modules.get(modules.size() - 1).AddDevice(dev);
                                            modules.get(modules.size() - 1).updateProtocolVersion();
                                            if (modules.get(modules.size() - 1).checkSupport()) {
                                                listener.SaveModulesRequest();
                                                listener.RefreshDisplaysList();
                                                listener.PostProgresRequest();
                                                Send(Localization.Module.TCP.getValue(), Localization.SendMode.TCP, Localization.CommandType.ReturnConfig, Localization.CommandSubtype.None, new int[]{0});
                                            } else {
                                                err = Localization.Error.DisplayNotSupportedVersion;
                                                listener.ShowErrorRequest(err);
                                                listener.PostProgresRequest();
                                                modules.remove(modules.size() - 1);
                                                currentDisplaySend = -1;
                                                listener.SaveModulesRequest();
                                            }
                                        } else {
                                            listener.ShowErrorRequest(err);
                                            listener.PostProgresRequest();
                                            modules.remove(modules.size() - 1);
                                        }
                                    } else {
                                        // Discovery: a device read completes the module, a failure
                                        // marks it for removal, and the last outstanding check
                                        // finalises the list.
                                        if (err == Localization.Error.None) AddDevicetoModule(dev, IP);
                                        else
                                            AddDeviceCorruption(IP);
                                        nonstansalone--;
                                        if (nonstansalone <= 0)
                                        {
                                            ClearModsList ();
                                        }
                                    }
                                }
                            }break;
                        }
                        break;
                    // UDP results step through discovery: ModuleCheck alone, or
                    // ModuleCheckLantronix, ModuleCheckLantronix2 and ModuleCheckDigi in turn,
                    // each path ending in GetDevices or directly in ClearModsList.
                    case UDP:
                        switch (commandType)
                        {
                            case ModuleCheck:
                                    listener.UpdateProgressRequest();
                                    // With no error and some replies the found list is rebuilt;
                                    // with no replies, or with an error, only corrupted entries
                                    // are removed from the previous list.
                                    if (err == Localization.Error.None)
                                        if (packets.size() > 0)
                                            GetModules(packets);
                                    else DeleteCorrupted();
                                    else DeleteCorrupted();
                                    listener.UpdateProgressRequest(3);
                                    if (mods.size() == 0)
                                    {
                                        ClearModsList();
                                    }
                                    else {
                                        // When every found module is standalone no TCP check was
                                        // queued, so the list is finalised at once.
                                        GetDevices();
                                        if (nonstansalone == 0)
                                            ClearModsList ();
                                    }
                                break;
                            // First pass of this chain adds modules and immediately queues the
                            // second broadcast.
                            case ModuleCheckLantronix:
                                if (err == Localization.Error.None) {
                                    GetDeviceLantronix(packets);
                                    Send(Localization.Module.UDP.getValue(), Localization.SendMode.UDP, Localization.CommandType.ModuleCheckLantronix2, Localization.CommandSubtype.None, null);
                                } else {
                                    DeleteCorrupted();
                                }
                                break;
                            case ModuleCheckLantronix2:
                                if (err == Localization.Error.None) {
                                    GetDeviceLantronixFill(packets);
                                } else {
                                    DeleteCorrupted();
                                }
                                listener.UpdateProgressRequest(3);
                                Send(Localization.Module.UDP.getValue(), Localization.SendMode.UDP, Localization.CommandType.ModuleCheckDigi, Localization.CommandSubtype.None, null);
                                break;
                            case ModuleCheckDigi:
                                if (err == Localization.Error.None) {
                                    GetDeviceDigi(packets);
                                } else {
                                    // The error is shown only when no earlier pass found a module.
                                    if (mods.size() == 0)
                                        listener.ShowErrorRequest(err);
                                }
                                listener.UpdateProgressRequest(2);
                                if (mods.size() == 0) {
                                    ClearModsList();
                                } else {
                                    GetDevices();
                                    if (nonstansalone == 0) {
                                        ClearModsList();
                                    }
                                }
                                break;
                        }
                        break;
            }
        }

        /**
         * Commands whose reply length depends on its content and is peeked with readMutableLength.
         */
        private boolean checkMutableLength ()
        {
            switch (commandType) {
                case ReturnComp:
                case ReturnSpotData:
                case ReturnCompV2:return true;
            }
            return false;
        }

        /**
         * Peeks at the bytes received so far to size the variable part of the reply, then rewinds
         * to the mark set in TCP so the full reply is later read from its start. The count sits
         * big-endian in bytes 1 and 2. Returns -1 when the header is too short or the peek fails,
         * which replyFull treats as not full, and the read loop peeks again on its next poll.
         */
        private int readMutableLength (InputStream reader, int driverVersion)
        {
            int readSize = 0;
            switch (commandType) {
                // ReturnSpotData adds 402 bytes per spot, so count bytes 0x00 0x03 give 3 × 402 =
                // 1206.
                case ReturnSpotData:
                    try {
                        peekedReply = new byte[reader.available()];
                        reader.read(peekedReply);
                        if (peekedReply.length > 2) {
                            readSize = (peekedReply[2] & 0xFF) + ((peekedReply[1] & 0xFF) << 8);
                            readSize *= 402;
                        }
                        else
                            readSize = -1;
                        // reset fails with IOException once more than the 50000-byte mark limit
                        // was read, and the catch then returns -1.
                        reader.reset();
                        return readSize;
                    } catch (IOException e){ return -1;}
                // ReturnCompV2 needs more than 3 bytes and adds 60 bytes per spot.
                case ReturnCompV2:
                    try {
                        peekedReply = new byte[reader.available()];
                        reader.read(peekedReply);
                        if (peekedReply.length > 3) {
                            readSize = (peekedReply[2] & 0xFF) + ((peekedReply[1] & 0xFF) << 8);
                            readSize *= 60;
                        }
                        else
                            readSize = -1;
                        reader.reset();
                        return readSize;
                    } catch (IOException e) { return -1;}
                // ReturnComp adds 60 bytes per spot. For driver version 5 only spots whose byte at
                // 10244 + i has bit 5 clear count, and nothing is computed until more than 10756
                // bytes arrived; e.g. 4 spots with two such bits set give 120. A short header
                // leaves 0, so replyFull then waits for the table length alone.
                case ReturnComp:
                    try {
                        peekedReply = new byte[reader.available()];
                        reader.read(peekedReply);
                        if (driverVersion != 5) {
                            if (peekedReply.length > 3) {
                                int numSpots = (peekedReply[2] & 0xFF) + ((peekedReply[1] & 0xFF) << 8);
                                readSize = 60 * numSpots;
                            }
                        } else {
                            if (peekedReply.length > 10756) {
                                int numSpots = (peekedReply[2] & 0xFF) + ((peekedReply[1] & 0xFF) << 8);
                                int spotCount = 0;
                                for (int i = 0; i < numSpots && 10244 + i < peekedReply.length; i++)
                                    if (((peekedReply[10244 + i] >> 5) & 1) == 0)
                                        spotCount++;
                                readSize = 60 * spotCount;
                            }
                            }
                        reader.reset();
                        return readSize;
                    } catch (IOException e){ return -1;}
            }
            return readSize;
        }

        private void TCP() throws IOException
        {
            // A command whose first two bytes are 13 and 37 is reported as
            // DisplayNotSupportedVersion without opening a connection.
            if ((cmd[0] == 13) && (cmd[1] == 37))
                err = Localization.Error.DisplayNotSupportedVersion;
            else
            {
                try
                {
                    // One short-lived connection per task: connect waits up to 3 s, each read up
                    // to 5 s, and Nagle's algorithm is off so small commands leave at once.
                    client = new Socket();
                    client.connect(new InetSocketAddress(IP, Port), TimeoutTCPSend);
                    client.setSoTimeout(TimeoutTCPReceive);
                    client.setKeepAlive(true);
                    client.setTcpNoDelay(true);
                    SocketOutputStream writer = new SocketOutputStream(client.getOutputStream());
                    InputStream reader = new BufferedInputStream(client.getInputStream());
                    int lengthMutable = 0;
                    boolean fullData = false;
                    int waitCounter = 0;
                    int lastAvailabe = 0;

                    // The mark lets readMutableLength peek and rewind; up to 50000 bytes may be
                    // read before it is lost.
                    if (reader.markSupported())
                        reader.mark(50000);

                    // AddFrame streams every remaining frame of the current spot over this one
                    // connection, advancing Globals.sendingFrame after each write, until
                    // Globals.isLastFrame or ShutDown; mono displays use the AddFrameMono encoding
                    // with the composition's halves.
                    if (commandType == Localization.CommandType.AddFrame) {
                        while (!Globals.isLastFrame() && !terminate) {
                            if (display == Localization.DisplayType.Mono)
                                cmd = Command.AddFrameMono(Globals.compress, Globals.sendingSpot, Globals.sendingFrame, Globals.comp.Spots.get(Globals.sendingSpot).Frames.get(Globals.sendingFrame), Globals.comp.Size.halves);
                            else
                                cmd = Command.AddFrame(Globals.compress, Globals.sendingSpot, Globals.sendingFrame, Globals.comp.Spots.get(Globals.sendingSpot).Frames.get(Globals.sendingFrame));
                            writer.write(cmd, 0, cmd.length);
                            Globals.sendingFrame++;

                            // Frame pacing is 5 ms between inserted frames and 1 ms during a
                            // normal upload, doubled in slow mode; progress is reported after
                            // every frame.
                            if (commandSubtype == Localization.CommandSubtype.InsertFrames)
                                Wait(waitTime.Fast);
                            else
                                Wait(waitTime.Mili);

                            listener.ShowProgressFramesRequest(Globals.getCurrentFrame());
                        }
                        writer.flush();
                    }
                    else {
                    // Other commands are one write followed by a 25 ms pause before the flush.
                    writer.write(cmd, 0, cmd.length);
                    Wait(waitTime.Normal);
                    writer.flush();
                    }

                    // Reply wait scale: the loop allows 100 × writeWait idle polls of 25 ms, so 2
                    // gives 5 s of silence and DeleteSpot's 20 gives 50 s. After an AddFrame
                    // stream it grows with the frames sent: ending at frame 45 gives 45 / 20 + 1 =
                    // 3, so 7.5 s.
                    int writeWait = 2;

                    if (commandType == Localization.CommandType.AddFrame)
                        writeWait = (Globals.sendingFrame / 20) + 1 ;

                    if (commandType == Localization.CommandType.AddSpot)
                        writeWait = 2;

                    if (commandType == Localization.CommandType.DeleteSpot)
                        writeWait = 20;

                    //read buffer
                   while ((waitCounter < (TCPRetry * writeWait)) && !fullData) {
                        Wait(waitTime.Normal);
                        waitCounter++;

                        // Each poll absorbs all new bytes and resets the idle count; for
                        // variable-length commands the length is peeked until it is known, and the
                        // loop ends once replyFull agrees.
                        while (reader.available() > lastAvailabe) {
                            waitCounter = 0;
                            lastAvailabe = reader.available();
                            if (checkMutableLength () && lengthMutable <= 0 && reader.markSupported()) {
                                Wait(waitTime.Normal);
                                lengthMutable = readMutableLength (reader, protocolVersion);
                            }
                            if (replyFull(commandType, lastAvailabe, lengthMutable, dev.protocol))
                                fullData = true;
                        }
                    }

                    byte[] reply;
                    // Whatever is available is read after one more pause; an empty result becomes
                    // a 1-byte array, so the length test below turns it, like any 1-byte reply,
                    // into Error.Connection.
                    if (reader.available() > 0) {
                        reply = new byte[reader.available()];
                        Wait(waitTime.Normal);
                        reader.read(reply);
                    } else
                        reply = new byte[1];

                    // The socket is closed before parsing, so parsing never holds the connection
                    // open.
                    client.close();
                    if (reply.length > 1) {
                        InterprateCommand(reply, commandType, commandSubtype);
                    } else {
                        switch (commandType)
                        {
                            default:
                                err = Localization.Error.Connection;
                                break;
                        }

                    }
                }
                catch (UnknownHostException ue) {
                    // An unresolved host gives Connection, while timeouts and socket errors give
                    // NoRespone; other IOExceptions propagate to run.
                    err = Localization.Error.Connection;
                    client.close();
                }
                catch (SocketTimeoutException te) {
                    err = Localization.Error.NoRespone;
                    client.close();
                }
                catch (SocketException se) {
                    err = Localization.Error.NoRespone;
                    client.close();
                }
            }
        }

        private void UDP()
        {
            try {
                // Binds locally to the command's fixed port and sends there, except ModuleCheck,
                // which sends to Globals.discoveryPort; the receive loop below only ends by
                // exception.
                client_socket = new DatagramSocket(Port);
                InetAddress address = InetAddress.getByName(IP);
                DatagramPacket packet = new DatagramPacket(cmd, cmd.length, address, commandType == Localization.CommandType.ModuleCheck ? Globals.discoveryPort : Port);
                client_socket.send(packet);
                client_socket.setSoTimeout(TimeoutUDP);
                Wait(waitTime.Normal);
                while (true)
                {
                    // Each reply gets its own 200-byte buffer; longer datagrams are truncated by
                    // DatagramPacket.
                    byte []buffer = new byte[200];
                    packet = new DatagramPacket(buffer, buffer.length);
                    client_socket.receive(packet);
                    packets.add(packet);
                }

            }
            catch (SocketException e)
            {
                // A socket that cannot be created or used gives Error.Connection. The receive
                // timeout after 1 s of silence lands in the IOException branch, where no packets
                // at all means NoDevices and any packets mean success.
                err = Localization.Error.Connection;
                if (client_socket != null)
                    client_socket.close();
            }
            catch (IOException e)
            {
                if (packets.size() == 0)
                    err = Localization.Error.NoDevices;
                client_socket.close();
            }
        }

        private void InterprateMono (byte[] reply, Localization.CommandType commandType, Localization.CommandSubtype subtype)
        {
            // Parses replies from mono displays; a worker with protocol version below 1 is
            // rejected before any byte is read.
            if (protocolVersion < 1)
            {
               err = Localization.Error.DisplayNotSupportedVersion;
               return;
            }
            int value = 0;
                switch (commandType) {
                    case ModuleCheck:
                        break;
                    case DeviceCheck:
                        // Compares the reply with the stored module. A firmware difference outside
                        // composition-mode changes is checked from bytes 4 and 5 as byte4 × 100 +
                        // byte5, e.g. 3 and 12 give 312; a compatible version opens the update
                        // dialog and keeps DifferentDisplayVersion, otherwise the display is
                        // unsupported.
                        err = modules.get(GetModuleIndex ()).isSameDisplay(reply);
                        if ((err == Localization.Error.DifferentDisplayVersion) && (subtype != Localization.CommandSubtype.ChangeCompMode) && (subtype != Localization.CommandSubtype.ChangeCompModeV2)) {
                            byte[] version = new byte[2];
                            version[0] = reply[4];
                            version[1] = reply[5];
                            if (Globals.com.modules.get(GetModuleIndex ()).checkFirmwareCompability (version[0] * 100 + version[1]))
                                listener.ShowUpdateVersionDialog(version, GetModuleIndex ());
                            else{
                                err = Localization.Error.DisplayNotSupportedVersion;
                            }
                        }
                        break;
                    // Status replies start with two equal bytes; a mismatch sets NoRespone and
                    // leaves value 0, which the default branch also maps to NoRespone. Since
                    // InterprateCommand already turns any two-byte pair other than 0xaa into an
                    // error, these code tables only act on 0xaa pairs and longer replies.
                    case AddSpot:
                    case InsertSpot:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch (value) {
                            case 0xaa: break;
                            case 0xd3: {
                                err = Localization.Error.FullMemory;
                                break;
                            }
                            case 0xcb: {
                                err = Localization.Error.MemoryError;
                                break;
                            }
                            case 0xcc:{
                                err = Localization.Error.ValueOut;
                                break;
                            }
                            default: {
                                err = Localization.Error.NoRespone;
                                break;
                            }
                        }
                        break;
                    case SendingRetry:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        // Any value but 0xAA, including the 0 left by mismatched bytes, becomes
                        // IncorrectValue and replaces NoRespone.
                        if (value != 0xAA)
                            err = Localization.Error.IncorrectValue;
                        break;
                    case SwitchSpotFrame:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch (value)
                        {
                            case 0xcc: err = Localization.Error.ValueOut;break;
                            case 0xce: err = Localization.Error.ActionNotAvaiable;break;
                            case 0xAA: break;
                            default: err = Localization.Error.NoRespone;break;
                        }
                        break;
                    case ChangeCompModeV2:
                    case ChangeCompMode:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch (value) {
                            case 0xAA:
                                break;
                            case 0xd0:
                                err = Localization.Error.NoComp;
                                break;
                            case 0xcb:
                                err = Localization.Error.MemoryError;
                                break;
                            case 0xcc:
                                err = Localization.Error.ValueOut;
                                break;
                            default: {
                                err = Localization.Error.NoRespone;
                                break;
                            }
                        }
                        break;
                    case ChangeBrightness: {
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch (value) {
                            case 0xCd: {
                                err = Localization.Error.BrightnessSensorNotconnected;
                            }
                            break;
                            case 0xCc: {
                                err = Localization.Error.ValueOut;
                            }
                            break;
                            case 0xCb: {
                                err = Localization.Error.MemoryError;
                            }
                            break;
                            case 0xCa:
                            case 0xC9: {
                                err = Localization.Error.IncorrectDataSize;
                            }
                            break;
                            case 0xAA:
                                break;
                            default: {
                                err = Localization.Error.NoRespone;
                            }
                            break;
                        }
                    }break;
                    case ChangeDateTime:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch (value) {
                            case 0xcc: err = Localization.Error.ValueOut;break;
                            case 0xAA: break;
                            default: err = Localization.Error.NoRespone;break;
                        }
                        break;
                    case NewComp:
                    case NewCompV2:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        // Both 0xd8 and 0xcf map to NoConfiguration here, while a bare two-byte
                        // 0xd8 pair has already become NoFonts in InterprateCommand.
                        switch (value) {
                            case 0xd2: {
                                err = Localization.Error.DisplayNotSupportedSize;
                            }
                            break;
                            case 0xd7: {
                                err = Localization.Error.NoFonts;
                            }
                            break;
                            case 0xd8: {
                                err = Localization.Error.NoConfiguration;
                            }
                            break;
                            case 0xcf: {
                                err = Localization.Error.NoConfiguration;
                            }
                            break;
                            case 0xd1: {
                                err = Localization.Error.FullMemory;
                            }
                            break;
                            case 0xcc: {
                                err = Localization.Error.ValueOut;
                            }
                            break;
                            case 0xcb: {
                                err = Localization.Error.MemoryError;
                            }
                            break;
                            case 0xaa: {

                            }
                            break;
                            default: {
                                err = Localization.Error.NoRespone;break;
                            }
                        }
                        break;
                    case DeleteSpot:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch (value) {
                            case 0xCd: {
                                err = Localization.Error.BrightnessSensorNotconnected;
                            }
                            break;
                            case 0xCC: {
                                err = Localization.Error.ValueOut;
                            }
                            break;
                            case 0xCB: {
                                err = Localization.Error.MemoryError;
                            }
                            break;
                            case 0xAA: break;
                            default: {
                                err = Localization.Error.NoRespone;
                            }
                            break;
                        }
                        break;
                    case AddFrame:
                        if (reply[0] == reply[1])
                            value = reply[0] & 0xFF;
                        else
                            err = Localization.Error.NoRespone;
                        switch(value) {
                            case 0xcc: {
                                err = Localization.Error.ValueOut;
                            }
                            break;
                            case 0xD3: {
                                err = Localization.Error.FullMemory;
                            }
                            break;
                            case 0xCB: {
                                err = Localization.Error.MemoryError;
                            }
                            break;
                            case 0xaa: break;
                            default:
                                err = Localization.Error.NoRespone;
                                break;
                        }
                        break;
                    case ReturnComp:
                        // value is byte 0 modulo 0xff: 0 means no composition, 1 a partial one and
                        // 2 a stored one whose parameters are read; other values leave err
                        // unchanged.
                        value = reply[0] % 0xff;
                    if (modules.get(GetModuleIndex ()).protocolVersion != 1) {
                    switch (value) {
                        case 0: {
                            err = Localization.Error.NoComp;
                        }break;
                        case 1: {
                            err = Localization.Error.PartialComp;
                        }break;
                        case 2: {
                            // For InsertSpot the reply is only compared with the module's
                            // composition; otherwise it replaces the module's composition
                            // parameters.
                            if (commandSubtype == Localization.CommandSubtype.InsertSpot) {
                                if (!modules.get(GetModuleIndex ()).checkCompositionCompability(reply))
                                    err = Localization.Error.DifferentDisplayComposition;
                            } else modules.get(GetModuleIndex ()).setCompositionParameters(reply);
                        }break;
                    }
                    }
                    else {
                    // protocol version 1 carries the spot table directly in the reply
                    switch (value) {
                        case 0: {
                            err = Localization.Error.NoComp;
                        }break;
                        case 1: {
                            err = Localization.Error.PartialComp;
                        }break;
                        case 2: {
                            Module mod = modules.get(GetModuleIndex ());
                            // Protocol version 1 layout: byte 3 indexes displayMode, bytes 1 and 2
                            // give the spot count big-endian, then two bytes of frame count per
                            // spot from byte 4. A mode index out of range or a reply shorter than
                            // count × 2 + 4 gives Error.Connection; e.g. 3 spots need at least 10
                            // bytes.
                            if (reply.length < 4) {
                                err = Localization.Error.Connection;
                                break;
                            }
                            int modeIndex = reply[3] & 0xFF;
                            int spotNumber = (reply[2] & 0xFF) + ((reply[1] & 0xFF) << 8);
                            if (modeIndex >= Localization.displayMode.values().length || reply.length < spotNumber * 2 + 4) {
                                err = Localization.Error.Connection;
                                break;
                            }
                            mod.configuration.mode = Localization.displayMode.values()[modeIndex];
                            mod.configuration.spotNumber = spotNumber;
                            mod.configuration.spotCount = spotNumber;
                            mod.configuration.initSpotData(mod.configuration.spotNumber);
                            // Names are read only if the reply is longer than count × 60 + 8758
                            // bytes: 30 characters from every second byte starting at i × 60 +
                            // 8758, so spot 1 of 2 uses bytes 8818 to 8876.
                            for (int i = 0; i < mod.configuration.spotNumber; i++)
                            {
                                SpotData data = mod.configuration.spotData.get(i);
                                data.frameCount = ((reply[i * 2 + 4] & 0xFF) << 8) + (reply[i * 2 + 5] & 0xFF);
                                data.spotName = "";
                                if (reply.length > mod.configuration.spotNumber * 60 + 8758)
                                    for (int x = 0; x < 30; x++)
                                        data.spotName += (char) reply[i * 60 + 8758 + x * 2];
                            }
                            // The composition cards are rebuilt only for a plain read, not for
                            // RefreshConnection or other subtypes.
                            mod.configuration.initTables();
                            if (commandSubtype == Localization.CommandSubtype.None)
                                mod.CComp.SetCards(mod.configuration);
                        }break;
                    }
                    }
                        break;
                    case ReturnCompV2:
                        // Same codes as ReturnComp, with success comparing or storing the V2
                        // parameters.
                        value = reply[0] % 0xff;
                    switch (value) {
                        case 0: {
                            err = Localization.Error.NoComp;
                        }break;
                        case 1: {
                            err = Localization.Error.PartialComp;
                        }break;
                        case 2: {
                            if (commandSubtype == Localization.CommandSubtype.InsertSpot) {
                                if (!modules.get(GetModuleIndex ()).checkCompositionCompabilityV2(reply))
                                    err = Localization.Error.DifferentDisplayComposition;
                            } else modules.get(GetModuleIndex ()).setCompositionParametersV2(reply);
                        }break;
                    }
                        break;
                    case ReturnConfig:
                        // A configuration needs more than 1135 bytes; byte 5 selects the shape,
                        // values out of range count as Unknown, and only Cross shapes that also
                        // pass isCross are accepted, while the rest set the module to
                        // NoConnection.
                        if (reply.length > 1135)
                        {
                            switch (reply[5] >= 0 && reply[5] < Localization.DisplayShapeType.values().length ? Localization.DisplayShapeType.values()[reply[5]] : Localization.DisplayShapeType.Unknown) {
                                case Cross:
                                case CrossDouble: {
                                    modules.get(GetModuleIndex ()).configuration.SetParametersMono(reply);
                                    modules.get(GetModuleIndex ()).setBrightness(reply);
                                    if (!modules.get(GetModuleIndex ()).configuration.isCross(commandSubtype)) {
                                        err = Localization.Error.DisplayNotSupportedSize;
                                        modules.get(GetModuleIndex ()).setCompositionMode(Localization.displayMode.NoConnection);
                                    }
                                }
                                break;
                                default: {
                                    err = Localization.Error.DisplayNotSupportedType;
                                    modules.get(GetModuleIndex ()).setCompositionMode(Localization.displayMode.NoConnection);
                                }
                                break;
                            }
                        }
                        else
                            err = Localization.Error.Connection;
                        break;
                    case ReturnPosition:
                        if (commandSubtype == Localization.CommandSubtype.SendingComposition)
                        {
                            // During an upload the position sits at bytes 8 to 12: status 0 or 1
                            // stores spot from bytes 9 and 10 and frame from bytes 11 and 12,
                            // big-endian, so 00 02 00 05 gives spot 2, frame 5; status 2 stores
                            // spot -1, frame 0; other statuses leave the position as it was.
                            if (reply.length > 12)
                            {
                                switch (reply[8])
                                {
                                    case 0:
                                    case 1:
                                        Globals.sendingSpot = ((reply[10] & 0xFF) + ((reply[9] & 0xFF) << 8)) & 0xFFFF;
                                        Globals.sendingFrame = ((reply[12] & 0xFF) + ((reply[11] & 0xFF) << 8)) & 0xFFFF;
                                        break;
                                    case 2:
                                        Globals.sendingSpot = -1;
                                        Globals.sendingFrame = 0;
                                        break;
                                }
                            }
                            else err = Localization.Error.Connection;
                        }
                        else {
                            // Outside an upload bytes 0 and 1 hold the displayed spot id, turned
                            // into a card position with findSpotPosition.
                            int id = ((reply[0] & 0xFF) << 8) + (reply[1] & 0xFF);
                            modules.get(GetModuleIndex ()).setCurrentSpot(modules.get(GetModuleIndex ()).CComp.findSpotPosition(id));

                            if (id < 0)
                                err = Localization.Error.PartialComp;
                        }
                        break;
                    case ReturnSpotData: {
                        if (reply.length > 2)
                        {
                            // Records of 402 bytes follow a 3-byte header whose bytes 1 and 2 give
                            // their count; a shorter reply is not parsed and sets no error. Record
                            // i starts at i × 402 + 3: spot number (2 bytes), a 4-byte tag, two
                            // colour bytes, 320 text bytes, then speed, border and both colours at
                            // record offsets 328 to 331.
                            int spots = (reply[2] & 0xFF) + ((reply[1] & 0xFF) << 8);
                            if (reply.length >= 3 + spots * 402)
                                for (int i = 0; i < spots; i++)
                                {
                                    int spotNumber = ((reply[i * 402 + 3] & 0xFF) << 8) + (reply[i * 402 + 4] & 0xFF);
                                    int spotIndex = -1;
                                    // Only the first Globals.customSpotMax entries of
                                    // customSpotData are searched for the record's spot number; a
                                    // record matching none is skipped.
                                    for (int x = 0; x < Globals.customSpotMax; x++)
                                        if (spotNumber == modules.get(GetModuleIndex ()).configuration.customSpotData.get(x).spotNumber) {
                                            spotIndex = x;
                                            break;
                                        }

                                    if (spotIndex > -1 && modules.get(GetModuleIndex ()).configuration.customSpotData.size() > spotIndex)
                                    {
                                        byte[] tag = new byte[4];
                                        tag[0] = reply[i * 402 + 5];
                                        tag[1] = reply[i * 402 + 6];
                                        tag[2] = reply[i * 402 + 7];
                                        tag[3] = reply[i * 402 + 8];
                                        String tagString = new String(tag);

                                        int colorText = reply[i * 402 + 9];
                                        int colorBackground = reply[i * 402 + 10];

                                        // Only records tagged with the literal CRSS update the
                                        // stored spot.
                                        if (tagString.equals("CRSS"))
                                        {
                                            // The text ends at the first zero byte pair on an even
                                            // offset, else runs the full 320 bytes, and is decoded
                                            // as UTF-16LE; e.g. zeros at text offsets 10 and 11
                                            // give 5 characters.
                                            int size = 320;
                                            for (int x = 0; x < 320; x+= 2)
                                            if ((reply[i * 402 + 11 + x] == 0) && (reply[i * 402 + 12 + x] == 0)) {
                                                size = x;
                                                break;
                                            }

                                            byte[] textLetter = new byte[size];
                                            System.arraycopy(reply, i * 402 + 11 , textLetter, 0, textLetter.length);

                                            String text = "";

                                            try {
                                                text = new String(textLetter, "UTF-16LE");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }

                                            modules.get(GetModuleIndex ()).configuration.customSpotData.get(spotIndex).text = text;
                                            modules.get(GetModuleIndex ()).configuration.customSpotData.get(spotIndex).speed = reply[i * 402 + 331];
                                            modules.get(GetModuleIndex ()).configuration.customSpotData.get(spotIndex).border = reply[i * 402 + 332];
                                            modules.get(GetModuleIndex ()).configuration.customSpotData.get(spotIndex).colorText = reply[i * 402 + 333];
                                            modules.get(GetModuleIndex ()).configuration.customSpotData.get(spotIndex).colorBackground = reply[i * 402 + 334];
                                        }
                                    }
                                }
                        }
                        else
                            err = Localization.Error.Connection;
                    }break;
                }
        }

        private void InterprateColor(byte[] reply, Localization.CommandType commandType)
        {
                err = Localization.Error.DisplayNotSupportedVersion;
        }

        private void InterprateDisplay (byte[]reply, Localization.CommandType commandType, Localization.CommandSubtype commandSubtype)
        {
                // Only mono displays are parsed; every other display type yields
                // DisplayNotSupportedVersion.
                switch (modules.get(GetModuleIndex ()).CheckDisplayType())
                {
                    case Mono:InterprateMono(reply, commandType, commandSubtype);break;
                    default:err = Localization.Error.DisplayNotSupportedVersion;break;
                }
        }

        private void InterprateCommand (byte[]reply, Localization.CommandType commandType, Localization.CommandSubtype commandSubtype)
        {
            int code = 0;

            // A two-byte reply of equal bytes other than 0xaa is a status code and ends parsing
            // with its error, codes without a case becoming NoRespone; a 0xaa pair goes on to the
            // command parser.
            if (((reply.length == 2) && (reply[0] == reply[1])) && ((code = reply[0] & 0xFF) != 0xaa))
                switch (code)
                {
                    case 0xc8: err = Localization.Error.UnknownCommand;return;
                    case 0xcd: err = Localization.Error.BrightnessSensorNotconnected; return;
                    case 0xcc: err = Localization.Error.ValueOut;return;
                    case 0xcb: err = Localization.Error.MemoryError; return;
                    case 0xca:
                    case 0xc9: err = Localization.Error.IncorrectDataSize; return;
                    case 0xd8: err = Localization.Error.NoFonts; return;
                    default: err = Localization.Error.NoRespone;return;
                }

            // Then the minimum length from checkLength is enforced before the reply reaches a
            // parser.
            if (!checkLength (commandType, reply.length, protocolVersion)) {
                err = Localization.Error.Connection;
                return;
            }

            switch (commandType) {
                // ModuleCheck only reads the device's protocol version from the reply.
                case ModuleCheck: dev.SetProtocolVer(reply); break;
                // DeviceCheck with protocol version 0, as during discovery, fills the device from
                // the reply; otherwise the reply is compared with the stored display.
                case DeviceCheck: if (protocolVersion > 0) InterprateDisplay(reply, commandType, commandSubtype); else dev.FillDevice(reply);break;
                case ReturnConfig:
                case ReturnPosition:
                case ReturnComp:
                case AddSpot:
                case SendingRetry:
                case SwitchSpotFrame:
                case ChangeCompMode:
                case ChangeBrightness:
                case ChangeDateTime:
                case NewComp:
                case AddFrame:
                case InsertSpot:
                case DeleteSpot:
                case ReturnSpotData:
                case ReturnCompV2:
                case NewCompV2:
                case ChangeCompModeV2:InterprateDisplay(reply, commandType, commandSubtype);break;
            }
        }
    }
    //----------------------------------------------------------------------------------------

    public interface CommunicationMiniListener
    {
        /**
         * Secondary receiver used by dialogs; most call sites test it for null first, and calls
         * come from the executor thread like those of the main listener.
         */
        void ShowErrorRequest(Localization.Error err);
        void SaveBrightnessRequest();
        void ShowSuccessRequest();
    }

    /**
     * Main receiver of UI requests. Apart from the checks inside Send, calls come from run, TCP()
     * and onPostExecute on the executor thread, so an implementation has to move UI work to the
     * Android main thread itself.
     */
    public interface CommunicationListener
    {
        void DebugInfo (int switcher, String message);
        void ShowErrorRequest(Localization.Error err);
        void ShowInfoRequest(int Id, int Position);
        void UpdateProgressRequest();
        void UpdateProgressRequest(int position);
        void PostProgresRequest();
        void HideSimpleProgressRequest();
        void ShowSimpleProgressRequest();
        void ChangeIconRequest ();
        void SaveModulesRequest ();
        void DateTimeSendSuccesfully();
        void ShowReconnectDialogRequest ();
        void ShowSendingsuccesfulRequest();
        void UpdateCompositionRecycler();
        void RefreshDisplaysList();
        void SetDisplayListRequest();
        void ChangeProgressMsgRequest(Localization.Label label, boolean isSpot);
        /**
         * full is true only for RefreshConnection results; module is the index from
         * GetModuleIndex.
         */
        void GetCompRequest(boolean full, int module);
        /**
         * Receives Globals.getCurrentFrame() after each streamed frame and after every
         * addFrameSend.
         */
        void ShowProgressFramesRequest(int current);
        void ShowUpdateVersionDialog(byte[] version, int currentModule);
        void SetSpot(int index);
    }
}
