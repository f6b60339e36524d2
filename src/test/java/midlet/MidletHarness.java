package midlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless in this JVM, and the robot stand-in beside it. */
public class MidletHarness {
    static final String ROBOT_ADDRESS = "0B1D201D0009";
    /**
     * Passed to both processes so they use the same registry port.
     */
    static final String REGISTRY_PORT = "8095";

    static IdroidControlMIDlet midlet;
    static Process robot;
    /**
     * Shared by the reader thread and the test thread, so every access locks on the list.
     */
    static final List<String> robotLines = new ArrayList<String>();

    static IdroidControlMIDlet startMidlet(String locale) throws Exception {
        // Set before Headless.main so the emulator starts with them; the locale sets the language
        // of every label the tests compare.
        System.setProperty("microedition.platform", "MicroEmulator");
        System.setProperty("microedition.locale", locale);
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", REGISTRY_PORT);
        // The JAD path comes from the suite.jad system property.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                System.getProperty("suite.jad"), "midlet.IdroidControlMIDlet"});
        // The cast only succeeds when the MIDlet class is the one on this JVM's own class path.
        midlet = (IdroidControlMIDlet) MIDletBridge.getCurrentMIDlet();
        // Tests begin only once the main menu is showing.
        waitForCurrent(IdroidControlMIDlet.accessMainMenu(midlet));
        return midlet;
    }

    static void startRobot() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        robot = new ProcessBuilder(java, "-Dbluecove.stack=emulator",
                "-Dbluecove.deviceAddress=" + ROBOT_ADDRESS,
                "-Dbluecove.emu.rmiRegistryPort=" + REGISTRY_PORT,
                "-cp", System.getProperty("java.class.path"), "robot.RobotStandIn")
                .redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(robot.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    String line;
                    // The loop ends when the process exits and its output closes.
                    while ((line = in.readLine()) != null) {
                        synchronized (robotLines) { robotLines.add(line); }
                    }
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        waitForRobot("robot ready");
    }

    /** Types a line on the stand-in's standard input, "TYPE INDEX V [V [V]]". */
    static void tellRobot(String line) throws Exception {
        robot.getOutputStream().write((line + "\n").getBytes());
        robot.getOutputStream().flush();
        waitForRobot("set ");
    }

    static void stopRobot() throws Exception {
        if (robot != null) {
            // destroy does not wait, so waitFor makes sure the process is gone. Nulling the field
            // makes a second call do nothing.
            robot.destroy();
            robot.waitFor();
            robot = null;
        }
    }

    /** Waits for a line of the stand-in that starts with the prefix, and takes it. */
    static String waitForRobot(final String prefix) throws Exception {
        final String[] found = new String[1];
        waitFor(new Check() { boolean ok() {
            synchronized (robotLines) {
                for (int i = 0; i < robotLines.size(); i++) {
                    if (robotLines.get(i).startsWith(prefix)) {
                        // Removing the line lets each line satisfy only one wait, so two waits for
                        // the same prefix need two such lines. Lines that arrived before the wait
                        // began still match.
                        found[0] = robotLines.remove(i);
                        return true;
                    }
                }
                return false;
            }
        } });
        return found[0];
    }

    /**
     * Like waitForRobot, but it neither waits nor removes the line.
     */
    static boolean robotSaid(String prefix) {
        synchronized (robotLines) {
            for (int i = 0; i < robotLines.size(); i++) {
                if (robotLines.get(i).startsWith(prefix)) return true;
            }
            return false;
        }
    }

    static void clearRobot() {
        synchronized (robotLines) { robotLines.clear(); }
    }

    static void selectMain(int index) {
        IdroidControlMIDlet.accessMainMenu(midlet).setSelectedIndex(index, true);
        IdroidControlMIDlet.accessHandleMainMenu(midlet, javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    static void selectRobotMenu(int index) {
        IdroidControlMIDlet.accessRobotMenu(midlet).setSelectedIndex(index, true);
        IdroidControlMIDlet.accessHandleRobotMenu(midlet, javax.microedition.lcdui.List.SELECT_COMMAND);
    }

    /** Main menu -> Connection, then waits until the connecting thread has ended connected. */
    static void connect() throws Exception {
        selectMain(0);
        waitFor(new Check() { boolean ok() throws Exception {
            // The thread ending is not enough: the robot menu must also show the connected ticker,
            // compared by identity.
            return !((Thread) field(midlet, "connectThread")).isAlive()
                && IdroidControlMIDlet.accessRobotMenu(midlet).getTicker()
                    == IdroidControlMIDlet.accessConnectedTicker(midlet);
        } });
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitForCurrent(final Object displayable) throws Exception {
        waitFor(new Check() { boolean ok() { return current() == displayable; } });
    }

    static void waitForAlert(final String text) throws Exception {
        waitFor(new Check() { boolean ok() {
            // Matches only an Alert whose text equals the given string exactly.
            return current() instanceof javax.microedition.lcdui.Alert
                && text.equals(((javax.microedition.lcdui.Alert) current()).getString());
        } });
    }

    abstract static class Check {
        abstract boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // If a Check throws, the wait ends with that exception instead of the timeout.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Command command(String name) throws Exception {
        return (Command) field(midlet, name);
    }
}
