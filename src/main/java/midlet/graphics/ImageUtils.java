package midlet.graphics;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageUtils {

    /**
     * @param name Name (supposed .png image) at /res dir.
     * @return Loaded Image, or null if it could not be loaded.
     */
	public static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (IOException e) {
			System.err.println("Error on loading image: " + name);
			e.printStackTrace();
		}
		return image;
	}
	
	/**
     * Nearest-Neighbor Scaling algorithm
     * @param srcRgb RGB buffer to scale
     * @param sw Source width
     * @param sh Source height
     * @param dstRgb RGB buffer to fill with the scaled pixels
     * @param dw Destination width
     * @param dh Destination height
     */
	public static void scaleRgb(int [] srcRgb, int sw, int sh, int [] dstRgb, int dw, int dh) {
	    int srcRow = 0;
	    // Error accumulators that start at the destination size and lose the source size for each
	    // written pixel. The source index advances whenever the error drops to 0 or below. For
	    // example, sw 80 and dw 240 repeat each source column 3 times, and the loop advances
	    // several steps when shrinking.
	    int rowError = dh;
	
	    for (int i = 0; i < dh; i++) {
	        int srcCol = 0;
	        int colError = dw;
	        for (int j = 0; j < dw; j++) {
				dstRgb[i * dw + j] = srcRgb[srcRow * sw + srcCol];
				// step to the next source column once enough pixels are written
				colError -= sw;
				while (colError <= 0) {
					srcCol++;
					colError += dw;
				}
			}
			// step to the next source row once enough rows are written
			rowError -= sh;
			while (rowError <= 0) {
				srcRow++;
				rowError += dh;
			}
		}
	}

	/**
	 * Unpack RGB 16 pixel data.
	 * 
	 * @param bytesRgb565 Packed pixels, two bytes each
	 * @param intArgb Destination ARGB pixels
	 * @param pixelOffset First destination pixel to write
	 */
	public static void unpackRgb565(byte [] bytesRgb565, int[] intArgb, int pixelOffset) {
		// Each pixel takes two bytes, so the destination needs length / 2 free slots from
		// pixelOffset.
		if ((intArgb.length - pixelOffset)*2 < bytesRgb565.length)
			throw new IllegalArgumentException("Incompatible array dimensions");
		int intIndex = pixelOffset;
		for (int i = 0; i < bytesRgb565.length; ) {
			byte highByte = bytesRgb565[i++];
			byte lowByte = bytesRgb565[i++];
			// The high byte holds RRRRRGGG and the low byte holds GGGBBBBB, and each channel is
			// moved to the top of its 8 bits. For example, 0xFFFF gives 0xFFF8FCF8, with alpha
			// always opaque.
			final int r = (highByte & 0xF8) << 16;
			final int g = ((highByte&0x07) << 13 | ((lowByte & 0xE0)) << 5);
			final int b = (lowByte & 0x1F) << 3;
			intArgb[intIndex++] = 0xFF000000 | r | g | b;
		}
	}
}
