/*
 * Drives the connection controller's setup, ping and disconnect against a Peer. It checks the
 * bytes each one sends and how each ends when the robot answers, stays silent or hangs up.
 */
package communication.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionControllerTest {
    private Peer peer;
    /**
     * Written by the background thread and read after join, which makes the write visible to the
     * test thread.
     */
    private final boolean[] result = new boolean[1];

    @Before
    public void link() throws Exception {
        peer = new Peer();
    }

    @After
    public void unlink() throws Exception {
        peer.close();
    }

    private Thread inBackground(final boolean setup, final long timeout) {
        Thread t = new Thread() {
            public void run() {
                result[0] = setup ? peer.controller.setup(timeout) : peer.controller.ping(timeout);
            }
        };
        t.start();
        return t;
    }

    @Test
    public void setupSendsMaskAndRateThenKeepsOnlyTheHandlersTheRobotServes() throws Exception {
        Thread t = inBackground(true, 5000);
        // Setup sends 3, 9, 24, and the reply carries 1 where the request carried 9. Afterwards,
        // configure on the video handler throws InterruptedException rather than waiting.
        assertArrayEquals(new int[] {3, 9, 24}, peer.read(3));
        peer.write(new int[] {3, 1, 24});
        t.join();
        assertTrue(result[0]);
        try {
            peer.video.configure(80, 60, 0, 2);
            fail("video was not served");
        } catch (InterruptedException expected) {
        }
    }

    @Test
    public void pingReturnsOnThePong() throws Exception {
        Thread t = inBackground(false, 5000);
        // Ping is the single byte 1, and it returns true once the byte 2 comes back.
        assertEquals(1, peer.in.read());
        peer.write(new int[] {2});
        t.join();
        assertTrue(result[0]);
    }

    @Test
    public void setupAndPingTimeOutWithoutAReply() throws Exception {
        assertFalse(peer.controller.setup(300));
        assertFalse(peer.controller.ping(300));
        // Both timed-out calls still sent their bytes, and a timeout leaves the link connected.
        assertArrayEquals(new int[] {3, 9, 24, 1}, peer.read(4));
        assertTrue(peer.controller.isConnected());
    }

    @Test
    public void disconnectSendsTheDisconnectMessageUnlessSilent() throws Exception {
        peer.controller.disconnect(false);
        // A non-silent disconnect sends 4 and then closes, so the next read hits end of stream.
        assertEquals(4, peer.in.read());
        assertEquals(-1, peer.in.read());
        assertFalse(peer.controller.isConnected());

        // A second Peer is needed because the first is already disconnected; the silent disconnect
        // closes without sending anything.
        Peer silent = new Peer();
        silent.controller.disconnect(true);
        assertEquals(-1, silent.in.read());
    }

    @Test
    public void aDisconnectFromTheRobotEndsTheLink() throws Exception {
        peer.write(new int[] {4});
        // The robot's 4 is handled on another thread, so the state is polled for up to five
        // seconds.
        long end = System.currentTimeMillis() + 5000;
        while (peer.controller.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(peer.controller.isConnected());
    }
}
