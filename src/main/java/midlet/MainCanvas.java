/*
 * Turns keypad input into commands sent through a HandlerWrapper, and shows the returned state and
 * video frames through a DashboardRenderer. keyPressed records when a press starts. keyReleased
 * then decides whether the press was held and calls handleKey. handleKey deals with key 0 itself
 * and passes every other key to one of three handlers, chosen by the renderer's current mode
 * index. Values read back with receive land in single-slot int arrays and are then pushed into the
 * renderer. When the simpleGui flag is set, the FrameGrabber follows the canvas: it starts on show
 * and stops on hide.
 */
package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import communication.handler.internal.CommandHandler;
import communication.handler.video.VideoHandler;
import midlet.config.ConfigStore;
import midlet.config.Localization;
import midlet.config.SettingListener;
import midlet.graphics.DashboardRenderer;
import midlet.wrappers.FrameGrabber;
import midlet.wrappers.HandlerWrapper;

public final class MainCanvas extends Canvas {
   private DashboardRenderer graphics;
   private HandlerWrapper protocol;
   private FrameGrabber frameGrabber;

   /**
    * Set to 0 by FIRE, 3 by UP and 4 by DOWN; the RIGHT and LEFT handling in handleBaseKey uses it
    * to choose the channel and values they send.
    */
   private int driveDirection = 0;
   /**
    * Filled by receive(3, 7): slot 0 goes to the renderer's logic level and slot 1 to its motor
    * level.
    */
   private int[] batteryLevels = new int[2];
   /**
    * The one-element arrays serve as mutable buffers that receive fills and transmit sends as a
    * whole.
    */
   private int[] temperature = new int[1];
   private int[] maxSpeed = new int[1];

   /**
    * Zero means no press is in progress; keyReleased resets it to zero after each release.
    */
   private long lastPressTime;
   private boolean fullScreen;
   /**
    * Starts true, so the first paint on Sony Ericsson devices applies full-screen mode and layout,
    * since the constructor skips that call on those devices.
    */
   private boolean needsRepaint = true;

   /**
    * Each lock toggles between 0 and 0xff through XOR, and the whole value is transmitted.
    */
   private int[] leftLock = new int[1];
   private int[] rightLock = new int[1];
   private int[] lightState = new int[1];
   /**
    * Local record of which head toggle bits were last set; handleHeadKey uses it to choose between
    * the set and clear commands.
    */
   private int[] flagBits = new int[1];

   /**
    * Page for send mode, kept within 0..24; handleSendKey sends the page times ten plus the key's
    * digit.
    */
   int currentPage = 0;

   public MainCanvas(CommandHandler h, VideoHandler v) {
      if (!ConfigStore.isSonyEricsson)
         setFullScreenMode(fullScreen);
      flagBits[0] = 0; leftLock[0] = 0; rightLock[0] = 0;
      // Upper bound used when cycling the speed level in handleHeadKey; refreshAll replaces it
      // with the value read by receive(3, 2).
      maxSpeed[0] = 10;
      protocol = new HandlerWrapper(h);
      frameGrabber = new FrameGrabber(v, this);
      graphics = new DashboardRenderer(v);
      graphics.setScaled(ConfigStore.isFlagSet(ConfigStore.simpleGui));
      // Reacts to any change in the size record, or to the simpleGui or smoothResize flags. It
      // reapplies scaling, opens the grabber when scaled, and lays out again only while the canvas
      // is visible.
      ConfigStore.addListener(new SettingListener() {
         public final void onSettingChanged(int slotGroup, int slotIndex) {
            if (slotGroup == ConfigStore.sizeRecord || (slotGroup == ConfigStore.flagsRecord && (slotIndex == ConfigStore.simpleGui || slotIndex == ConfigStore.smoothResize))) {
               boolean scaledGui = ConfigStore.isFlagSet(ConfigStore.simpleGui);
               graphics.setScaled(scaledGui);
               if (scaledGui) {
                  frameGrabber.open();
               }
               if (isShown()) {
                  graphics.layout(MainCanvas.this);
               }
            }
         }
      });
   }

   /**
    * Sends (5, 4) with a zero argument, then reads max speed and light state, then refreshes
    * temperature and batteries. It opens the grabber when simpleGui is set. The boolean results of
    * these receive calls are not checked.
    */
   public final void refreshAll() {
      int[] arg = new int[1];
      arg[0] = 0;
      protocol.transmit(5, 4, arg);
      protocol.receive(3, 2, maxSpeed);
      protocol.receive(4, 3, lightState);
      updateTemperature(); updateBatteries();
      if (ConfigStore.isFlagSet(ConfigStore.simpleGui)) {
         frameGrabber.open();
      }
   }

