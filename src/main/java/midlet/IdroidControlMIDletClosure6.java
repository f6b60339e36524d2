package midlet;

final class IdroidControlMIDletClosure6 implements Runnable {
    final IdroidControlMIDlet midlet;

    IdroidControlMIDletClosure6(IdroidControlMIDlet mid) {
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
