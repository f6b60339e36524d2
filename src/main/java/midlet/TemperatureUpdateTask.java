/*
 * Timer task that logs a line and then queues a temperature refresh of the control screen on the
 * display's event thread through callSerially, rather than updating the screen from the timer
 * thread.
 */
package midlet;

import java.util.TimerTask;

final class TemperatureUpdateTask extends TimerTask {
    final IdroidControlMIDlet midlet;

    TemperatureUpdateTask(IdroidControlMIDlet mid) {
        midlet = mid;
    }

    public final void run() {
		System.out.println("updating temperature");
        IdroidControlMIDlet.accessDisplay(midlet).callSerially( new Runnable() {
            public final void run() {
                IdroidControlMIDlet.accessControlScreen(midlet).updateTemperature();
            }

        });
    }
}
