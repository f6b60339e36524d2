/*
 * Checks the configuration store's flags, robot name, video width and persistence on the record
 * store of a MIDlet started headless in British English. That locale gives the English labels
 * asserted here. Every test shares the one static ConfigStore, so the persistence test clears
 * bufferSize again before it ends.
 */
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import midlet.config.ConfigStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** ConfigStore's rules, on the MIDlet's own record store. */
public class ConfigStoreTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet("en-GB");
    }

    @Test
    public void flagsAndTheirLabels() {
        ConfigStore.setFlag(ConfigStore.deviceCache, true);
        assertEquals("Device cache on", ConfigStore.getFlagLabel(ConfigStore.deviceCache));
        ConfigStore.setFlag(ConfigStore.deviceCache, false);
        assertEquals("Device cache off", ConfigStore.getFlagLabel(ConfigStore.deviceCache));
        ConfigStore.setFlag(ConfigStore.intSearch, false);
        assertEquals("Search not interruptible", ConfigStore.getFlagLabel(ConfigStore.intSearch));
        ConfigStore.setFlag(ConfigStore.intSearch, true);
        assertEquals("Search interruptible", ConfigStore.getFlagLabel(ConfigStore.intSearch));
        try {
            // A flag index of 5 is rejected with IllegalArgumentException.
            ConfigStore.setFlag(5, true);
            fail("flag 5 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void nameRecordRoundTrip() {
        ConfigStore.setName("0B1D201D0009:12");
        assertEquals("0B1D201D0009:12", ConfigStore.getName());
        // A shorter name stored after a longer one must come back whole, with nothing left over
        // from ":12".
        ConfigStore.setName("0B1D201D0009:3");
        assertEquals("0B1D201D0009:3", ConfigStore.getName());
    }

    @Test
    public void videoWidthHeightAndModes() {
        ConfigStore.setVideoWidth(160);
        assertEquals(160, ConfigStore.getVideoWidth());
        assertEquals(120, ConfigStore.getVideoHeight());
        // 85 is not a listed width and comes back as 80. In both cases the height is three
        // quarters of the width: 160 gives 120 and 80 gives 60.
        ConfigStore.setVideoWidth(85);
        assertEquals(80, ConfigStore.getVideoWidth());
        assertEquals(60, ConfigStore.getVideoHeight());
        // A width maps to its position in the mode list, with 48 first and 160 fifth; a width not
        // in the list gives -1.
        assertEquals(4, ConfigStore.findModeIndex(160));
        assertEquals(0, ConfigStore.findModeIndex(48));
        assertEquals(-1, ConfigStore.findModeIndex(100));
    }

    @Test
    public void valuesSurviveClosingAndLoadingTheStore() {
        ConfigStore.setFlag(ConfigStore.bufferSize, true);
        ConfigStore.setName("0B1D201D0009:7");
        ConfigStore.setVideoWidth(120);
        ConfigStore.setLocale("it");
        ConfigStore.closeStore();
        // These changes are made after the store was closed, and loadStore replaces all four of
        // them with the values saved at closing.
        ConfigStore.setFlag(ConfigStore.bufferSize, false);
        ConfigStore.setName("0B1D201D0001:1");
        ConfigStore.setVideoWidth(48);
        ConfigStore.setLocale("en");
        assertTrue(ConfigStore.loadStore());
        assertTrue(ConfigStore.isFlagSet(ConfigStore.bufferSize));
        assertEquals("0B1D201D0009:7", ConfigStore.getName());
        assertEquals(120, ConfigStore.getVideoWidth());
        assertEquals("it", ConfigStore.getLocale());
        // Cleared again so no later test starts with bufferSize set.
        ConfigStore.setFlag(ConfigStore.bufferSize, false);
        assertFalse(ConfigStore.isFlagSet(ConfigStore.bufferSize));
    }

    @Test
    public void aLongNameKeepsItsRecordSizeAndAStoreOfAnotherSizeIsMadeAnew() throws Exception {
        ConfigStore.setName(ROBOT_ADDRESS + ":1 and more than thirty-two bytes");
        ConfigStore.closeStore();
        RecordStore store = RecordStore.openRecordStore("Configuration", false);
        // Even a name longer than 32 bytes leaves its record at exactly 32 bytes.
        assertEquals(32, store.getRecordSize(ConfigStore.nameRecord));
        // Once this record is resized to 40 bytes, loadStore returns false. recreateStore then
        // builds a store that loads again.
        store.setRecord(ConfigStore.nameRecord, new byte[40], 0, 40);
        store.closeRecordStore();
        assertFalse(ConfigStore.loadStore());
        ConfigStore.recreateStore();
        ConfigStore.closeStore();
        assertTrue(ConfigStore.loadStore());
    }
}
