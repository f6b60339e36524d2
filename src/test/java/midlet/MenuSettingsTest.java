/*
 * Checks that behaviour settings are bits of one robot value. Changing an item reads the value,
 * changes one bit and writes the value back, and an item reads as enabled when its bit is set. A
 * background thread makes the blocking MenuSettings calls while the test plays the robot through a
 * Peer.
 */
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import communication.handler.Peer;

public class MenuSettingsTest {
    private Peer peer;

    @Before
    public void link() throws Exception {
        peer = new Peer();
    }

    @After
    public void unlink() throws Exception {
        peer.close();
    }

    /** Changes the item while the robot holds the given value; returns what is written. */
    private int[] change(final int item, final boolean enabled, int robotValue) throws Exception {
        Thread t = new Thread() {
            public void run() { MenuSettings.setEnabled(item, enabled, peer.commands); }
        };
        t.start();
        int[] read = peer.read(2);
        peer.write(new int[] {31, robotValue});
        int[] written = peer.read(3);
        peer.write(new int[] {21});
        t.join(5000);
        return new int[] {read[0], read[1], written[0], written[1], written[2]};
    }

    @Test
    public void settingOrClearingOneBitKeepsTheOthers() throws Exception {
        // 1 << 5 | 8 is 40, the header byte for the arguments 1 and 8.
        int channel = 1 << 5 | 8;
        assertArrayEquals(new int[] {29, channel, 19, channel, 0x81},
                change(MenuSettings.SOUND_FOLLOW, true, 0x01));
        assertArrayEquals(new int[] {29, channel, 19, channel, 0x80},
                change(MenuSettings.TOUCH_ACTION, false, 0x81));
        assertArrayEquals(new int[] {29, channel, 19, channel, 0x7F},
                change(MenuSettings.SOUND_FOLLOW, false, 0xFF));
    }

    @Test
    public void anItemIsEnabledWhenItsBitIsSet() throws Exception {
        final boolean[] states = new boolean[2];
        Thread t = new Thread() {
            public void run() {
                states[0] = MenuSettings.isEnabled(MenuSettings.VOICE_PASSWORD, peer.commands);
                states[1] = MenuSettings.isEnabled(MenuSettings.CLAP_WAKEUP, peer.commands);
            }
        };
        t.start();
        // Each isEnabled call makes its own read, so the robot answers twice. With 0x40, voice
        // password reads as on and clap wakeup as off.
        peer.read(2);
        peer.write(new int[] {31, 0x40});
        peer.read(2);
        peer.write(new int[] {31, 0x40});
        t.join(5000);
        assertTrue(states[0]);
        assertFalse(states[1]);
    }
}
