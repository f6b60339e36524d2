/*
 * Starts the MIDlet once in it-IT and checks that, after the splash, the main menu is current with
 * four Italian entries, and that the splash screen's private fields hold the version text and the
 * language code it.
 */
package midlet;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends MidletHarness {

    @BeforeClass
    public static void start() throws Exception {
        startMidlet("it-IT");
    }

    @Test
    public void showsTheMainMenuInThePhonesLanguageAfterTheSplash() throws Exception {
        List menu = IdroidControlMIDlet.accessMainMenu(midlet);
        assertEquals(menu, current());
        assertEquals(4, menu.size());
        assertEquals("Connessione", menu.getString(0));
        assertEquals("Impostazioni", menu.getString(1));
        assertEquals("Aiuto", menu.getString(2));
        assertEquals("Esci", menu.getString(3));
        Object splash = field(midlet, "splashScreen");
        assertEquals("Ver1.0.0", field(splash, "versionText"));
        assertEquals("it", field(splash, "caption"));
    }
}
