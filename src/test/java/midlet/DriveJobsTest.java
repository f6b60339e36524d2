package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import midlet.config.ConfigStore;
import midlet.graphics.DashboardRenderer;
import midlet.graphics.ImageUtils;
import midlet.wrappers.FrameGrabber;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import communication.handler.Peer;

/** Jobs 9, 10 and 11 through the MIDlet, connected to the robot stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DriveJobsTest extends MidletHarness {
    /**
     * Set once in start and shared by every test.
     */
    static List robotMenu;
    static MainCanvas screen;
    static DashboardRenderer dashboard;

    @BeforeClass
    public static void start() throws Exception {
        startMidlet("en-US");
        startRobot();
        robotMenu = IdroidControlMIDlet.accessRobotMenu(midlet);
        screen = IdroidControlMIDlet.accessControlScreen(midlet);
        dashboard = (DashboardRenderer) field(screen, "graphics");
    }

    @AfterClass
    public static void stop() throws Exception {
        stopRobot();
    }

    /**
     * A held press stays down for 600 ms before release, while a short press releases at once.
     */
    static void press(int code, boolean held) throws Exception {
        screen.keyPressed(code);
        if (held) Thread.sleep(600);
        screen.keyReleased(code);
    }

    static void expect(int code, boolean held, String line) throws Exception {
        press(code, held);
        // waitForRobot returns the whole matched line, so equality requires that nothing follows
        // the expected values.
        assertEquals(line, waitForRobot(line));
    }

    @Test
    public void a_driveAndBehaviourWarnWhenOffline() throws Exception {
        for (int item = 0; item < 2; item++) {
            selectRobotMenu(item);
            // Items 0 and 1 both warn while no link is up; setCurrent returns to the menu for the
            // next item.
            waitForAlert("The robot is not connected");
            IdroidControlMIDlet.accessDisplay(midlet).setCurrent(robotMenu);
            waitForCurrent(robotMenu);
        }
    }

    @Test
    public void b_driveShowsTheReadingsAndFramesAndBackStopsTheVideo() throws Exception {
        ConfigStore.setName(ROBOT_ADDRESS + ":1");
        connect();
        selectRobotMenu(0);
        waitForCurrent(screen);
        // Opening the drive screen starts the video.
        waitForRobot("rx video start chunk 160");
        waitFor(new Check() { boolean ok() throws Exception { return field(dashboard, "frameImage") != null; } });

        // "4 4 31" sets the value read as 4,4, which shows as temperature. "3 7 150 130" sets the
        // two values read as 3,7: the first shows as logic level and the second as motor level.
        tellRobot("4 4 31");
        tellRobot("3 7 150 130");
        waitFor(new Check() { boolean ok() throws Exception {
            return field(dashboard, "temperature").equals(Integer.valueOf(31))
                && field(dashboard, "motorLevel").equals(Integer.valueOf(130));
        } });
        assertEquals(Integer.valueOf(150), field(dashboard, "logicLevel"));

        // A short 5 sends 4,3 1 and turns the dashboard light on.
        expect(Canvas.KEY_NUM5, false, "rx write 4,3 1");
        assertEquals(Boolean.TRUE, field(dashboard, "lightOn"));

        // Back stops the video and returns to the robot menu.
        IdroidControlMIDlet.accessHandleControlScreen(midlet, IdroidControlMIDlet.accessBackCommand(midlet));
        waitForRobot("rx video stop");
        waitForCurrent(robotMenu);
    }

    @Test
    public void c_keysSendTheCommandsOfEachMode() throws Exception {
        // Direction keys come from getKeyCode because their codes depend on the device; number
        // keys use the Canvas constants.
        int right = screen.getKeyCode(Canvas.RIGHT);
        int left = screen.getKeyCode(Canvas.LEFT);
        int up = screen.getKeyCode(Canvas.UP);
        int down = screen.getKeyCode(Canvas.DOWN);
        int fire = screen.getKeyCode(Canvas.FIRE);
        assertEquals(0, dashboard.getModeIndex());
        // base: short and held presses, turning at rest and while walking
        expect(Canvas.KEY_NUM3, false, "rx write 4,2 2");
        expect(Canvas.KEY_NUM3, true, "rx write 5,1 1");
        expect(Canvas.KEY_STAR, false, "rx write 4,11 255");
        // At rest, right sends 18 when short and 16 when held. After a held up, a held right sends
        // 65 instead, and fire sends 2,1 0.
        expect(right, false, "rx write 2,3 18");
        expect(right, true, "rx write 2,3 16");
        expect(down, false, "rx write 2,2 1");
        expect(left, false, "rx write 2,4 32");
        expect(up, true, "rx write 2,1 2");
        expect(right, true, "rx write 2,3 65");
        expect(fire, false, "rx write 2,1 0");
        // head: bits set then cleared, speed, moves
        press(Canvas.KEY_NUM0, false);
        assertEquals(1, dashboard.getModeIndex());
        // The first press of 4 writes 1,5 and the second writes 1,6, each with the value 2.
        expect(Canvas.KEY_NUM4, false, "rx write 1,5 2");
        expect(Canvas.KEY_NUM4, false, "rx write 1,6 2");
        // A short 2 sets the speed to 2. A held 2 then sends 3,3 66, and 5 sends 3,3 0.
        press(Canvas.KEY_NUM2, false);
        assertEquals(2, dashboard.getSpeed());
        expect(Canvas.KEY_NUM2, true, "rx write 3,3 66");
        expect(Canvas.KEY_NUM5, false, "rx write 3,3 0");
        expect(right, true, "rx write 1,3 6");
        expect(fire, true, "rx write 0,3 1");
        // send: pages, held codes and learning
        press(Canvas.KEY_NUM0, false);
        assertEquals(2, dashboard.getModeIndex());
        // Up is pressed before the codes. A short 3 then sends 96 and a held 3 sends 99, both
        // followed by 13.
        press(up, false);
        expect(Canvas.KEY_NUM3, false, "rx write 0,7 96 13");
        expect(Canvas.KEY_NUM3, true, "rx write 0,7 99 13");
        // Star toggles learning on and off; while learning is on, # sends 0,7 32 20.
        press(Canvas.KEY_STAR, false);
        assertTrue(dashboard.isLearning());
        expect(Canvas.KEY_POUND, false, "rx write 0,7 32 20");
        press(Canvas.KEY_STAR, false);
        assertFalse(dashboard.isLearning());
        // A third 0 returns the screen to mode 0.
        press(Canvas.KEY_NUM0, false);
        assertEquals(0, dashboard.getModeIndex());
    }

    @Test
    public void d_behavioursShowTheRobotsStatesAndWriteEachChange() throws Exception {
        final List behaviours = (List) field(midlet, "behaviorMenu");
        selectRobotMenu(1);
        waitForCurrent(behaviours);
        // Both labels must read on as the menu opens.
        assertEquals("Sound follow on", behaviours.getString(MenuSettings.SOUND_FOLLOW));
        assertEquals("Touch action on", behaviours.getString(MenuSettings.TOUCH_ACTION));
        behaviours.setSelectedIndex(MenuSettings.SOUND_FOLLOW, true);
        // Select toggles the chosen item: sound follow goes from on to off, and 1,8 1 is written.
        IdroidControlMIDlet.accessHandleBehaviorMenu(midlet, List.SELECT_COMMAND);
        waitForRobot("rx write 1,8 1");
        assertEquals("Sound follow off", behaviours.getString(MenuSettings.SOUND_FOLLOW));
        behaviours.setSelectedIndex(MenuSettings.OBSTACLE_AVOID, true);
        // enableCommand and disableCommand set the item directly, writing 2,5 1 and then 2,5 0.
        IdroidControlMIDlet.accessHandleBehaviorMenu(midlet, command("enableCommand"));
        waitForRobot("rx write 2,5 1");
        assertEquals("Obstacle avoidance on", behaviours.getString(MenuSettings.OBSTACLE_AVOID));
        IdroidControlMIDlet.accessHandleBehaviorMenu(midlet, command("disableCommand"));
        waitForRobot("rx write 2,5 0");
        assertEquals("Obstacle avoidance off", behaviours.getString(MenuSettings.OBSTACLE_AVOID));
        IdroidControlMIDlet.accessHandleBehaviorMenu(midlet, IdroidControlMIDlet.accessBackCommand(midlet));
        waitForCurrent(robotMenu);
    }

    @Test
    public void e_videoOptionsFollowAndTheNewSizeGoesToTheRobot() throws Exception {
        // Items 2 and 4 change their labels as soon as they are selected, with no robot line
        // awaited.
        assertEquals("Video on", robotMenu.getString(2));
        selectRobotMenu(2);
        assertEquals("Video off", robotMenu.getString(2));
        assertFalse(ConfigStore.isFlagSet(ConfigStore.simpleGui));
        selectRobotMenu(2);
        assertEquals("Video on", robotMenu.getString(2));
        assertEquals("Smooth resize on", robotMenu.getString(4));
        selectRobotMenu(4);
        assertEquals("Smooth resize off", robotMenu.getString(4));

        // Old lines are cleared so only the size sent by this change can match.
        clearRobot();
        selectRobotMenu(3);
        List sizes = (List) field(midlet, "videoMenu");
        waitForCurrent(sizes);
        // Five sizes are listed, with 80 x 60 selected as the list opens.
        assertEquals(5, sizes.size());
        assertEquals("80 x 60", sizes.getString(sizes.getSelectedIndex()));
        sizes.setSelectedIndex(3, true);
        // Index 3 is width 120, which the store keeps and which is sent to the robot as 120x90.
        IdroidControlMIDlet.accessHandleVideoMenu(midlet, List.SELECT_COMMAND);
        assertEquals(120, ConfigStore.getVideoWidth());
        waitForRobot("rx video size 120x90");
        waitForCurrent(robotMenu);
    }

    @Test
    public void f_frameGrabberPutsTheChunksTogetherIntoAFrame() throws Exception {
        // A separate Peer lets the frame grabber be driven byte by byte, outside the MIDlet.
        Peer peer = new Peer();
        MainCanvas canvas = new MainCanvas(peer.commands, peer.video);
        final FrameGrabber grabber = new FrameGrabber(peer.video, canvas);
        // open and start block until the peer replies, so they run on their own thread.
        Thread opening = new Thread() {
            public void run() { grabber.open(); grabber.start(); }
        };
        opening.start();
        // Each request is answered by echoing its bytes.
        assertArrayEquals(new int[] {10, 15, 0, 2}, peer.read(4));
        peer.write(new int[] {10, 15, 0, 2});
        assertArrayEquals(new int[] {11, 240, 0}, peer.read(3));
        peer.write(new int[] {11, 240, 0});
        opening.join(5000);
        final DashboardRenderer renderer = (DashboardRenderer) field(canvas, "graphics");
        renderer.layout(canvas);
        // 120 by 90 pixels at two bytes each make 21600 bytes. Each 240-byte chunk is one row of
        // 120 pixels, so 90 messages are sent, each led by 13.
        byte[] frame = new byte[120 * 90 * 2];
        for (int offset = 0; offset < frame.length; offset += 240) {
            // No frame image may appear before the last chunk has been sent.
            assertNull(field(renderer, "frameImage"));
            int[] message = new int[241];
            message[0] = 13;
            for (int i = 0; i < 240; i++) {
                // The cast keeps the low eight bits of (offset + i) * 7, and & 0xFF turns that
                // signed byte back into 0 to 255 for the wire.
                frame[offset + i] = (byte) ((offset + i) * 7);
                message[i + 1] = frame[offset + i] & 0xFF;
            }
            peer.write(message);
        }
        waitFor(new Check() { boolean ok() throws Exception { return field(renderer, "frameImage") != null; } });
        int[] expected = new int[120 * 90];
        // The expected 10800 pixels come from ImageUtils.unpackRgb565 applied to the same bytes.
        ImageUtils.unpackRgb565(frame, expected, 0);
        assertArrayEquals(expected, (int[]) field(grabber, "frameBuffer"));
        peer.close();
    }
}
