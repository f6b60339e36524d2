/*
 * Disconnects through the connection handler and clears the robot menu's ticker. It then queues
 * showing the main menu on the display thread through callSerially.
 */
package midlet;

final class DisconnectTask implements Runnable {
    final IdroidControlMIDlet midlet;

    DisconnectTask(IdroidControlMIDlet mid) {
        midlet = mid;
    }

    public final void run() {
        IdroidControlMIDlet.accessConnectionHandler(midlet).disconnect(false);
        IdroidControlMIDlet.accessRobotMenu(midlet).setTicker(null);
        IdroidControlMIDlet.accessDisplay(midlet).callSerially(new Runnable() {
            public final void run() {
                IdroidControlMIDlet.accessShowMainMenu(midlet);
            }

        });
    }
}
