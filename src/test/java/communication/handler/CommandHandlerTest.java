/*
 * Checks the command handler's wire bytes for reads and writes against a scripted robot on a
 * loopback socket, with a fresh Peer for each test. A background thread makes the blocking call.
 * Meanwhile the test thread reads what the phone sent and writes the robot's reply. After the
 * join, the test reads the call's outcome back.
 */
package communication.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandHandlerTest {
    private Peer peer;

    @Before
    public void link() throws Exception {
        peer = new Peer();
    }

    @After
    public void unlink() throws Exception {
        peer.close();
    }

    /** Runs the call in the background, answers it and returns what the phone sent. */
    private Object[] answer(final boolean write, final int[] values, int sent, int[] reply)
            throws Exception {
        // Slot 0 gets the call's Boolean result or the exception it threw; slot 1 gets the bytes
        // the peer read.
        final Object[] result = new Object[2];
        Thread t = new Thread() {
            public void run() {
                try {
                    result[0] = Boolean.valueOf(write
                            ? peer.commands.sendCommand(4, 3, values)
                            : peer.commands.requestCommand(4, 3, values));
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        t.start();
        // The peer reads the whole request before replying, so the call is already waiting when
        // the reply arrives.
        result[1] = peer.read(sent);
        peer.write(reply);
        // The join is bounded, so a call that never returns leaves slot 0 null and fails its
        // assertion instead of hanging the test.
        t.join(5000);
        return result;
    }

    @Test
    public void readsTakeTheValuesOrNoValue() throws Exception {
        int[] one = new int[1];
        Object[] r = answer(false, one, 2, new int[] {31, 200});
        // The second byte, 4 << 5 | 3, is 131: the call's 4 in the upper bits and its 3 in the low
        // five bits. The first byte falls by one for each value asked for: 29 for one, 28 for two,
        // 27 for three. The reply's first byte is 30 plus the number of values it carries.
        assertArrayEquals(new int[] {29, 4 << 5 | 3}, (int[]) r[1]);
        assertEquals(Boolean.TRUE, r[0]);
        assertEquals(200, one[0]);

        int[] three = new int[3];
        r = answer(false, three, 2, new int[] {33, 1, 2, 3});
        assertArrayEquals(new int[] {27, 4 << 5 | 3}, (int[]) r[1]);
        assertArrayEquals(new int[] {1, 2, 3}, three);

        int[] none = new int[] {7, 8};
        // A reply of 30 carries no values, and the read then returns false.
        r = answer(false, none, 2, new int[] {30});
        assertArrayEquals(new int[] {28, 4 << 5 | 3}, (int[]) r[1]);
        assertEquals(Boolean.FALSE, r[0]);
    }

    @Test
    public void writesAreDoneOrRefused() throws Exception {
        Object[] r = answer(true, new int[] {9, 10}, 4, new int[] {21});
        // Written values follow the two header bytes. The first byte is 18 for two values and 19
        // for one. A reply of 21 makes the write return true, and 20 makes it return false.
        assertArrayEquals(new int[] {18, 4 << 5 | 3, 9, 10}, (int[]) r[1]);
        assertEquals(Boolean.TRUE, r[0]);

        r = answer(true, new int[] {5}, 3, new int[] {20});
        assertArrayEquals(new int[] {19, 4 << 5 | 3, 5}, (int[]) r[1]);
        assertEquals(Boolean.FALSE, r[0]);
    }

    @Test
    public void cancelReleasesAWaitingCall() throws Exception {
        final Object[] result = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    result[0] = Boolean.valueOf(peer.commands.sendCommand(2, 1, new int[] {1}));
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        };
        t.start();
        // Reading the three request bytes shows the call is waiting on its reply before cancel is
        // tried.
        peer.read(3);
        peer.commands.cancel();
        t.join(5000);
        assertFalse(t.isAlive());
        assertTrue(result[0] instanceof InterruptedException);
    }
}
