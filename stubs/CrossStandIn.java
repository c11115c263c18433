/*
 * A plain stand-in for the LED display cross device, for running the app's code here: it is not
 * the device and not part of the app. It listens only on 127.0.0.1, on a TCP port (one connection
 * per command, as the app sends them) and on a UDP port (the "RGB?" discovery request, answered
 * to the sender's address and port). It keeps the state of one 48x48 mono cross display that
 * identifies as an Mn5G with firmware 1.30 (protocol 6), answers each request from that state and
 * updates the state from what the app sends. Layouts and lengths are those that Command.java
 * writes and Communication.java, Configuration.java, Module.java and Device.java read.
 *
 *     java stubs/CrossStandIn.java [tcpPort] [udpPort]        (defaults 2101 and 9667)
 *
 * Tests start it with new CrossStandIn(tcpPort, udpPort).start() (port 0: any free port, see
 * server.getLocalPort() and udp.getLocalPort()) and stop it with close().
 */
package pl.belrolor.rgbcross;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;

public class CrossStandIn implements Closeable {
    static final int BRIGHTNESS = 966; // config: 7 days x 24 hours, then mode (1 = daily), 4 sensor values, 3 limits

    static class Spot {
        String name;
        int frames;
        byte[] times = new byte[19]; // as in InsertSpot: repeat (BE), daily hour, minute, weekly hour, minute x 7, flags
        byte[] custom;               // the 400-byte custom record as received, or null
        boolean complete;            // all its frames received

        Spot(String name, int frames) {
            this.name = name;
            this.frames = frames;
            Arrays.fill(times, 4, 18, (byte) 0xFF); // weekly: not scheduled
        }

        String customText() {
            return custom == null ? null : text(custom, 6, 320);
        }
    }

    final byte[] identity = {'M', 'n', '5', 'G', 1, 30, 'H', 'W', '0', '1', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    final byte[] mac = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55};
    final byte[] config = new byte[1162];
    final ArrayList<Spot> spots = new ArrayList<>();
    final ArrayList<byte[]> schedule = new ArrayList<>(); // 10-byte entries as ReturnCompV2 carries them
    int mode = 3;     // ManualSpots
    int current = 0;  // current spot
    int expect = -1;  // the spot whose frames come next
    byte[] dateTime;  // the last ChangeDateTime payload: hour, minute, 0, year, month, day, UTC offset, 0
    boolean refuseFrames; // answer frame streams with "memory error"
    final ServerSocket server;
    final DatagramSocket udp;
    Thread acceptor;

