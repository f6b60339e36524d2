/*
 * Decodes an incoming byte stream of commands. processCommand reads one command byte, then reads
 * the fixed-size or length-prefixed payload that command carries, and passes the decoded values to
 * whichever handler is set. attach supplies the stream, and detachIn takes it back. stop and
 * detachIn raise the shared closed flag, which the read loops check before each attempt, so they
 * give up with -1 or false. In non-blocking mode a read first waits until available reports enough
 * bytes. processCommand returns false when a read gives up or command 4 arrives.
 */
package communication.protocol;

import communication.handler.ConnectionController;
import communication.handler.internal.CommandHandler;
import communication.handler.video.VideoHandler;

import java.io.IOException;
import java.io.InputStream;

public final class ProtocolReader {
    /**
     * The stream and the closed flag are volatile so that changes made by attach, detachIn or stop
     * on one thread are seen by a reader looping on another.
     */
    private volatile InputStream in;
    /**
     * These are reused payload buffers for the fixed-length commands. processCommand is
     * synchronized, so only one call fills them at a time.
     */
    private final byte[] oneByte = new byte[1];
    private final byte[] twoBytes = new byte[2];
    private final byte[] threeBytes = new byte[3];
    private ConnectionController basicHandler;
    private CommandHandler internalHandler;
    private VideoHandler videoHandler;
    private ProtocolListener listener;
    private volatile boolean closed;
    private boolean nonBlocking;

    public final void setBasicHandler(ConnectionController handler) {
        basicHandler = handler;
    }

    public final void setInternalHandler(CommandHandler handler) {
        internalHandler = handler;
    }

    public final void setVideoHandler(VideoHandler handler) {
        videoHandler = handler;
    }

    private static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    /**
     * The value is little-endian, low byte first: low 0x34 and high 0x12 give 0x1234, which is
     * 4660.
     */
    private static int toUnsignedShort(byte low, byte high) {
        return low & 0xFF | (high & 0xFF) << 8;
    }

    /**
     * Returns the next byte as 0..255, or -1 once closed is set. A negative read is never
     * returned: the loop keeps retrying until a byte arrives or the reader is closed.
     */
    private int readByte() throws IOException {
        if (closed) {
            return -1;
        }
        if (nonBlocking) {
            while (in.available() < 1) {
                if (closed) {
                    return -1;
                }
            }
        }
        while (true) {
            if (closed) {
                return -1;
            }
            int value = in.read();
            if (value >= 0) {
                return value;
            }
        }
    }

