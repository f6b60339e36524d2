/*
 * Keeps a table of on/off menu settings, each indexed by a short from 0 to COUNT-1. isEnabled
 * reads the item's current value through the CommandHandler into a one-element array and tests the
 * item's bit mask. setEnabled reads the same way, sets or clears that bit, and sends the result
 * back. getLabel builds menu text from those checks, so initLabels must run before getLabel.
 */
package midlet;

import communication.handler.internal.CommandHandler;
import midlet.config.Localization;

public final class MenuSettings {
    /**
     * Static initializers run in textual order, so the constants below get 0 through 6 and COUNT
     * ends at 7; this counter must stay declared first.
     */
    private static short nextIndex = 0;
    public static final short SOUND_FOLLOW = nextIndex++;
    public static final short TOUCH_ACTION = nextIndex++;
    public static final short CLAP_WAKEUP = nextIndex++;
    public static final short VOICE_PASSWORD = nextIndex++;
    public static final short VISION_FOLLOW = nextIndex++;
    public static final short OBSTACLE_AVOID = nextIndex++;
    public static final short USER_PROGRAM = nextIndex++;
    public static final short COUNT = nextIndex;
    /**
     * Per item, slot 0 is the default label and slot 1 an optional alternate shown while enabled;
     * the array is null until initLabels runs.
     */
    private static String[][] labels;
    /**
     * Per item, slots 0 and 1 are the first two arguments to requestCommand and sendCommand, slot
     * 2 is the bit mask tested, and slot 3 caches the last value read or written.
     */
    private static int[][] flags;

    static {
        flags = new int[COUNT][4];
        flags[SOUND_FOLLOW][0] = 1;
        flags[SOUND_FOLLOW][1] = 8;
        flags[SOUND_FOLLOW][2] = 128;
        flags[SOUND_FOLLOW][3] = 0;
        flags[TOUCH_ACTION][0] = 1;
        flags[TOUCH_ACTION][1] = 8;
        flags[TOUCH_ACTION][2] = 1;
        flags[TOUCH_ACTION][3] = 1;
        flags[CLAP_WAKEUP][0] = 3;
        flags[CLAP_WAKEUP][1] = 9;
        flags[CLAP_WAKEUP][2] = 128;
        flags[CLAP_WAKEUP][3] = 128;
        flags[VOICE_PASSWORD][0] = 3;
        flags[VOICE_PASSWORD][1] = 9;
        flags[VOICE_PASSWORD][2] = 64;
        flags[VOICE_PASSWORD][3] = 0;
        flags[VISION_FOLLOW][0] = 0;
        flags[VISION_FOLLOW][1] = 1;
        flags[VISION_FOLLOW][2] = 1;
        flags[VISION_FOLLOW][3] = 0;
        flags[OBSTACLE_AVOID][0] = 2;
        flags[OBSTACLE_AVOID][1] = 5;
        flags[OBSTACLE_AVOID][2] = 1;
        flags[OBSTACLE_AVOID][3] = 0;
        flags[USER_PROGRAM][0] = 0;
        flags[USER_PROGRAM][1] = 2;
        flags[USER_PROGRAM][2] = 1;
        flags[USER_PROGRAM][3] = 0;
    }

    private MenuSettings() {
    }

    public static void initLabels() {
        labels = new String[COUNT][2];
        labels[SOUND_FOLLOW][0] = Localization.getMessage("label.soundfollow");
        labels[TOUCH_ACTION][0] = Localization.getMessage("label.touchaction");
        labels[CLAP_WAKEUP][0] = Localization.getMessage("label.clapswakeup");
        labels[CLAP_WAKEUP][1] = Localization.getMessage("label.whistlewakeup");
        labels[VOICE_PASSWORD][0] = Localization.getMessage("label.voicepassword");
        labels[VISION_FOLLOW][0] = Localization.getMessage("label.visionfollow");
        labels[OBSTACLE_AVOID][0] = Localization.getMessage("label.obstacleavoid");
        labels[USER_PROGRAM][0] = Localization.getMessage("label.userprogr");
    }

    /**
     * Items without an alternate label get an on or off suffix; with one, the alternate replaces
     * the text while enabled, as for CLAP_WAKEUP. Each call queries the handler through isEnabled.
     */
    public static String getLabel(int item, CommandHandler handler) {
        if (labels[item][1] == null) {
            return new StringBuffer(String.valueOf(labels[item][0])).append(" ").append(isEnabled(item, handler) ? Localization.getMessage("label.on") : Localization.getMessage("label.off")).toString();
        } else if (isEnabled(item, handler)) {
            return labels[item][1];
        } else {
            return labels[item][0];
        }
    }

    public static boolean isEnabled(int item, CommandHandler handler) {
        int[] temp = new int[1];
        // Seeding with the cached value lets a null handler reuse the last known state.
        temp[0] = flags[item][3];
        try {
            if (handler != null) {
                handler.requestCommand(flags[item][0], flags[item][1], temp);
            }
        } catch (Exception exception) {
        }
        flags[item][3] = temp[0];
        // Example: CLAP_WAKEUP has mask 128, so a read value of 133 gives 133 & 128 = 128 and
        // returns true.
        if ((flags[item][3] & flags[item][2]) != 0) {
            return true;
        }

        return false;
    }

    public static void setEnabled(int item, boolean enabled, CommandHandler handler) {
        int[] temp = new int[1];
        temp[0] = flags[item][3];
        try {
            if (handler != null) {
                handler.requestCommand(flags[item][0], flags[item][1], temp);
            }
        } catch (Exception exception) {
            // A failed read returns before anything is sent, so no stale value is written back.
            return;
        }
        flags[item][3] = temp[0];
        if (enabled) {
            flags[item][3] |= flags[item][2];
        } else {
            // Clearing keeps the other bits: 133 & ~128 leaves 5, which is then sent.
            flags[item][3] &= ~flags[item][2];
        }
        temp[0] = flags[item][3];
        try {

            if (handler != null) {
                handler.sendCommand(flags[item][0], flags[item][1], temp);
            }
        } catch (Exception exception) {
        }
    }
}
