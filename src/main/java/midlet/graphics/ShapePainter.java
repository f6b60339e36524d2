/*
 * Draws shapes through one wrapped Graphics: tabs with an arrow point in four directions and an
 * eight-sided shape, plus a static helper that picks a font size to fit a box. Each draw method
 * builds a closed list of points, fills the area in the fill color from rectangles and triangles,
 * then passes the list to the shared outline routine. The colors persist across calls; a negative
 * color skips that pass, and an unset one is 0.
 */
package midlet.graphics;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShapePainter {
	private Graphics graphics;
	private int fillColor;
	private int outlineColor;
	
	public ShapePainter(Graphics g){
		graphics = g;
	}
	
	/**
	 * Steps down from large to medium to small while the text is wider or the font taller than the
	 * limit; a limit of zero or less is not checked, and small is returned even if it still
	 * overflows.
	 */
	public static Font fitFont(String text, int fontFace, int fontStyle, int desiredWidth, int desiredHeight){
		Font font = Font.getFont(fontFace, fontStyle, Font.SIZE_LARGE);
		if(desiredWidth > 0 && font.stringWidth(text) > desiredWidth || desiredHeight > 0 && font.getHeight() > desiredHeight)
			font = Font.getFont(fontFace, fontStyle, Font.SIZE_MEDIUM);
		if(desiredWidth > 0 && font.stringWidth(text) > desiredWidth || desiredHeight > 0 && font.getHeight() > desiredHeight)
			font = Font.getFont(fontFace, fontStyle, Font.SIZE_SMALL);
		return font;
	}
	
	//Draws outline of shape from coordinate line encoded as {x1, y1, x2, y2, ..., xN, yN}
	private void drawOutline(int[] buffer){
		if(outlineColor >= 0){
			graphics.setColor(outlineColor);
			// Each step joins point (i-3,i-2) to (i-1,i); for 14 values i runs 3,5,…,13, giving
			// six edges, and the line below closes the loop to the first point.
			for(int i=3; i < buffer.length; i+=2) graphics.drawLine(buffer[i-3], buffer[i-2], buffer[i-1], buffer[i]);
			graphics.drawLine(buffer[buffer.length-2], buffer[buffer.length-1], buffer[0], buffer[1]);
		}
	}
	
	public final void drawRightTab(int x, int y, int height, int width, int tabHeight, int tabWidth){
		// An odd height puts the extra pixel above y: height 7 gives hi2 = 4 above and hi1 = 3
		// below; the tab base is split the same way around y.
		int hi1 = (height / 2);
		int hi2 = height - hi1;
		int th = (tabHeight / 2);
		// Seven points clockwise from the body's top-left, with the tip tabWidth past the right
		// edge at y; points 2 to 4 form the triangle.
		int[] arr = new int[]{
				x, y - hi2,
				x + width, y - hi2,
				x + width, y - (tabHeight - th),
				x + width + tabWidth, y,
				x + width, y + th,
				x + width, y + hi1,
				x, y + hi1
		};
		if(fillColor >= 0){
			graphics.setColor(fillColor);
			graphics.fillRect(arr[0], arr[1], width, height);
			graphics.fillTriangle(arr[4], arr[5], arr[6], arr[7], arr[8], arr[9]);
		}
		drawOutline(arr);
	}
	
	public final void drawLeftTab(int x, int y, int height, int width, int tabHeight, int tabWidth){
		int hi1 = (height / 2);
		int hi2 = height - hi1;
		int th = (tabHeight / 2);
		int[] arr = new int[]{
				x, y - hi2,
				x - width, y - hi2,
				x - width, y - (tabHeight - th),
				x - width - tabWidth, y,
				x - width, y + th,
				x - width, y + hi1,
				x, y + hi1
		};
		if(fillColor >= 0){
			graphics.setColor(fillColor);
			// The second point is the body's top-left here, since the body extends left of x.
			graphics.fillRect(arr[2], arr[3], width, height);
			graphics.fillTriangle(arr[4], arr[5], arr[6], arr[7], arr[8], arr[9]);
		}
		drawOutline(arr);
	}
	
	public final void drawUpTab(int x, int y, int height, int width, int tabHeight, int tabWidth){
		int hi1 = (height / 2);
		int hi2 = height - hi1;
		int th = (tabHeight / 2);
		// Rotated form: width runs up from y and height spans x, so the rectangle below takes them
		// swapped.
		int[] arr = new int[]{
				x - hi2, y,
				x - hi2, y - width,
				x - (tabHeight - th), y - width,
				x, y - width - tabWidth,
				x + th, y - width,
				x + hi1, y - width,
				x + hi1, y
		};
		if(fillColor >= 0){
			graphics.setColor(fillColor);
			graphics.fillRect(arr[2], arr[3], height, width);
			graphics.fillTriangle(arr[4], arr[5], arr[6], arr[7], arr[8], arr[9]);
		}
		drawOutline(arr);
	}
	
	public final void drawDownTab(int x, int y, int height, int width, int tabHeight, int tabWidth){
		int hi1 = (height / 2);
		int hi2 = height - hi1;
		int th = (tabHeight / 2);
		int[] arr = new int[]{
				x - hi2, y,
				x - hi2, y + width,
				x - (tabHeight - th), y + width,
				x, y + width + tabWidth,
				x + th, y + width,
				x + hi1, y + width,
				x + hi1, y
		};
		if(fillColor >= 0){
			graphics.setColor(fillColor);
			graphics.fillRect(arr[0], arr[1], height, width);
			graphics.fillTriangle(arr[4], arr[5], arr[6], arr[7], arr[8], arr[9]);
		}
		drawOutline(arr);
	}
	
	public final void drawCorners(int x, int y, int width, int height){
		int hiX = (width / 2);
		int loX = width - hiX;
		int hiY = (height / 2);
		int loY = height - hiY;
		// Traces an octagon around (x,y): a bar height wide and width tall crossed with one width
		// wide and height tall, joined by diagonal edges.
		int[] arr = new int[]{
				x - loY, y - loX,
				x + hiY, y - loX,
				x + hiX, y - loY,
				x + hiX, y + hiY,
				x + hiY, y + hiX,
				x - loY, y + hiX,
				x - loX, y + hiY,
				x - loX, y - loY
		};
		if(fillColor >= 0){
			graphics.setColor(fillColor);
			graphics.fillRect(arr[0], arr[1], height, width);
			graphics.fillRect(arr[14], arr[15], width, height);
			// Fans from the centre to each diagonal edge to fill the gaps the two bars leave;
			// width 10, height 4 gives one such edge from (x+2,y-5) to (x+5,y-2).
			graphics.fillTriangle(x, y, arr[2], arr[3], arr[4], arr[5]);
			graphics.fillTriangle(x, y, arr[6], arr[7], arr[8], arr[9]);
			graphics.fillTriangle(x, y, arr[10], arr[11], arr[12], arr[13]);
			graphics.fillTriangle(x, y, arr[14], arr[15], arr[0], arr[1]);
		}
		drawOutline(arr);
	}
	
	public final void setFillColor(int rgb){ fillColor = rgb; }
	public final void setOutlineColor(int rgb){ outlineColor = rgb; }
}
