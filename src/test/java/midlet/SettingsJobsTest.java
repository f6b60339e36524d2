package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import midlet.config.ConfigStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2, 3, 5 and 6 through the MIDlet, with the robot stand-in to search for. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsJobsTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        // en-US gives the English labels that tests a to c compare against.
        startMidlet("en-US");
        startRobot();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only the robot is stopped here, because test e has already ended the MIDlet.
        stopRobot();
    }

    static List list(String name) throws Exception {
        // Reads the MIDlet's field of that name through the harness and casts it, so a renamed
        // field fails here at run time.
        return (List) field(midlet, name);
    }

    static void selectSettings(int index) throws Exception {
        // Marks the row selected and then fires SELECT_COMMAND, as a press on that row would.
        list("settingsMenu").setSelectedIndex(index, true);
        IdroidControlMIDlet.accessHandleSettingsMenu(midlet, List.SELECT_COMMAND);
    }

    static boolean offers(Displayable screen, Command command) throws Exception {
        // Reached by reflection with setAccessible; the result is cast to a Vector and searched
        // with contains, so it must hold the very Command instance the MIDlet added.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(screen)).contains(command);
    }

    static void back(Displayable screen) throws Exception {
        // Fires the MIDlet's back command at whatever listener the screen has, so the screen's own
        // back handling runs.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(screen)).commandAction(
                IdroidControlMIDlet.accessBackCommand(midlet), screen);
    }

    /** Starts a device search and returns the list while it is still searching. */
    static List searchDevices() throws Exception {
        final List devices = list("deviceMenu");
        selectSettings(0);
        // A ticker on the device list is taken as the sign that the search is running.
        waitFor(new Check() { boolean ok() { return devices.getTicker() != null; } });
        return devices;
    }

    static void waitForSearchEnd(final List devices) throws Exception {
        // The search counts as ended once the ticker is gone and at least one device is listed.
        waitFor(new Check() { boolean ok() { return devices.getTicker() == null && devices.size() > 0; } });
    }

    @Test
    public void a_advancedOptionsToggleEachFlagAndTheLabelFollows() throws Exception {
        // Row 1 of the settings menu opens the advanced options: three flags whose labels show
        // their current state.
        selectSettings(1);
        List options = list("advOptionsMenu");
        waitForCurrent(options);
        assertEquals(3, options.size());
        assertEquals("Device cache off", options.getString(0));
        options.setSelectedIndex(0, true);
        // SELECT on row 0 flips the cache flag from off to on, and both the label and ConfigStore
        // change.
        IdroidControlMIDlet.accessHandleOptionCommand(midlet, List.SELECT_COMMAND, ConfigStore.advancedFlagsStart);
        assertEquals("Device cache on", options.getString(0));
        assertTrue(ConfigStore.isFlagSet(ConfigStore.deviceCache));
        options.setSelectedIndex(1, true);
        // Row 1 goes to not interruptible and then back to interruptible, which leaves it on for
        // test b.
        IdroidControlMIDlet.accessHandleOptionCommand(midlet, command("disableCommand"), ConfigStore.advancedFlagsStart);
        assertEquals("Search not interruptible", options.getString(1));
        IdroidControlMIDlet.accessHandleOptionCommand(midlet, command("enableCommand"), ConfigStore.advancedFlagsStart);
        assertEquals("Search interruptible", options.getString(1));
        options.setSelectedIndex(2, true);
        IdroidControlMIDlet.accessHandleOptionCommand(midlet, command("enableCommand"), ConfigStore.advancedFlagsStart);
        assertEquals("Video buffer: large", options.getString(2));
        // Back, given with offset 0, returns to the settings menu.
        IdroidControlMIDlet.accessHandleOptionCommand(midlet, IdroidControlMIDlet.accessBackCommand(midlet), 0);
        waitForCurrent(list("settingsMenu"));
    }

    @Test
    public void b_eachAdvancedOptionDoesWhatItNames() throws Exception {
        // interruptible search offers Stop search, and the cache lists the known robot first
        List devices = searchDevices();
        assertTrue(offers(devices, command("stopSearchCommand")));
        waitForSearchEnd(devices);
        // Interruptible search is turned off before the next search, so that search must not offer
        // Stop search.
        ConfigStore.setFlag(ConfigStore.intSearch, false);
        IdroidControlMIDlet.accessHandleDeviceMenu(midlet, command("newSearchCommand"));
        final List searching = devices;
        // Waits only for the first entry, so the ticker is still up and the list is checked
        // mid-search.
        waitFor(new Check() { boolean ok() { return searching.size() > 0; } });
        assertNotNull(devices.getTicker());
        assertFalse(offers(devices, command("stopSearchCommand")));
        // With the cache on from test a, the known robot is listed before the search finishes,
        // with its address in parentheses at the end of the label.
        assertTrue(devices.getString(0).endsWith("(" + ROBOT_ADDRESS + ")"));
        waitForSearchEnd(devices);
        // Restores the flag for the tests that follow.
        ConfigStore.setFlag(ConfigStore.intSearch, true);

        // a large buffer asks the robot for six lines of video at a time
        ConfigStore.setName(ROBOT_ADDRESS + ":1");
        connect();
        selectRobotMenu(0);
        // 960 is the chunk size the MIDlet requests with the large buffer set in test a, as the
        // robot logs it on receipt.
        waitForRobot("rx video start chunk 960");
        // Back from the control screen must make the MIDlet stop the video.
        IdroidControlMIDlet.accessHandleControlScreen(midlet, IdroidControlMIDlet.accessBackCommand(midlet));
        waitForRobot("rx video stop");
        // Row 6 of the robot menu leads back to the main menu.
        selectRobotMenu(6);
        waitForCurrent(IdroidControlMIDlet.accessMainMenu(midlet));
    }

    @Test
    public void c_helpListsTheKeysAndBackReturnsWhereItCameFrom() throws Exception {
        List main = IdroidControlMIDlet.accessMainMenu(midlet);
        selectMain(2);
        HelpScreen help = (HelpScreen) field(midlet, "helpScreen");
        waitForCurrent(help);
        // Row 0 is a text heading with no image, and row 1 is a key row with an image.
        assertEquals(78, help.size());
        assertEquals("LEGEND", help.getString(0));
        assertNull(help.getImage(0));
        assertNotNull(help.getImage(1));
        assertEquals("Full screen on/off", help.getString(5));
        back(help);
        waitForCurrent(main);

        List robotMenu = IdroidControlMIDlet.accessRobotMenu(midlet);
        // The same help screen, opened from row 5 of the robot menu; back now returns to the robot
        // menu, so help goes back to wherever it was opened from.
        selectRobotMenu(5);
        waitForCurrent(help);
        back(help);
        waitForCurrent(robotMenu);
    }

    @Test
    public void d_languageRebuildsEveryScreenInItAndTheSearchFillsTheShownList() throws Exception {
        selectSettings(2);
        List languages = list("languageMenu");
        waitForCurrent(languages);
        assertEquals(2, languages.size());
        // The order of the two languages is not assumed: English is whichever row Italian is not,
        // and it starts selected because the MIDlet began in en-US.
        int italian = languages.getString(0).equals("Italiano") ? 0 : 1;
        assertEquals("English", languages.getString(1 - italian));
        assertEquals(1 - italian, languages.getSelectedIndex());
        languages.setSelectedIndex(italian, true);
        IdroidControlMIDlet.accessHandleLanguageMenu(midlet, List.SELECT_COMMAND);

        // Choosing Italian stores the locale and rebuilds the screens, so labels from the robot
        // menu, MenuSettings and ConfigStore all come back in Italian.
        assertEquals("it", ConfigStore.getLocale());
        List main = IdroidControlMIDlet.accessMainMenu(midlet);
        waitForCurrent(main);
        assertEquals("Connessione", main.getString(0));
        assertEquals("Dimensione video", IdroidControlMIDlet.accessRobotMenu(midlet).getString(3));
        assertEquals("Segui i suoni no", MenuSettings.getLabel(MenuSettings.SOUND_FOLLOW, null));
        assertEquals("Cache periferiche s\u00ec", ConfigStore.getFlagLabel(ConfigStore.deviceCache));

        List devices = searchDevices();
        // A search after the switch uses the rebuilt device list and shows its Italian ticker
        // text.
        assertEquals("Ricerca periferiche in corso...", devices.getTicker().getString());
        waitForSearchEnd(devices);

        selectSettings(2);
        languages = list("languageMenu");
        waitForCurrent(languages);
        // Reopening the language menu marks Italian, the stored choice.
        assertEquals(italian, languages.getSelectedIndex());
    }

    @Test
    public void e_exitClosesTheStoreAndEndsTheMidlet() throws Exception {
        // Row 3 of the main menu is exit; the test waits until the bridge no longer reports this
        // MIDlet as current.
        selectMain(3);
        waitFor(new Check() { boolean ok() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
        // ConfigStore's private static store field must be null once the MIDlet has ended.
        java.lang.reflect.Field store = ConfigStore.class.getDeclaredField("store");
        store.setAccessible(true);
        assertNull(store.get(null));
    }
}