    public CrossStandIn(int tcpPort, int udpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = new ServerSocket(tcpPort, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        config[1] = 48; // width
        config[3] = 48; // height; board type 0 (16 px boards)
        config[5] = 2;  // shape Cross
        int[] cells = {1, 3, 4, 5, 7}; // the cross in the 3x3 grid of boards, all on port 1
        for (int b = 0; b < cells.length; b++) {
            config[7 + 2 * b] = (byte) (b + 1);
            config[646 + cells[b]] = 1;
        }
        Arrays.fill(config, BRIGHTNESS, BRIGHTNESS + 168, (byte) 3);
        System.arraycopy(new byte[]{1, 1, 2, 3, 4, 25, 50, 75}, 0, config, BRIGHTNESS + 168, 8);
        String[] names = {"OFF_130_EN", "open", "close", "duty", "24h_DC", "custom_1_Hello"};
        int[] frames = {1, 4, 4, 2, 10, 20};
        for (int i = 0; i < names.length; i++) {
            spots.add(new Spot(names[i], frames[i]));
            spots.get(i).complete = true;
        }
        byte[] custom = new byte[400];
        System.arraycopy("CRSS".getBytes(ISO_8859_1), 0, custom, 0, 4);
        custom[4] = 1;
        System.arraycopy("Hello".getBytes(UTF_16LE), 0, custom, 6, 10);
        custom[326] = 2;  // speed
        custom[328] = 15; // text colour
        spots.get(5).custom = custom;
        schedule.add(new byte[]{(byte) 0x80, 1, 0, 1, 8, 0, 0, 1, 20, 0});  // "open", Monday 8:00-20:00
        schedule.add(new byte[]{(byte) 0x80, 2, 0, 1, 20, 0, 0, 2, 8, 0}); // "close", Monday 20:00-Tuesday 8:00
    }

    public CrossStandIn start() {
        acceptor = background(() -> {
            while (true) {
                Socket socket = server.accept();
                background(() -> serve(socket));
            }
        });
        background(() -> {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                udp.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), ISO_8859_1).equals("RGB?")) {
                    byte[] reply = discoveryReply();
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        });
        return this;
    }

    /** Returns once the TCP port refuses connections: a close alone may still let accept() take one. */
    public void close() throws IOException {
        server.close();
        udp.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Job {
        void run() throws IOException;
    }

    static Thread background(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    void serve(Socket s) throws IOException {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            byte[] request = new byte[5];
            socket.setSoTimeout(1000);
            fill(in, request, 0, 4);
            String head = new String(request, 0, 4, ISO_8859_1);
            byte[] reply;
            if (head.equals("RGB?"))
                reply = new byte[]{'O', 'k', 2}; // 2: the 23-byte identity layout
            else if (head.equals("RGBi"))
                reply = identity.clone();
            else if (head.equals("Mn5G")) {
                socket.setSoTimeout(5000);
                fill(in, request, 4, 5);
                request = Arrays.copyOf(request, length(request[4] & 0xFF));
                fill(in, request, 5, request.length);
                reply = command(request);
            } else {
                // the frame stream, which has no header (or nothing at all): read it to 500 ms of silence
                socket.setSoTimeout(500);
                byte[] frames = new byte[8192];
                while (fill(in, frames, 0, frames.length) == frames.length) ;
                reply = framesReceived();
            }
            socket.getOutputStream().write(reply);
            socket.shutdownOutput();
            socket.setSoTimeout(10000);
            while (in.read() >= 0) ; // until the app closes, so that no unread input resets the reply
        }
    }

    static int fill(InputStream in, byte[] b, int from, int to) throws IOException {
        try {
            for (int n; from < to && (n = in.read(b, from, to - from)) > 0; )
                from += n;
        } catch (SocketTimeoutException e) {
            // silence
        }
        return from;
    }

    static int length(int code) {
        return switch (code) {
            case 0xCE -> 10;    // SwitchSpotFrame
            case 0xD0 -> 13;    // ChangeDateTime
            case 0xD7 -> 201;   // ChangeBrightness
            case 0xD3 -> 7736;  // ChangeCompMode
            case 0xDE -> 12344; // ChangeCompModeV2
            case 0xCB -> 8766;  // NewComp
            case 0xDC -> 13374; // NewCompV2
            case 0xCD -> 75;    // AddSpot
            case 0xDB -> 496;   // InsertSpot
            case 0xD5 -> 9;     // SendingRetry
            default -> 5;       // ReturnConfig, ReturnComp, ReturnCompV2, ReturnSpotData, ReturnPosition
        };
    }

    synchronized byte[] command(byte[] req) {
        int n = spots.size();
        switch (req[4] & 0xFF) {
            case 0xC8: return config.clone();
            case 0xCC: return composition(false);
            case 0xDD: return composition(true);
            case 0xDA: return spotData();
            case 0xD4: return position();
            case 0xCE: // SwitchSpotFrame; only GotoSpot has a caller
                if (req[5] != 0)
                    return new byte[]{(byte) 0xCE, (byte) 0xCE, 0}; // ActionNotAvaiable
                if (u16(req, 6) >= n)
                    return new byte[]{(byte) 0xCC, (byte) 0xCC};    // ValueOut
                current = u16(req, 6);
                break;
            case 0xD0:
                dateTime = Arrays.copyOfRange(req, 5, 13);
                break;
            case 0xD7:
                System.arraycopy(req, 5, config, BRIGHTNESS, 176);
                break;
            case 0xD3: // ChangeCompMode
                if (n == 0)
                    return new byte[]{(byte) 0xD0, (byte) 0xD0, 0}; // NoComp
                mode = req[5];
                for (int i = 0; i < n; i++) {
                    byte[] times = spots.get(i).times;
                    if (mode == 0 || mode == 1) // Auto: repeat, Daily: hour and minute
                        System.arraycopy(req, 6 + 2 * i, times, 2 * mode, 2);
                    for (int j = 0; mode == 2 && j < 7; j++) // Weekly
                        System.arraycopy(req, 6 + 2 * i + 1024 * j, times, 4 + 2 * j, 2);
                    times[18] = req[7174 + i];
                }
                break;
            case 0xDE: // ChangeCompModeV2
                if (n == 0)
                    return new byte[]{(byte) 0xD0, (byte) 0xD0, 0}; // NoComp
                mode = req[5];
                schedule.clear();
                addEntries(req, 2054);
                break;
            case 0xCB: // NewComp
            case 0xDC: // NewCompV2
                if (u16(req, 5) != u16(config, 0) || u16(req, 7) != u16(config, 2))
                    return new byte[]{(byte) 0xD2, (byte) 0xD2, 0}; // DisplayNotSupportedSize
                spots.clear();
                schedule.clear();
                mode = req[11];
                current = 0;
                expect = -1;
                for (int i = 0; i < (req[10] & 0xFF); i++) {
                    spots.add(new Spot("", u16(req, 12 + 2 * i)));
                    if (req[4] == (byte) 0xDC)
                        spots.get(i).times[1] = req[1041 + 2 * i]; // low byte of the repeat
                }
                if (req[4] == (byte) 0xDC)
                    addEntries(req, 3089);
                break;
            case 0xCD: // AddSpot
                if (u16(req, 73) >= n)
                    return new byte[]{(byte) 0xCC, (byte) 0xCC};
                expect = u16(req, 73);
                spots.get(expect).name = text(req, 5, 68);
                break;
            case 0xDB: // InsertSpot: append at n or replace
                if (u16(req, 73) > n)
                    return new byte[]{(byte) 0xCC, (byte) 0xCC};
                expect = u16(req, 73);
                Spot spot = new Spot(text(req, 5, 60), u16(req, 75));
                spot.times = Arrays.copyOfRange(req, 77, 96);
                spot.custom = Arrays.copyOfRange(req, 96, 496);
                if (expect == n)
                    spots.add(spot);
                else
                    spots.set(expect, spot);
                break;
            case 0xD5: // SendingRetry: spot, frame
                expect = u16(req, 5);
                break;
            default:
                return new byte[]{(byte) 0xC8, (byte) 0xC8}; // UnknownCommand
        }
        return new byte[]{(byte) 0xAA, (byte) 0xAA};
    }

    synchronized byte[] framesReceived() {
        if (refuseFrames)
            return new byte[]{(byte) 0xCB, (byte) 0xCB}; // MemoryError
        if (expect >= 0 && expect < spots.size())
            spots.get(expect).complete = true;
        expect = -1;
        return new byte[]{(byte) 0xAA, (byte) 0xAA};
    }

    void addEntries(byte[] req, int offset) {
        for (int k = 0; k < 1024; k++)
            if ((req[offset + 10 * k] & 0x80) != 0)
                schedule.add(Arrays.copyOfRange(req, offset + 10 * k, offset + 10 * k + 10));
    }

    int firstIncomplete() {
        for (int i = 0; i < spots.size(); i++)
            if (!spots.get(i).complete)
                return i;
        return -1;
    }

    // ReturnComp: 10806 + 60 N bytes; ReturnCompV2: 13366 + 60 N bytes
    byte[] composition(boolean v2) {
        int n = spots.size(), names = v2 ? 13366 : 10806;
        byte[] r = new byte[names + 60 * n];
        r[0] = (byte) (n == 0 ? 0 : firstIncomplete() < 0 ? 2 : 1); // no, partial, whole composition
        put16(r, 1, n);
        r[3] = (byte) mode;
        for (int k = 0; v2 && k < schedule.size(); k++)
            System.arraycopy(schedule.get(k), 0, r, 3076 + 10 * k, 10);
        for (int i = 0; i < n; i++) {
            Spot spot = spots.get(i);
            put16(r, 4 + 2 * i, spot.frames);
            if (!v2) {
                System.arraycopy(spot.times, 0, r, 1028 + 2 * i, 2);
                System.arraycopy(spot.times, 2, r, 2052 + 2 * i, 2);
                for (int j = 0; j < 7; j++)
                    System.arraycopy(spot.times, 4 + 2 * j, r, 3076 + 1024 * j + 2 * i, 2);
            }
            r[10244 + i] = spot.times[18];
            byte[] name = spot.name.getBytes(UTF_16LE);
            System.arraycopy(name, 0, r, names + 60 * i, Math.min(name.length, 60));
            for (int j = 0; !v2 && identity[5] < 20 && j < Math.min(spot.name.length(), 30); j++)
                r[8758 + 60 * i + 2 * j] = (byte) spot.name.charAt(j); // firmware below 1.20 (protocols 1-3) reads the names here
        }
        return r;
    }

    // ReturnSpotData: 3 + 402 C bytes, a spot number and its custom record for each custom spot
    byte[] spotData() {
        int c = (int) spots.stream().filter(s -> s.custom != null).count(), k = 0;
        byte[] r = new byte[3 + 402 * c];
        r[0] = 2;
        put16(r, 1, c);
        for (int i = 0; i < spots.size(); i++)
            if (spots.get(i).custom != null) {
                put16(r, 3 + 402 * k, i);
                System.arraycopy(spots.get(i).custom, 0, r, 5 + 402 * k++, 400);
            }
        return r;
    }

    // ReturnPosition: 63 bytes
    byte[] position() {
        byte[] r = new byte[63];
        put16(r, 0, current);
        int s = firstIncomplete();
        if (s < 0)
            r[8] = 2; // composition finished
        else {
            put16(r, 9, s);       // r[8] = 0: sending goes on from spot s,
            put16(r, 11, 0xFFFF); // which has not started
        }
        return r;
    }

    // the discovery reply: type, length, value fields
    synchronized byte[] discoveryReply() {
        int port = server.getLocalPort();
        byte[] r = new byte[30];
        System.arraycopy(new byte[]{2, 1, 30, 0, 3, 'R', 'G', 'B', 1, 4}, 0, r, 0, 10);
        System.arraycopy(identity, 0, r, 10, 4);          // product ID
        System.arraycopy(new byte[]{3, 6}, 0, r, 14, 2);
        System.arraycopy(mac, 0, r, 16, 6);
        System.arraycopy(new byte[]{4, 2, (byte) (port >> 8), (byte) port, 8, 2, identity[4], identity[5]}, 0, r, 22, 8);
        return r;
    }

    static int u16(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 8 | b[offset + 1] & 0xFF;
    }

    static void put16(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 8);
        b[offset + 1] = (byte) value;
    }

    // UTF-16LE up to the first 00 00 unit
    static String text(byte[] b, int offset, int max) {
        int length = 0;
        while (length < max && (b[offset + length] != 0 || b[offset + length + 1] != 0))
            length += 2;
        return new String(b, offset, length, UTF_16LE);
    }

    public static void main(String[] args) throws Exception {
        CrossStandIn standIn = new CrossStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2101,
                args.length > 1 ? Integer.parseInt(args[1]) : 9667).start();
        System.out.println("Cross stand-in on 127.0.0.1: TCP " + standIn.server.getLocalPort() + ", UDP " + standIn.udp.getLocalPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
