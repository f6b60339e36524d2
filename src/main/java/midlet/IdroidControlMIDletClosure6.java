package midlet;

final class IdroidControlMIDletClosure6 implements Runnable {
    final IdroidControlMIDlet midlet;

    IdroidControlMIDletClosure6(IdroidControlMIDlet mid) {
        midlet = mid;
    }

    public final void run() {
        IdroidControlMIDlet.getConnectionHandler(midlet).stop(false);
        IdroidControlMIDlet.getRobotMenu(midlet).setTicker(null);
        IdroidControlMIDlet.getDisplay(midlet).callSerially(new Runnable() {
            public final void run() {
                IdroidControlMIDlet.returnToMainMenu(midlet);
            }

        });
    }
}
