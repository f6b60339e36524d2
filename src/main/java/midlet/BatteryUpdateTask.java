/*
 * Timer task that logs a line and then queues a battery refresh of the control screen on the
 * display's event thread through callSerially, rather than updating the screen from the timer
 * thread.
 */
package midlet;

import java.util.TimerTask;

final class BatteryUpdateTask extends TimerTask {
    final IdroidControlMIDlet midlet;

    BatteryUpdateTask(IdroidControlMIDlet mid) {
        midlet = mid;
    }

    public final void run() {
		System.out.println("updating batteries");
        IdroidControlMIDlet.accessDisplay(midlet).callSerially( new Runnable() {
            public final void run() {
                IdroidControlMIDlet.accessControlScreen(midlet).updateBatteries();
            }

        });
    }
}
