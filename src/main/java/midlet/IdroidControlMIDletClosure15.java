package midlet;

import java.util.TimerTask;

final class IdroidControlMIDletClosure15 extends TimerTask {
    final IdroidControlMIDlet midlet;

    IdroidControlMIDletClosure15(IdroidControlMIDlet mid) {
        midlet = mid;
    }

    public final void run() {
		System.out.println("updating temperature");
        IdroidControlMIDlet.accessDisplay(midlet).callSerially( new Runnable() {
            public final void run() {
                IdroidControlMIDlet.accessControlScreen(midlet).refreshStatus();
            }

        });
    }
}
