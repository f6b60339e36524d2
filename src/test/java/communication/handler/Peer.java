/*
 * Plays the robot in handler tests over a loopback server socket. A ConnectionController with a
 * command handler and a video handler is started against the socket's port, and the server takes
 * the single connection made to it. Tests read the phone's bytes from in and write replies with
 * write. Each test must call close so the controller and socket are released.
 */
package communication.handler;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import communication.handler.internal.CommandHandler;
import communication.handler.video.VideoHandler;
import midlet.connection.StreamChannel;

/** A scripted robot on a loopback socket, linked to the phone's handlers as the MIDlet links them. */
public class Peer {
    public final ConnectionController controller;
    public final CommandHandler commands = new CommandHandler();
    public final VideoHandler video = new VideoHandler();
    public final DataInputStream in;
    private final OutputStream out;
    private final Socket socket;

    public Peer() throws Exception {
        // Port 0 lets the system pick a free port, and the loopback address keeps the link local.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // These fields are static, so clearing them here affects every controller created
        // afterwards in the same JVM.
        ConnectionController.daemonEnabled = false;
        ConnectionController.interruptEnabled = false;
        controller = new ConnectionController(
                new StreamChannel("socket://localhost:" + server.getLocalPort()), 230400);
        controller.addHandler(commands);
        controller.addHandler(video);
        // start must report success before accept takes the connection made to the port.
        assertTrue(controller.start());
        socket = server.accept();
        // The server is closed after one accept, so each Peer serves exactly one link.
        server.close();
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Reads the given number of bytes sent by the phone. */
    public int[] read(int count) throws Exception {
        int[] bytes = new int[count];
        for (int i = 0; i < count; i++) {
            // Once the phone has closed the stream, this stores -1 rather than failing.
            bytes[i] = in.read();
        }
        return bytes;
    }

    public void write(int[] bytes) throws Exception {
        for (int i = 0; i < bytes.length; i++) {
            // OutputStream.write sends only the low eight bits of each int.
            out.write(bytes[i]);
        }
        out.flush();
    }

    public void close() throws Exception {
        // The disconnect is silent, so no disconnect byte is sent before the socket is closed.
        controller.disconnect(true);
        socket.close();
    }
}