   public final void updateTemperature() {
      // When the read reports failure, -1 is shown instead of whatever the buffer held.
      if (!protocol.receive(4, 4, temperature)) {
         temperature[0] = -1;
      }
      graphics.setTemperature(temperature[0]);
      repaint();
   }

   public final void updateBatteries() {
      protocol.receive(3, 7, batteryLevels);
      graphics.setLogicLevel(batteryLevels[0]);
      graphics.setMotorLevel(batteryLevels[1]);
      repaint();
   }

   public final void updateFrame(int[] frame, long time) {
      graphics.setFrame(frame);
      repaint();
   }

   /**
    * The parameter shadows the renderer field, so the renderer is reached through this.graphics.
    */
   public final void paint(Graphics graphics) {
      if (ConfigStore.isSonyEricsson && needsRepaint) {
         needsRepaint = false;
         setFullScreenMode(fullScreen);
         this.graphics.layout(this);
      }
      this.graphics.paint(graphics);
   }

   protected final void keyPressed(int code) {
      // Only a press that starts from the idle state stamps the time, so another keyPressed before
      // the release does not move the start.
      if (lastPressTime == 0) lastPressTime = System.currentTimeMillis();
   }

   protected final void keyReleased(int code) {
      // A press longer than 500 ms counts as held
      handleKey(code, System.currentTimeMillis() > (lastPressTime + 500));
      lastPressTime = 0;
   }

   private void handleKey(int code, boolean held) {
      switch (code) {
         // Key 0 is handled the same way in every mode. Held, it flips full screen, and on Sony
         // Ericsson the change waits for the next paint. A short press advances the renderer mode
         // and shows the page prompt on entering mode 2.
         case KEY_NUM0: // Switch presentation mode
            if (held) { // Switch fullscreen mode
               fullScreen = !fullScreen; needsRepaint = true;
               if (!ConfigStore.isSonyEricsson)
                  setFullScreenMode(fullScreen);
            } else if (graphics.nextMode() == 2)
               graphics.setMessage("> " + currentPage + "-");
            else
               graphics.setMessage("");
            repaint();
            return;
      }
      // A mode index other than 0, 1 or 2 just repaints.
      int mode = graphics.getModeIndex();
      if (mode == 0) {
         handleBaseKey(code, held);
      } else if (mode == 1) {
         handleHeadKey(code, held);
      } else if (mode == 2) {
         handleSendKey(code, held);
      }
      repaint();
   }

