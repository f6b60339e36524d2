/*
 * Encodes outgoing commands as a command byte followed by one-byte or little-endian 16-bit
 * arguments, using the same ids ProtocolReader decodes. Every send method is synchronized and
 * flushes, so two threads cannot interleave the bytes of their commands. setOut must supply a
 * stream before any send call.
 */
package communication.protocol;

import java.io.IOException;
import java.io.OutputStream;

public final class ProtocolWriter {
    private volatile OutputStream out;

    // Packs a 3-bit channel type and a 5-bit channel index into one byte.
    private static int encodeChannel(int channelType, int channelIndex) {
        // Higher bits are masked off. Type 2 with index 5 gives 64|5 = 69, and index 33 wraps to
        // 1.
        return (channelType & 0x7) << 5 | channelIndex & 0x1F;
    }

    /**
     * Low byte first, matching the reader's toUnsignedShort: 1000 gives {0xE8, 0x03}.
     */
    private static byte[] toShortBytes(int value) {
        byte[] buffer = new byte[2];
        buffer[0] = (byte)(value & 0xFF);
        buffer[1] = (byte)(value >> 8);
        return buffer;
    }

    public final OutputStream detachOut() {
        OutputStream detached = out;
        out = null;
        return detached;
    }

    public final void setOut(OutputStream stream) {
        out = stream;
    }

    public final synchronized void sendSetup(int handlerMask, int baudRate) throws IOException {
        out.write(3);
        out.write(handlerMask);
        // write keeps only the low 8 bits, so the rate is sent in units of 9600: 115200 goes out
        // as 12.
        out.write(baudRate / 9600);
        out.flush();
    }

    public final synchronized void sendPing() throws IOException {
        out.write(1);
        out.flush();
    }

    public final synchronized void sendPong() throws IOException {
        out.write(2);
        out.flush();
    }

    public final synchronized void sendDisconnect() throws IOException {
        out.write(4);
        out.flush();
    }

    public final synchronized void requestValue(int channelType, int channelIndex) throws IOException {
        out.write(29);
        out.write(encodeChannel(channelType, channelIndex));
        out.flush();
    }

    public final synchronized void requestValues2(int channelType, int channelIndex) throws IOException {
        out.write(28);
        out.write(encodeChannel(channelType, channelIndex));
        out.flush();
    }

    public final synchronized void requestValues3(int channelType, int channelIndex) throws IOException {
        out.write(27);
        out.write(encodeChannel(channelType, channelIndex));
        out.flush();
    }

    public final synchronized void sendChannelTriple(int channelType, int channelIndex, int value) throws IOException {
        out.write(19);
        out.write(encodeChannel(channelType, channelIndex));
        out.write(value);
        out.flush();
    }

    public final synchronized void sendChannelQuad(int channelType, int channelIndex, int value0, int value1) throws IOException {
        out.write(18);
        out.write(encodeChannel(channelType, channelIndex));
        out.write(value0);
        out.write(value1);
        out.flush();
    }

    public final synchronized void sendChannelQuint(int channelType, int channelIndex, int value0, int value1, int value2) throws IOException {
        out.write(17);
        out.write(encodeChannel(channelType, channelIndex));
        out.write(value0);
        out.write(value1);
        out.write(value2);
        out.flush();
    }

    public final synchronized void sendVideoSize(int width, int quality, int filter) throws IOException {
        out.write(10);
        // Width is sent in units of 8 pixels, so 320 becomes 40. Any remainder of a width not
        // divisible by 8 is dropped.
        out.write(width / 8);
        out.write(quality);
        out.write(filter);
        out.flush();
    }

    public final synchronized void sendVideoStart(int chunkSize) throws IOException {
        out.write(11);
        // The chunk size goes out as two bytes, low byte first.
        out.write(toShortBytes(chunkSize));
        out.flush();
    }

    public final synchronized void sendVideoStop() throws IOException {
        out.write(12);
        out.flush();
    }
}
