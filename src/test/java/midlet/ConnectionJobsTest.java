package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

import midlet.config.ConfigStore;
import midlet.connection.BluetoothScanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 7, 8 and 12 through the MIDlet, with the robot stand-in as the peer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionJobsTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet("en-US");
        startRobot();
    }

    @AfterClass
    public static void stop() throws Exception {
        stopRobot();
    }

    @Test
    public void a_connectionWithNoRobotChosenAsksToSearch() throws Exception {
        // Holds only because this test runs first, before any robot has been stored.
        assertNull(ConfigStore.getName());
        selectMain(0);
        waitForAlert("No robot chosen: please search for it");
    }

    @Test
    public void b_chooseTheRobotFromTheDeviceAndServiceLists() throws Exception {
        final List devices = (List) field(midlet, "deviceMenu");
        final List services = (List) field(midlet, "serverMenu");
        // a stopped search leaves the next one free to find the robot
        final BluetoothScanner scanner = (BluetoothScanner) field(midlet, "deviceSearcher");
        IdroidControlMIDlet.accessHandleDeviceMenu(midlet, command("stopSearchCommand"));
        // Waits for the stopped search to end before starting a new one.
        waitFor(new Check() { boolean ok() { return !scanner.isDiscovering(); } });
        IdroidControlMIDlet.accessHandleDeviceMenu(midlet, command("newSearchCommand"));
        waitFor(new Check() { boolean ok() {
            // Waits until the device list has entries and no ticker.
            return devices.getTicker() == null && devices.size() > 0;
        } });
        assertTrue(devices.getString(0).endsWith("(" + ROBOT_ADDRESS + ")"));
        devices.setSelectedIndex(0, true);
        IdroidControlMIDlet.accessHandleDeviceMenu(midlet, List.SELECT_COMMAND);
        waitFor(new Check() { boolean ok() {
            return services.getTicker() == null && services.size() > 0;
        } });
        assertEquals("iDroid robot", services.getString(0));
        services.setSelectedIndex(0, true);
        IdroidControlMIDlet.accessHandleServerMenu(midlet, List.SELECT_COMMAND);
        waitForAlert("Robot configured");
        // The stored name is the robot address, a ":" and a further part.
        assertTrue(ConfigStore.getName().startsWith(ROBOT_ADDRESS + ":"));
    }

    @Test
    public void c_connectReadsTheFirstValuesThenStartsTheTimers() throws Exception {
        connect();
        // Each waitForRobot removes the line it matches, so every message of the connect sequence
        // must be seen once.
        waitForRobot("rx setup mask 9 rate 230400");
        waitForRobot("rx write 5,4 0");
        waitForRobot("rx read 3,2");
        waitForRobot("rx read 4,3");
        waitForRobot("rx read 4,4");
        waitForRobot("rx read 3,7");
        MainCanvas screen = IdroidControlMIDlet.accessControlScreen(midlet);
        Object dashboard = field(screen, "graphics");
        // The values the robot answered during connect are now held in the dashboard's fields.
        assertEquals(Integer.valueOf(25), field(dashboard, "temperature"));
        assertEquals(Integer.valueOf(160), field(dashboard, "logicLevel"));
        assertEquals(Integer.valueOf(150), field(dashboard, "motorLevel"));
        // These second reads of 4,4 and 3,7 can only match new lines, because the first ones were
        // removed. They show the timers repeating the reads.
        waitForRobot("rx read 4,4");
        waitForRobot("rx read 3,7");
        waitForRobot("rx ping");
    }

    @Test
    public void d_pauseSendsThePauseCommandAndStopsTheTimersResumeRestartsThem() throws Exception {
        midlet.pauseApp();
        waitForRobot("rx write 2,1 0");
        try {
            ((Timer) field(midlet, "timer")).schedule(new TimerTask() { public void run() {} }, 1);
            fail("timers still running");
        } catch (IllegalStateException expected) {
        }
        // Old lines are cleared so the wait after resume matches only a read sent after startApp.
        clearRobot();
        midlet.startApp();
        waitForRobot("rx read 4,4");
    }

    @Test
    public void e_disconnectSendsTheMessageAndReturnsToTheMainMenu() throws Exception {
        List robotMenu = IdroidControlMIDlet.accessRobotMenu(midlet);
        selectRobotMenu(6);
        // The disconnecting ticker is already showing when the selection handler returns.
        assertEquals(field(midlet, "disconnectingTicker"), robotMenu.getTicker());
        waitForRobot("rx disconnect");
        waitForCurrent(IdroidControlMIDlet.accessMainMenu(midlet));
        assertNull(robotMenu.getTicker());
    }

    @Test
    public void f_aLinkDroppedByTheRobotBringsTheDroppedAlert() throws Exception {
        connect();
        // Killing the process drops the link from the robot's side.
        stopRobot();
        waitForAlert("The connection to the robot was lost");
    }

    @Test
    public void g_aStoredRobotThatIsNotThereBringsTheConnectionError() throws Exception {
        selectMain(0);
        waitForAlert("Cannot connect to the robot");
        Ticker ticker = IdroidControlMIDlet.accessRobotMenu(midlet).getTicker();
        // The failed attempt leaves no ticker on the robot menu.
        assertNull(ticker);
    }
}
