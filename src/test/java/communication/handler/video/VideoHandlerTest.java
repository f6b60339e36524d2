/*
 * Exercises VideoHandler's argument checks and cancellation with no robot at all. The handler is
 * attached to a fresh ProtocolReader and ProtocolWriter that nothing feeds. Each case therefore
 * has to end through an exception or through cancel, never through a reply.
 */
package communication.handler.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import communication.protocol.ProtocolReader;
import communication.protocol.ProtocolWriter;

public class VideoHandlerTest {
    private VideoHandler video;

    @Before
    public void attach() {
        video = new VideoHandler();
        video.attach(new ProtocolReader(), new ProtocolWriter());
    }

    @Test
    public void startBeforeConfigureAndStopWhileNotStreamingAreRefused() throws Exception {
        try {
            video.start(160, 0);
            fail("started before configure");
        } catch (IllegalArgumentException expected) {
        }
        try {
            video.stop();
            fail("stopped while not streaming");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void frameSizeMustBeAMultipleOfEightBySix() throws Exception {
        // 84x63 fails on both sides, since 84 is not a multiple of 8 and 63 is not a multiple of
        // 6; 80x64 fails only on the height.
        int[][] sizes = {{84, 63}, {80, 64}};
        for (int i = 0; i < sizes.length; i++) {
            try {
                video.configure(sizes[i][0], sizes[i][1], 0, 2);
                fail(sizes[i][0] + "x" + sizes[i][1] + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void cancelReleasesTheReaderWaitingForAFreeBuffer() throws Exception {
        Thread reader = new Thread() {
            public void run() { video.takeBuffer(); }
        };
        // Made a daemon so that a reader left blocked cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Gives the reader time to block in takeBuffer before cancel is called.
        Thread.sleep(200);
        video.cancel();
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
