/*
 * Tests the pixel helpers: RGB565 unpacking into ARGB and nearest-pixel scaling up and down.
 */
package midlet.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ImageUtilsTest {

    @Test
    public void unpackRgb565ReadsBigEndianPixelsFromTheOffset() {
        byte[] packed = {(byte) 0xF8, 0x00, 0x07, (byte) 0xE0, 0x00, 0x1F};
        int[] argb = new int[4];
        // Offset 1 makes writing start at argb[1], so argb[0] stays 0; 0xF800 keeps its five red
        // bits shifted up to 0xF8 with full alpha, and green 0x07E0 becomes 0xFC.
        ImageUtils.unpackRgb565(packed, argb, 1);
        assertArrayEquals(new int[] {0, 0xFFF80000, 0xFF00FC00, 0xFF0000F8}, argb);
        try {
            // Three pixels written from offset 1 need four slots, so an array of three is rejected
            // with IllegalArgumentException.
            ImageUtils.unpackRgb565(packed, new int[3], 1);
            fail("overflow accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void scaleRgbRepeatsOrSkipsPixelsByTheScale() {
        int[] scaled = new int[4 * 4];
        // 2x2 to 4x4 doubles each pixel across a row and repeats each row twice.
        ImageUtils.scaleRgb(new int[] {1, 2, 3, 4}, 2, 2, scaled, 4, 4);
        assertArrayEquals(new int[] {1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4}, scaled);
        scaled = new int[6 * 3];
        // 2x1 to 6x3 repeats each pixel three times and the row three times.
        ImageUtils.scaleRgb(new int[] {5, 6}, 2, 1, scaled, 6, 3);
        assertArrayEquals(new int[] {5, 5, 5, 6, 6, 6, 5, 5, 5, 6, 6, 6, 5, 5, 5, 6, 6, 6}, scaled);
        scaled = new int[2];
        // 4x2 to 2x1 keeps every second pixel of the first row, giving 1 and 3.
        ImageUtils.scaleRgb(new int[] {1, 2, 3, 4, 5, 6, 7, 8}, 4, 2, scaled, 2, 1);
        assertArrayEquals(new int[] {1, 3}, scaled);
    }
}