   /**
    * Digit, star and pound keys are matched first by key code, and each case returns. Only keys
    * not matched there fall through to the game-action switch.
    */
   private void handleBaseKey(int code, boolean held) {
      int[] a = new int[1];
      switch (code) {
         case KEY_NUM4:
            a[0] = 0;
            protocol.transmit(4, 1, a);
            graphics.setMessage(Localization.getMessage("flag.left"));
            graphics.setHighlight(0);
            return;
         case KEY_STAR:
            leftLock[0] ^= 0xff;
            protocol.transmit(4, 11, leftLock);
            return;
         case KEY_NUM7:
            a[0] = 4;
            protocol.transmit(4, 1, a);
            graphics.setMessage(Localization.getMessage("flag.left"));
            graphics.setHighlight(4);
            return;
         case KEY_NUM3:
            // Keys 3, 9 and 6 send (5, 1) with 1, 2 or 0 when held, and (4, 2) when pressed
            // briefly.
            if (held) {
               a[0] = 1;
               protocol.transmit(5, 1, a);
               return;
            }
            a[0] = 2;
            protocol.transmit(4, 2, a);
            graphics.setMessage(Localization.getMessage("flag.right"));
            graphics.setHighlight(3);
            return;
         case KEY_POUND:
            rightLock[0] ^= 0xff;
            protocol.transmit(4, 12, rightLock);
            return;
         case KEY_NUM9:
            if (held) {
               a[0] = 2;
               protocol.transmit(5, 1, a);
               return;
            }
            a[0] = 4;
            protocol.transmit(4, 2, a);
            graphics.setMessage(Localization.getMessage("flag.right"));
            graphics.setHighlight(4);
            return;
         case KEY_NUM5:
            // Flips only the low bit; the renderer shows the light as on for any nonzero value.
            lightState[0] ^= 1;
            protocol.transmit(4, 3, lightState);
            graphics.setLightOn(lightState[0] != 0);
            return;
         case KEY_NUM1:
            a[0] = 2;
            protocol.transmit(4, 1, a);
            graphics.setMessage(Localization.getMessage("flag.left"));
            graphics.setHighlight(3);
            return;
         case KEY_NUM6:
            if (held) {
               a[0] = 0;
               protocol.transmit(5, 1, a);
               return;
            }
            a[0] = 0;
            protocol.transmit(4, 2, a);
            graphics.setMessage(Localization.getMessage("flag.right"));
            graphics.setHighlight(0);
            return;
         case KEY_NUM8:
            a[0] = 8;
            protocol.transmit(2, 9, a);
            graphics.setMessage(Localization.getMessage("flag.base"));
            graphics.setHighlight(4);
            return;
         case KEY_NUM2:
            a[0] = 4;
            protocol.transmit(2, 9, a);
            graphics.setMessage(Localization.getMessage("flag.base"));
            graphics.setHighlight(3);
            return;
      }
      switch (getGameAction(code)) {
         case RIGHT:
            graphics.setMessage("");
            graphics.setHighlight(1);
            // When stopped, RIGHT sends on channel 3 with 0x10 if held or 0x12 if not. While
            // moving, it sends on channel 3 after UP and 4 after DOWN. Example: after UP, a short
            // RIGHT sends (2, 3, 0x21).
            if (driveDirection == 0) {
               a[0] = held ? 0x10 : 0x12;
               protocol.transmit(2, 3, a);
            } else {
               a[0] = held ? 0x41 : 0x21;
               protocol.transmit(2, (driveDirection == 3) ? 3 : 4, a);
            }
            return;
         case LEFT:
            graphics.setMessage("");
            graphics.setHighlight(2);
            if (driveDirection == 0) {
               a[0] = held ? 0x10 : 0x12;
               protocol.transmit(2, 4, a);
            } else {
               a[0] = held ? 0x40 : 0x20;
               protocol.transmit(2, (driveDirection == 3) ? 3 : 4, a);
            }
            return;
         case DOWN:
            graphics.setMessage("");
            graphics.setHighlight(4);
            // A held press sends 0x02 and a short press 0x01.
            a[0] = held ? 0x02 : 0x01;
            protocol.transmit(2, 2, a);
            driveDirection = 4;
            return;
         case UP:
            graphics.setMessage("");
            graphics.setHighlight(3);
            a[0] = held ? 0x02 : 0x01;
            protocol.transmit(2, 1, a);
            driveDirection = 3;
            return;
         case FIRE:
            // Sends zero on the UP channel and resets driveDirection, so the next turn uses the
            // stationary values.
            a[0] = 0;
            protocol.transmit(2, 1, a);
            graphics.setMessage("");
            graphics.setHighlight(0);
            driveDirection = 0;
            return;
      }
   }

   /**
    * Toggle keys only set m and k, then break out to the shared toggle block at the end. Speed,
    * stop and arrow keys leave m at 0 and act directly.
    */
   private void handleHeadKey(int code, boolean held) {
      int k = 0, m = 0;
      int[] a = new int[1];
      switch (code) {
         case KEY_NUM4:
            m = 1; k = 0x02;
            break;
         case KEY_NUM7:
            m = 1; k = 0x04;
            break;
         case KEY_NUM2:
            // level is declared here and, sharing the switch's scope, reused in the key 8 case. A
            // held press sends 0x40 OR the low five bits, e.g. level 7 gives 0x47. A short press
            // steps up and wraps: with maxSpeed 10, level 10 becomes 11 and then 1.
            int level = graphics.getSpeed();
            if (held) {
               a[0] = 0x40 | (level & 0x1f);
               protocol.transmit(3, 3, a);
               graphics.setIndicator(1);
            } else {
               if (++level > maxSpeed[0]) level = 1;
               graphics.setSpeed(level);
            }
            break;
         case KEY_NUM8:
            level = graphics.getSpeed();
            if (held) {
               a[0] = 0x80 | (level & 0x1f);
               protocol.transmit(3, 3, a);
               graphics.setIndicator(3);
            } else {
               // Stepping down from 1 wraps to maxSpeed[0].
               if (--level < 1) level = maxSpeed[0];
               graphics.setSpeed(level);
            }
            break;
         case KEY_NUM5:
            if (held) {
               // A held press sends 0x20 with the current speed, and a short press sends 0x00;
               // each sets its own indicator.
               a[0] = 0x20 | (graphics.getSpeed() & 0x1f);
               protocol.transmit(3, 3, a);
               graphics.setIndicator(2);
            } else {
               a[0] = 0x00;
               protocol.transmit(3, 3, a);
               graphics.setIndicator(0);
            }
            break;
         case KEY_NUM1:
            m = 1; k = 0x08;
            break;
         case KEY_NUM6:
            m = 1; k = 0x20;
            break;
         case KEY_STAR:
            m = 1; k = 0x01;
            break;
         case KEY_NUM9:
            m = 1; k = 0x40;
            break;
         case KEY_NUM3:
            m = 1; k = 0x80;
            break;
         case KEY_POUND:
            m = 1; k = 0x10;
            break;
         default:
            switch (getGameAction(code)) {
               case RIGHT:
                  graphics.setMessage("");
                  graphics.setHighlight(1);
                  a[0] = held ? 0x06 : 0x03;
                  protocol.transmit(1, 3, a);
                  break;
               case LEFT:
                  graphics.setMessage("");
                  graphics.setHighlight(2);
                  a[0] = held ? 0x06 : 0x03;
                  protocol.transmit(1, 4, a);
                  break;
               case DOWN:
                  graphics.setMessage("");
                  graphics.setHighlight(4);
                  a[0] = held ? 0x04 : 0x02;
                  protocol.transmit(1, 2, a);
                  break;
               case UP:
                  graphics.setMessage("");
                  graphics.setHighlight(3);
                  a[0] = held ? 0x04 : 0x02;
                  protocol.transmit(1, 1, a);
                  break;
               case FIRE:
                  if (held) {
                     a[0] = 1;
                     protocol.transmit(0, 3, a);
                  } else {
                     // a[0] starts at -1, and whatever receive(4, 4) leaves in it is forwarded on
                     // (3, 2).
                     a[0] = -1;
                     protocol.receive(4, 4, a);
                     protocol.transmit(3, 2, a);
                  }
                  break;
            }
            break;
      }
      // Example: k = 0x02 with flagBits 0 sends (1, 5, {2}) and sets the bit, so the next press
      // sends (1, 6, {2}) and clears it.
      if (m != 0) {
         // Toggle the selected bit: send 5 to set it, 6 to clear it
         if ((flagBits[0] & k) == 0) {
            protocol.transmit(1, 5, new int[] {k});
            flagBits[0] |= k;
         } else {
            protocol.transmit(1, 6, new int[] {k});
            flagBits[0] &= ~k;
         }
      }
   }

