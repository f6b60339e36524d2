package midlet;

import java.util.TimerTask;

final class IdroidControlMIDletClosure16 extends TimerTask {
    final IdroidControlMIDlet midlet;

    IdroidControlMIDletClosure16(IdroidControlMIDlet mid) {
        midlet = mid;
    }

    public final void run() {
		System.out.println("updating batteries");
        IdroidControlMIDlet.accessDisplay(midlet).callSerially( new Runnable() {
            public final void run() {
                IdroidControlMIDlet.accessControlScreen(midlet).refreshPosition();
            }

        });
    }
}
