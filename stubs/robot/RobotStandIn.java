/*
 * Robot stand-in: a plain replacement for the iDroid robot, which is a device
 * and is not rebuilt here. It runs on BlueCove's emulated stack
 * (-Dbluecove.stack=emulator, with a fixed -Dbluecove.deviceAddress), offers a
 * serial port service (UUID 0x1101) and answers the app's wire protocol
 * (shared/PROJECT.md): setup, ping, disconnect, channel reads and writes served
 * from a memory of values, and a video stream computed from a frame counter.
 * It accepts links one after another and prints one line for each message it
 * receives. A line "TYPE INDEX V [V [V]]" on its standard input changes a value,
 * for instance "4 4 31" (temperature) or "3 7 150 140" (logic and motor levels).
 */
package robot;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class RobotStandIn {

    /** Handler bits this robot serves: commands (1) and video (8). */
    static final int SERVED = 1 | 8;

    /** Values by channel byte, (type & 7) << 5 | (index & 31). */
    static final int[][] values = new int[256][];

    static final Object writeLock = new Object();
    static OutputStream out;
    static volatile boolean streaming;
    static Thread streamer;
    static int width;
    static int height;
    static int chunk;

    public static void main(String[] args) throws Exception {
        set(3, 2, new int[] {10});          // page limit
        set(4, 4, new int[] {25});          // temperature, degrees C
        set(3, 7, new int[] {160, 150});    // logic and motor battery levels
        set(1, 8, new int[] {128 | 1});     // behaviours: sound follow and touch action on
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:" + new UUID(0x1101) + ";name=iDroid robot");
        Thread console = new Thread(new Runnable() {
            public void run() { readConsole(); }
        });
        console.setDaemon(true);
        console.start();
        System.out.println("robot ready at " + local.getBluetoothAddress());
        while (true) {
            StreamConnection link = server.acceptAndOpen();
            System.out.println("link opened");
            serve(link);
            System.out.println("link closed");
        }
    }

    static int channel(int type, int index) {
        return (type & 7) << 5 | (index & 31);
    }

    static String name(int channel) {
        return (channel >> 5) + "," + (channel & 31);
    }

    static synchronized void set(int type, int index, int[] v) {
        values[channel(type, index)] = v;
    }

    static synchronized int[] get(int channel) {
        return values[channel];
    }

    /** The measured channels: temperature and battery levels. */
    static boolean readOnly(int channel) {
        return channel == channel(4, 4) || channel == channel(3, 7);
    }

    static void readConsole() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                StringTokenizer tokens = new StringTokenizer(line);
                if (tokens.countTokens() < 3 || tokens.countTokens() > 5) {
                    System.out.println("usage: TYPE INDEX V [V [V]]");
                    continue;
                }
                try {
                    int type = Integer.parseInt(tokens.nextToken());
                    int index = Integer.parseInt(tokens.nextToken());
                    int[] v = new int[tokens.countTokens()];
                    for (int i = 0; i < v.length; i++) {
                        v[i] = Integer.parseInt(tokens.nextToken()) & 0xFF;
                    }
                    set(type, index, v);
                    System.out.println("set " + name(channel(type, index)) + " " + list(v));
                } catch (NumberFormatException e) {
                    System.out.println("usage: TYPE INDEX V [V [V]]");
                }
            }
        } catch (IOException e) {
        }
    }

    static String list(int[] v) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            sb.append(i == 0 ? "" : " ").append(v[i]);
        }
        return sb.toString();
    }

    static void send(int[] message) throws IOException {
        synchronized (writeLock) {
            for (int i = 0; i < message.length; i++) {
                out.write(message[i]);
            }
            out.flush();
        }
    }

    static void serve(StreamConnection link) {
        DataInputStream in = null;
        try {
            in = link.openDataInputStream();
            out = link.openOutputStream();
            while (true) {
                int command = in.read();
                if (command < 0) {
                    System.out.println("rx end of link");
                    break;
                }
                if (!handle(command, in)) {
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println("rx link error: " + e.getMessage());
        } finally {
            stopVideo();
            try {
                if (in != null) in.close();
                if (out != null) out.close();
                link.close();
            } catch (IOException e) {
            }
        }
    }

    /** Answers one message; false when the link is to be closed. */
    static boolean handle(int command, DataInputStream in) throws IOException {
        switch (command) {
        case 1:
            System.out.println("rx ping");
            send(new int[] {2});
            return true;
        case 2:
            System.out.println("rx ping answer");
            return true;
        case 3: {
            int mask = in.readUnsignedByte();
            int rate = in.readUnsignedByte();
            System.out.println("rx setup mask " + mask + " rate " + rate * 9600);
            send(new int[] {3, mask & SERVED, rate});
            return true;
        }
        case 4:
            System.out.println("rx disconnect");
            return false;
        case 27: case 28: case 29: {
            int ch = in.readUnsignedByte();
            int count = 30 - command;
            System.out.println("rx read " + name(ch) + " count " + count);
            int[] stored = get(ch);
            if (stored == null) {
                send(new int[] {30});
                return true;
            }
            int[] reply = new int[count + 1];
            reply[0] = 30 + count;
            for (int i = 0; i < count && i < stored.length; i++) {
                reply[i + 1] = stored[i];
            }
            send(reply);
            return true;
        }
        case 17: case 18: case 19: {
            int ch = in.readUnsignedByte();
            int[] v = new int[20 - command];
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readUnsignedByte();
            }
            System.out.println("rx write " + name(ch) + " " + list(v));
            if (readOnly(ch)) {
                send(new int[] {20});
            } else {
                synchronized (RobotStandIn.class) {
                    values[ch] = v;
                }
                send(new int[] {21});
            }
            return true;
        }
        case 10: {
            int blocks = in.readUnsignedByte();
            int quality = in.readUnsignedByte();
            int filter = in.readUnsignedByte();
            width = 8 * blocks;
            height = 3 * width / 4;
            System.out.println("rx video size " + width + "x" + height
                    + " quality " + quality + " filter " + filter);
            send(new int[] {10, blocks, quality, filter});
            return true;
        }
        case 11: {
            int low = in.readUnsignedByte();
            int high = in.readUnsignedByte();
            chunk = low | high << 8;
            System.out.println("rx video start chunk " + chunk);
            send(new int[] {11, low, high});
            startVideo();
            return true;
        }
        case 12:
            System.out.println("rx video stop");
            stopVideo();
            send(new int[] {12});
            return true;
        default:
            System.out.println("rx unknown " + command);
            return true;
        }
    }

    /** One frame of moving colour bars, big-endian RGB565, from a counter. */
    static byte[] frame(int counter) {
        byte[] pixels = new byte[width * height * 2];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int bar = ((x + 4 * counter) * 8 / width) & 7;
                int shade = 31 * (height - y) / height;
                int rgb = ((bar & 1) != 0 ? shade << 11 : 0)
                        | ((bar & 2) != 0 ? (2 * shade) << 5 : 0)
                        | ((bar & 4) != 0 ? shade : 0);
                pixels[i++] = (byte) (rgb >> 8);
                pixels[i++] = (byte) rgb;
            }
        }
        return pixels;
    }

    static void startVideo() {
        if (streaming || width == 0 || chunk == 0) {
            return;
        }
        streaming = true;
        streamer = new Thread(new Runnable() {
            public void run() {
                int counter = 0;
                byte[] pixels = frame(counter);
                int position = 0;
                byte[] message = new byte[chunk + 1];
                message[0] = 13;
                try {
                    while (streaming) {
                        for (int i = 1; i <= chunk; i++) {
                            message[i] = pixels[position++];
                            if (position == pixels.length) {
                                pixels = frame(++counter);
                                position = 0;
                            }
                        }
                        synchronized (writeLock) {
                            if (!streaming) break;
                            out.write(message);
                            out.flush();
                        }
                        Thread.sleep(position == 0 ? 200 : 5);
                    }
                } catch (Exception e) {
                    streaming = false;
                }
            }
        });
        streamer.start();
    }

    static void stopVideo() {
        streaming = false;
        if (streamer != null) {
            try {
                streamer.join();
            } catch (InterruptedException e) {
            }
            streamer = null;
        }
    }
}
