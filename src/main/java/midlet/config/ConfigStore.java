/*
 * Keeps the midlet settings as four in-memory byte buffers (flags, name, locale, video size)
 * mirrored into RMS records 1 to 4 of a record store named Configuration. Static initialisation
 * fills in defaults. loadStore then copies saved records over them, or recreateStore writes the
 * defaults into a fresh store. Each of the four setters changes its buffer, rewrites its record
 * while the store is open, and then notifies registered SettingListeners with the record id and
 * slot. Flag labels come from Localization, so initLabels needs a language to be loaded first.
 */
package midlet.config;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ConfigStore {
  
  /**
   * Post-increment gives consecutive flag slots from 0: deviceCache 0, intSearch 1, bufferSize 2,
   * simpleGui 3, smoothResize 4, flagCount 5. The range markers read without incrementing, so
   * advancedFlagsStart is 0 and the exclusive advancedFlagsEnd is 3. Declaration order fixes every
   * value.
   */
  private static short slotCounter = 0;

  public static final short advancedFlagsStart = slotCounter;  
  public static final short deviceCache = slotCounter++;
  public static final short intSearch = slotCounter++;
  public static final short bufferSize = slotCounter++;
  public static final short advancedFlagsEnd = slotCounter;  
  public static final short simpleGui = slotCounter++;
  public static final short smoothResize = slotCounter++;
  private static final short flagCount = slotCounter;
  
  private static RecordStore store = null;
  /**
   * Pre-increment numbers the records from 1, as RMS does on a fresh store: flagsRecord 1 through
   * sizeRecord 4, and lastRecord 4.
   */
  private static int counter = 0;
  
  public static final int flagsRecord = ++counter;
  public static final int nameRecord = ++counter;
  public static final int localeRecord = ++counter;
  public static final int sizeRecord = ++counter;
  public static final int lastRecord = counter;
  
  /**
   * Each buffer's length is the exact record size that loadStore expects.
   */
  private static byte[] sizeBytes;
  private static byte[] localeBytes; 
  private static byte[] nameBytes;
  private static byte[] flagBytes;
  private static String[][] labels;
  public static String[] modes;
  
  public static boolean isSonyEricsson;  
  public static boolean isNokia6600;

  
  static {
      
    String platform = System.getProperty("microedition.platform");
    isSonyEricsson = (platform.indexOf("SonyEricsson") >= 0);
    isNokia6600 = (platform.indexOf("Nokia") >= 0 &&
       platform.indexOf("6600") >= 0);


    flagBytes = new byte[flagCount];
    labels = new String[flagCount][2];
    
    // Flags are stored as 'Y' or 'N' bytes, and isFlagSet treats any byte other than 'Y' as off.
    flagBytes[deviceCache] = (byte)'N';
    flagBytes[intSearch] = (byte)'Y';
    flagBytes[bufferSize] = (byte)'N';
    flagBytes[simpleGui] = (byte)'Y';
    flagBytes[smoothResize] = (byte)'Y';

    // The all-zero name makes getName return null until setName runs.
    nameBytes = new byte[32];
    localeBytes = Localization.findLanguageCode(System.getProperty("microedition.locale")).getBytes();
    // 'P' is 80, so the default width is 80 and the height 60, matching the "80 x 60" mode.
    sizeBytes = new byte[] { 'P' };
    modes = new String[] { "48 x 36", "64 x 48", "80 x 60", "120 x 90", "160 x 120" };
  }

  /**
   * Maps a record id to its buffer. recreateStore and loadStore walk ids 1 to lastRecord through
   * it.
   */
  private static byte[] getRecordBytes(int record)
  {
      if (record == flagsRecord)
          return flagBytes;
      if (record == nameRecord)
          return nameBytes;
      if (record == localeRecord)
          return localeBytes;
      if (record == sizeRecord)
          return sizeBytes;
      return null;
  }
  
  private ConfigStore() {}

  /**
   * Does nothing if a store is already open. Deleting first leaves the new store empty, so
   * addRecord hands out ids 1 to 4 in loop order. A failed delete, such as when no store exists,
   * is ignored.
   */
  public static void recreateStore() {
    if (store != null) return;
    try { RecordStore.deleteRecordStore("Configuration"); }
    catch (RecordStoreException ex) {}
    
    try {
      store = RecordStore.openRecordStore("Configuration", true);
    }
    catch (RecordStoreException ex0) {
      System.out.println("RS Failure");
      return;
    }
 
    byte[] bytes;
    for (int i = 1; i <= lastRecord; i++ ) 
    {
       bytes = getRecordBytes(i);
       try { store.addRecord (bytes, 0, bytes.length); }
       catch (RecordStoreException ex1) {} 
    }
  }

  /**
   * Returns true at once if a store is open. Opening without create means false when no saved
   * store exists.
   */
  public static boolean loadStore() {
    if (store != null) return true;
    
    try {
      store = RecordStore.openRecordStore("Configuration", false);
    }
    catch (RecordStoreException ex0) {
      return false;
    }

    byte[] bytes;
    for (int i = 1; i <= lastRecord; i++) {
      bytes = getRecordBytes(i);
      try {
        // A size mismatch or a read error closes the store and returns false. Buffers read before
        // that keep their loaded values, since getRecord fills them in place.
        if (store.getRecordSize(i) != bytes.length) {
          closeStore();
          return false;
        }
        store.getRecord(i, bytes, 0);
      }
      catch (RecordStoreException ex1) { closeStore(); return false; }
    }
    return true;
  }
  
  public static void closeStore() {
    if (store == null) return;
    try {
      store.closeRecordStore();
    }
    catch (RecordStoreException ex) {}
    // The store is cleared even when closing fails, so a later load or recreate reopens it.
    store = null;
  }
  
  private static Vector listeners = new Vector();
  
  public static void addListener(SettingListener sl)
  {
      listeners.addElement(sl);
  }
  
  private static void notifyListeners(int slotGroup, int slotIndex)
  {
      // Listeners run synchronously, in registration order, on the caller's thread.
      Enumeration en = listeners.elements();
      while (en.hasMoreElements())
      {
          SettingListener sl = (SettingListener)en.nextElement();
          sl.onSettingChanged(slotGroup, slotIndex);
      }
  }

  public static boolean isFlagSet(int slot)
  {
      // Only slots at or past flagCount raise IllegalArgumentException.
      if (slot >= flagCount) throw new IllegalArgumentException();
      return (flagBytes[slot] == (byte)'Y');
  }
  
  public static void setFlag(int slot, boolean flag)
  {
      if (slot >= flagCount) throw new IllegalArgumentException();
      flagBytes[slot] = flag ? (byte)'Y' : (byte)'N';
      // Memory is updated first, so without an open store the value still holds for this run and
      // listeners are still told. Store write errors are swallowed.
      if (store != null)
      {
        try
        {
            store.setRecord(flagsRecord, flagBytes, 0, flagBytes.length);
        }
        catch (Exception ex) { }
      }
      notifyListeners(flagsRecord, slot);
  }
    
  /**
   * Column 0 holds the base (off) text and column 1 the on text; only intSearch and bufferSize
   * have both. getMessage reads Localization's bundle, so setLanguage must run first.
   */
  public static void initLabels()
  {
      labels[deviceCache][0] = Localization.getMessage("label.devcache");
      labels[intSearch][0] = Localization.getMessage("label.cantintsearch");
      labels[intSearch][1] = Localization.getMessage("label.canintsearch");
      labels[bufferSize][0] = Localization.getMessage("label.manybuffer");
      labels[bufferSize][1] = Localization.getMessage("label.fewbuffer");
      labels[simpleGui][0] = Localization.getMessage("label.simplegui");
      labels[smoothResize][0] = Localization.getMessage("label.smoothresize");
  }
  
  public static String getFlagLabel(int slot)
  {
      // Single-label flags get the on/off word appended, for example label.simplegui text, a
      // space, then label.on text. Two-label flags pick column 1 when set.
      if (labels[slot][1] == null)
        return new StringBuffer(String.valueOf(labels[slot][0])).append(" ")
                                                .append(isFlagSet(slot) ? Localization.getMessage("label.on") : Localization.getMessage("label.off"))
                                                .toString();
      else
          return isFlagSet(slot) ? labels[slot][1] : labels[slot][0];
  }
  
  public static String getName()
  {
      String nick = new String(nameBytes);
      // The first zero byte ends the name. No zero means all 32 bytes are used, and a zero at
      // index 0 returns null.
      int index = nick.indexOf(0);
      if (index < 0)
          return nick;
      if (index > 0)
          return nick.substring(0, index);
      return null;
  }
  
  public static void setName(String name)
  {
      if (name == null) throw new IllegalArgumentException();
      // Pads with NULs to 32 characters and copies exactly 32 bytes, so longer names are cut and
      // an empty name reads back as null.
      StringBuffer sb = new StringBuffer(name);
      while (sb.length() < nameBytes.length) sb.append('\0');
      System.arraycopy(sb.toString().getBytes(), 0, nameBytes, 0, nameBytes.length);
      if (store != null)
      {
        try
        {
            store.setRecord(nameRecord, nameBytes, 0, nameBytes.length);
        }
        catch (Exception ex) { }
      }
      notifyListeners(nameRecord, 0);
  }
  
  public static String getLocale()
  {
      return new String(localeBytes);
  }
  
  public static void setLocale(String locale)
  {
      if (locale == null) throw new IllegalArgumentException();
      // Replaces the buffer, so its length follows the new code.
      localeBytes = locale.getBytes();
      if (store != null)
      {
        try
        {
            store.setRecord(localeRecord, localeBytes, 0, localeBytes.length);
        }
        catch (Exception ex) { }
      }
      notifyListeners(localeRecord, 0);
  }

  public static int getVideoWidth() {
    // Stored as one unsigned byte and rounded down to a multiple of 8. Masking keeps 160, which is
    // a negative byte, as 160. Height is width / 8 * 6, so 120 gives 90.
    return (sizeBytes[0] & 0xFF) / 8 * 8;
  }
  
  public static int getVideoHeight() {
    return (getVideoWidth() / 8) * 6;
  }
  
  public static void setVideoWidth(int width)
  {
      // Only the low 8 bits are kept, so widths above 255 wrap.
      sizeBytes[0] = (byte)width; 
      if (store != null)
      {
        try
        {
            store.setRecord(sizeRecord, sizeBytes, 0, sizeBytes.length);
        }
        catch (Exception ex) { }
      }
      notifyListeners(sizeRecord, 0);
  }

  public static int getModeWidth(int mode)
  {
      // Parses the text before the first space, so "120 x 90" gives 120.
      return Integer.parseInt(modes[mode].substring(0, modes[mode].indexOf(' ')));
  }

  public static int findModeIndex(int width)
  {
      for (int i = 0; i < modes.length; i += 1)
      {
          if (getModeWidth(i) == width) {
              return i;
          }
      }
      // Returns -1 when no mode has that width.
      return -1;
  }

  public static String[] getModes()
  {
      // Returns the shared array, not a copy.
      return modes;
  }
}