    /**
     * Fills the whole buffer, adding up partial reads through offset and retrying reads that
     * return 0 or -1. Returns false as soon as closed is seen. A zero-length buffer returns true
     * without reading.
     */
    private boolean readFully(byte[] buffer) throws IOException {
        if (closed) {
            return false;
        }
        if (nonBlocking) {
            while (in.available() < buffer.length) {
                if (closed) {
                    return false;
                }
            }
        }
        int offset = 0;
        while (offset < buffer.length) {
            if (closed) {
                return false;
            }
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read > 0) {
                offset += read;
            }
        }
        return true;
    }

    /**
     * closed is raised before in is cleared, so a read loop stops at its next check. The caller
     * gets the stream back to reuse or close.
     */
    public final InputStream detachIn() {
        InputStream detached = in;
        closed = true;
        in = null;
        return detached;
    }

    /**
     * Clearing closed lets the same reader start again after stop or detachIn.
     */
    public final void attach(InputStream stream, boolean nonBlocking_) {
        closed = false;
        in = stream;
        nonBlocking = nonBlocking_;
    }

    public final void stop() {
        closed = true;
    }
    /**
     * Handles exactly one command. An unknown id costs only its own byte and returns true. Payload
     * bytes are read even when the matching handler is null, which keeps the stream lined up on
     * command boundaries.
     */
    public final synchronized boolean processCommand() throws IOException {
    int commandId;
        if ((commandId = readByte()) < 0) {
            return false;
        }
        switch (commandId) {
            default:
                break;
            case 1:
                if (basicHandler != null) {
                    basicHandler.onPing();
                }
                break;
            case 2:
                if (basicHandler != null) {
                    basicHandler.onPong();
                }
                break;
            case 3:
                if (!readFully(twoBytes)) {
                    return false;
                }
                if (basicHandler != null) {
                    // The second byte is the rate in units of 9600, so 12 gives 115200. This is
                    // the inverse of ProtocolWriter.sendSetup.
                    basicHandler.onSetupReply(toUnsigned(twoBytes[0]), 9600 * toUnsigned(twoBytes[1]));
                }
                break;
            case 4:
                return false;
            case 10:
                if (!readFully(threeBytes)) {
                    return false;
                }
                if (videoHandler != null) {
                    // Width travels in units of 8 pixels, so 40 becomes 320, matching
                    // sendVideoSize.
                    videoHandler.setWidth(8 * toUnsigned(threeBytes[0]), toUnsigned(threeBytes[1]));
                }
                break;
            case 11:
                if (!readFully(twoBytes)) {
                    return false;
                }
                if (videoHandler != null) {
                    // The count is a 16-bit value sent low byte first.
                    videoHandler.allocateBuffers(toUnsignedShort(twoBytes[0], twoBytes[1]));
                }
                break;
            case 12:
                if (videoHandler != null) {
                    videoHandler.clearBuffers();
                }
                break;
            case 13:
                if (videoHandler != null) {
                    byte[] buffer;
                    // The frame length is the size of the buffer the handler returns, not a value
                    // read from the stream. When takeBuffer returns null, no payload bytes are
                    // read.
                    if ((buffer = videoHandler.takeBuffer()) != null) {
                        if (!readFully(buffer)) {
                            return false;
                        }
                        videoHandler.addFrame(buffer);
                    }
                }
                break;
            case 20:
                if (internalHandler != null) {
                    internalHandler.respondFalse();
                }
                break;
            case 21:
                if (internalHandler != null) {
                    internalHandler.respondTrue();
                }
                break;
            case 31:
                if (!readFully(oneByte)) {
                    return false;
                }
                if (internalHandler != null) {
                    internalHandler.storeValue(toUnsigned(oneByte[0]));
                }
                break;
            case 30:
                if (internalHandler != null) {
                    internalHandler.clearResult();
                }
                break;
            case 32:
                if (!readFully(twoBytes)) {
                    return false;
                }
                if (internalHandler != null) {
                    internalHandler.storeValues2(toUnsigned(twoBytes[0]), toUnsigned(twoBytes[1]));
                }
                break;
            case 33:
                if (!readFully(threeBytes)) {
                    return false;
                }
                if (internalHandler != null) {
                    internalHandler.storeValues3(toUnsigned(threeBytes[0]), toUnsigned(threeBytes[1]), toUnsigned(threeBytes[2]));
                }
                break;
            case 36:
                // The payload is a count byte followed by that many areas, each a length byte and
                // then that many bytes. A count of 255 means no areas follow.
                int count;
                if ((count = readByte()) < 0) {
                    return false;
                }
                byte[][] areas = null;
                if (count < 255) {
                    areas = new byte[count][];
                    int index = 0;
                    while (index < count) {
                        int size;
                        if ((size = readByte()) < 0) {
                            return false;
                        }
                        areas[index] = new byte[size];
                        if (!readFully(areas[index])) {
                            return false;
                        }
                        ++index;
                    }
                }
                break;
            case 42:
                if (!readFully(twoBytes)) {
                    return false;
                }
                if (listener != null) {
                }
                break;
            case 45:
                if (!readFully(threeBytes)) {
                    return false;
                }
                // The length of the trailing data comes from the second and third header bytes,
                // little-endian.
                if (!readFully(new byte[toUnsignedShort(threeBytes[1], threeBytes[2])])) {
                    return false;
                }
                break;
            case 47:
                if (!readFully(threeBytes)) {
                    return false;
                }
                // The third header byte gives the data length, from 0 to 255.
                byte[] data = new byte[toUnsigned(threeBytes[2])];
                if (!readFully(data)) {
                    return false;
                }
                if (listener != null) {
                    String text = new String(data);
                }
                break;
        }
       
        return true;
    }
}