   /**
    * a[0] is 0x20 in learning mode, otherwise 0x63 when held and 0x60 when not. a[1] is
    * currentPage * 10 plus the digit, e.g. page 3 and key 7 give 37, while pound gives 40. FIRE
    * sends a[1] = 0.
    */
   private void handleSendKey(int code, boolean held) {
      int[] a = new int[2];
      a[0] = graphics.isLearning() ? 0x20 : (held ? 0x63 : 0x60);
      a[1] = currentPage * 10;
      switch (code) {
         case KEY_POUND: a[1] += 10; break;
         case KEY_NUM1: a[1] += 1; break;
         case KEY_NUM2: a[1] += 2; break;
         case KEY_NUM3: a[1] += 3; break;
         case KEY_NUM4: a[1] += 4; break;
         case KEY_NUM5: a[1] += 5; break;
         case KEY_NUM6: a[1] += 6; break;
         case KEY_NUM7: a[1] += 7; break;
         case KEY_NUM8: a[1] += 8; break;
         case KEY_NUM9: a[1] += 9; break;
         default:
            if (getGameAction(code) == FIRE) {
               a[1] = 0;
               break;
            }
            // Arrow keys and star only change local state and show the prompt; they return before
            // transmit. Any other key returns with no effect.
            switch (getGameAction(code)) {
               case RIGHT:
                  // Right and left move five pages and wrap: 20 goes to 25 and then 0, while 2
                  // goes to -3 and then 24.
                  currentPage += 5;
                  if (currentPage > 24) currentPage = 0;
                  break;
               case LEFT:
                  currentPage -= 5;
                  if (currentPage < 0) currentPage = 24;
                  break;
               case DOWN:
                  if (--currentPage < 0) currentPage = 24;
                  break;
               case UP:
                  if (++currentPage > 24) currentPage = 0;
                  break;
               default:
                  if (code == KEY_STAR) {
                     graphics.toggleLearning();
                     break;
                  }
                  return;
            }
            graphics.setMessage("> " + currentPage + "-");
            return;
      }
      protocol.transmit(0, 7, a);
   }

   /**
    * Lays out first so the repaint uses the current size.
    */
   protected final void showNotify() {
      graphics.layout(this);
      repaint();
      if (ConfigStore.isFlagSet(ConfigStore.simpleGui)) {
         frameGrabber.start();
      }
   }

   /**
    * Stops the grabber only under the same flag that started it in showNotify.
    */
   protected final void hideNotify() {
      if (ConfigStore.isFlagSet(ConfigStore.simpleGui)) {
         frameGrabber.stop();
      }
   }

   /**
    * The new size is read by layout from the canvas itself, so the arguments are not used.
    */
   protected final void sizeChanged(int width, int height) {
      graphics.layout(this);
      repaint();
   }
}
