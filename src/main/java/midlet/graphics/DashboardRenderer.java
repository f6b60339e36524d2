package midlet.graphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import communication.handler.video.VideoHandler;
import midlet.config.Localization;

/**
 * Handles the layout and drawing of the dashboard elements. 
 */
public final class DashboardRenderer {
    
	// VIDEO HANDLER
    
	/**
	 * Implementation of video reception module from which get frames
	 */
    private VideoHandler videoSource; 

    // FLAGS
    
    /**
     * Bitmask to identify which is the GUI state to refresh at next paint.
     */
    private int dirtyFlags;

    /**
     * Selected working command flag.
     */
    private int modeIndex = 0;

    /**
     * Driving speed level.
     */
    private int speed = 1;

    /**
     * Driving indicator state. 
     */
    private int indicator = 0;

    /**
     * Pad segment to highlight (and send).
     */
    private int selectedSegment = 0;

    /**
     * Message to draw at bottom left.
     */
    private String message = "";

    /**
     * True if the video frame is shown (and scaled to the screen).
     */
    private boolean scaled;
    
    // GEOMETRY
    
    /**
     * Screen width (pixel count)
     */
    private int width;

    /**
     * Screen height (pixel count).
     */
    private int height;

    /**
     * Video frame width (pixel count) after possible scaling.
     */
    private int imageWidth;

    /**
     * Video frame height (pixel count) after possible scaling.
     */
    private int imageHeight;
    
    /**
     * Scale to apply to the video stream.
     */
    private int scale;

    //--
    
    /**
     * Height (pixel count) of top screen area. The value depends on scaling.
     */
    private int headerHeight;

    /**
     * Height (pixel count) of bottom screen area. The value depends on scaling.
     */
    private int footerHeight;

    /**
     * Pad unit length (pixel count) when scaled.
     */
    private int miniStep;

    /**
     * Pad unit length (pixel count) when not scaled.
     */
    private int rowStep;

    //--
    
	private Font largeFont;
	private Font smallFont;
	private Font tinyFont;

	/**
	 * Horizontal space between the temperature area and the light icon.
	 */
	private int availableWidth;

	/**
	 * Horizontal space where temperature indicator is drawn.
	 */
	private int leftPanelWidth;

	/**
	 * Horizontal space where light indicator is drawn.
	 */
	private int lightWidth;

	/**
	 * Height for proportional bars drawing. Fits to small font height.
	 */
	private int lineHeight;

	/**
	 * Fixed width for proportional bars drawing.
	 */
	private int barWidth;

	// SPRITES 
	
	/**
	 * Number of pad modes. Learning modes are offset by this count. 
	 */
	private static final int MODE_COUNT = 3;

    /**
     * Number of pad segments.
     */
    private static final int HIGHLIGHT_NUM = 5;

    /**
     * Directional color array (bitmap).
     */
    private int[] segmentColors = new int[HIGHLIGHT_NUM];

	/**
     * Sprite for head command.
     */
	private Image headImage;

	/**
     * Sprite for base command.
     */
	private Image baseImage;

	/**
     * Sprite for send command.
     */
    private Image sendImage;

	/**
     * Sprite for learn command.
     */
    private Image learnImage;

    /**
     * Thermometer sprite.
     */
    private Image thermometerImage;
    
    private Image lightOnImage;
    private Image lightOffImage;
    
	private Image frameImage;

	// TELEMETRY

	/**
	 * Flag to draw two lights on (true) or off (false).
	 */
    private boolean lightOn = false;
    
    /**
     * Level of logic indicator.
     */
    private int logicLevel = 0;

    /**
     * Level of motors indicator.
     */
    private int motorLevel = 0;

    private int temperature = -1;

	// POSITIONS
	
	private int iconX;
	private int iconY;
	private int iconWidth;
	private int buttonX;
	private int buttonY;


	// FRAME CACHE

	/**
	 * Buffer for the scaled video frame.
	 */
    private int[] scaledFrame;

    

	/**
     * Build a renderer for a drawable surface. No rendering occur until first layout.
     */
    public DashboardRenderer(VideoHandler videoSource) {
    	this.videoSource = videoSource;
        thermometerImage   =  ImageUtils.loadImage("/termometro.png");
        lightOnImage = ImageUtils.loadImage("/lights-on.png");
        lightOffImage= ImageUtils.loadImage("/lights-off.png");

        headImage = ImageUtils.loadImage("/mode-head.png");
        baseImage = ImageUtils.loadImage("/mode-base.png");
        sendImage = ImageUtils.loadImage("/mode-send.png");
        learnImage = ImageUtils.loadImage("/mode-learn.png");
    }

    /**
     * Build and set drawing parameters from the new size of the given surface.
     * @param canvas The drawable surface to draw over.
     */
    public final synchronized void layout(Canvas canvas) {
        // Setting every bit marks all elements dirty. drawBackground runs only while the mask is
        // still fully set, which holds until the first paint after a layout, because setters only
        // add bits.
        dirtyFlags = 0xFFFFFFFF;
        this.frameImage = null;

        // font styles selection for all graphics uses
        this.largeFont = Font.getFont (
        		Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        this.smallFont = Font.getFont (
        		Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.tinyFont = Font.getFont (
        		Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        this.width = canvas.getWidth();
        this.height = canvas.getHeight();
        
        if (this.scaled) {
            // Reserves 36 px for the header, and the integer scale fits both axes. For example, a
            // 240x320 screen with an 80x60 source gives min(3, 284/60=4) = 3, a 240x180 frame,
            // header max(36, 140/3*2=92) = 92 and footer 48. A screen smaller than the source
            // gives scale 0.
            final int availHeight = height - 36;
            this.scale = Math.min(
            		width / videoSource.getWidth(), 
            		availHeight / videoSource.getHeight());
            this.imageWidth = videoSource.getWidth() * scale;
            this.imageHeight = videoSource.getHeight() * scale;
            // Allocated once per layout and reused by setFrame for every scaled frame.
            this.scaledFrame = new int[imageWidth * imageHeight];
            this.headerHeight = Math.max(36, (height - imageHeight) / 3 * 2);
            this.footerHeight = height  - imageHeight - headerHeight;
        } else {
            // Unscaled layout takes its band heights from the sprite sizes instead of the video
            // size.
            this.headerHeight = headImage.getHeight();
            this.footerHeight = lightOnImage.getHeight() - 4;
        }
        
        // The left panel fits the thermometer plus a two-digit reading in largeFont, with 2 px of
        // margin.
        this.leftPanelWidth = thermometerImage.getWidth() + 
                		largeFont.stringWidth("40 C") + 2;
        this.lightWidth     = lightOnImage.getWidth() + 2;
        this.availableWidth = width - leftPanelWidth - lightWidth;
        // Two bars share the middle space with a 4 px gap. For example, an availableWidth of 150
        // gives a barWidth of 73.
        this.barWidth = (availableWidth - 4) / 2;
        this.lineHeight = smallFont.getHeight() + 2;

        // A twelfth of the middle area, rounded up and then made even. For example, (180 + 11) /
        // 12 = 15 becomes 14, and a header of 92 gives (92 + 11) / 12 = 8 for miniStep.
        this.rowStep = ((height - footerHeight - headerHeight  + 11) / 12) & ~1;
        this.miniStep = ((headerHeight + 11) / 12)  & ~1;
        
        System.out.println("screen " + width + "x" + height + 
        		" mini-step " + miniStep);
    }

    /**
     * Restore the draw colors of the five items.
     */
    private void resetSegmentColors() {
        for (int i = 0; i < HIGHLIGHT_NUM; i++) {
            this.segmentColors[i] = 0x9E9E9E;
        }
        // selectedSegment must be in 0..4, otherwise this index is out of bounds.
        this.segmentColors[selectedSegment] = 0xC00202;
    }

    /**
     * Clear the screen and draw the static elements.
     * @param g Canvas to draw frame over.
     */
    private void drawBackground(Graphics g) {
        if (dirtyFlags != 0xFFFFFFFF) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);

        iconX = 1;
        iconY = 2;
        iconWidth = thermometerImage.getWidth();
        g.drawImage(thermometerImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);

        buttonX = 3;
        buttonY = height - 6 - 3;
        g.setColor(0);
        g.drawRect(buttonX, buttonY, 12, 6);
        g.drawLine(buttonX, buttonY, buttonX + 6, buttonY + 3);
        g.drawLine(buttonX + 12, buttonY, buttonX + 6, buttonY + 3);

        if (scaled) {
            drawFrame(g);
        }
    }

    /**
     * Draw pad depending on current selection <tt>selectedSegment</tt>. The
     * screen is divided in twelve units. Keep in mind that the 
     * drawing functions work from the center of the outer edge (upper, left, 
     * right or lower) to the opposite inner edge. 
     */
    private void drawDial(Graphics g) {
        if ((dirtyFlags & 0x02) == 0) {
            return;
        }
        dirtyFlags &= ~0x02;

        resetSegmentColors();

        final int x = width / 2;
        final int y;
        final int span;
        final int r;
        final int R;
        final int Rint;
        final int m;
        if (scaled) {
	        // Scaled mode centers a small pad headerHeight/2 above the bottom edge. For example,
	        // miniStep 8 gives R = 19, Rint = 15 and m = 32.
	        y = height - headerHeight / 2;
	        span = 2;
	        r = miniStep;
	        R = 2 * r + 3;
	        Rint = 2 * r - 1;
	        m = 4 * r;
        } else {
	        y = (height - headerHeight + footerHeight) / 2;
	        span = 3;	        
	        r = rowStep;
	        R = 2 * r + 7;
	        Rint = 2 * r + 1;
	        m = 4 * r;
        }

        // static silhouette and home button area
        final ShapePainter painter = new ShapePainter(g);
        painter.setOutlineColor(0);
        painter.setFillColor(0xFFFFFF);
        // The white silhouette is drawn first and the coloured segments are painted over it, so
        // this order matters.
        painter.drawCorners(x, y, R, r + 1);

        // segments depending on Command.value
        painter.setFillColor(segmentColors[0]);
        painter.setOutlineColor(segmentColors[0]);
        painter.drawCorners(x, y, Rint, r - 1);
        painter.setOutlineColor(0);
        painter.setFillColor(segmentColors[2]);
        painter.drawLeftTab(x - 2 * r, y, 2 * r + 1, 3 * r, m + 1, r);
        painter.setFillColor(segmentColors[1]);
        painter.drawRightTab(x + 2 * r - 1, y, 2 * r + 1, 3 * r, m + 1, r);
        painter.setFillColor(segmentColors[3]);
        painter.drawUpTab(x, y - 2 * r, 2 * r + 1, span * r, m + 1, r);
        painter.setFillColor(segmentColors[4]);
        painter.drawDownTab(x, y + 2 * r - 1, 2 * r + 1, span * r, m + 1, r);
    }

    /**
     * Boxing the scaled video frame with small length lines.
     * @param g Canvas to draw frame over.
     */
    private void drawFrame(Graphics g) {
        int centerX = width / 2;
        // The +6 shifts the centre down 3 px. drawOverlay uses the same expression so the box and
        // the image line up.
        int centerY = (height - headerHeight + footerHeight + 6) / 2;
        
        g.setColor(0);
        // The box sits 2 px outside the image on the left and top and 3 px further on the right
        // and bottom. Each corner gets 3 px ticks.
        final int left = centerX - imageWidth / 2 - 2;
        final int top = centerY - imageHeight / 2 - 2;
        final int pin = 3;
        // Top corners
        g.drawLine(left, top, left + pin, top);
        g.drawLine(left, top, left, top + pin);
        final int right = left + imageWidth + 3;
        g.drawLine(right, top, right - pin, top);
        g.drawLine(right, top, right, top + pin);
        // Bottom corners
        final int bottom = top + imageHeight + 3;
        g.drawLine(right, bottom, right - pin, bottom);
        g.drawLine(right, bottom, right, bottom - pin);
        final int left2 = right - imageWidth - 3;
        g.drawLine(left2, bottom, left2 + pin, bottom);
        g.drawLine(left2, bottom, left2, bottom - pin);
    }

    /**
     * Draw the temperature value next to the thermometer. 
     * @param g Canvas to draw frame over.
     */
    private void drawTemperature(Graphics g) {
        if ((dirtyFlags & 0x200) == 0) {
            return;
        }
        dirtyFlags &= ~0x200;
        
        // clear lateral bar 
        g.setColor(0xFFFFFF);
        // Clears only the text area to the right of the icon, so the thermometer is not redrawn.
        g.fillRect(iconX + iconWidth, iconY, 
        		leftPanelWidth - (iconX + iconWidth), smallFont.getHeight() + 1);

        // write temperature
        g.setColor(0);
        g.setFont(largeFont);
        // Any negative value, including the initial -1, shows "--".
        String text = temperature >= 0 ? Integer.toString(temperature) : "--";
        g.drawString(text + " C", iconX + iconWidth, iconY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw message text at bottom left.
     * @param g Canvas to draw frame over.
     */
    private void drawMessage(Graphics g) {
        if ((dirtyFlags & 0x01) == 0) {
            return;
        }
        dirtyFlags &= ~0x01;
        
        int h = tinyFont.getHeight();
        final int titleY = height - 6 - h / 2;
        g.setColor(0xFFFFFF);
        // Clears a 36 px wide strip that ends at titleY, which is where the text baseline sits
        // with BOTTOM anchoring.
        g.fillRect(0, titleY - h, 36, h);
        if (message.length() > 0) {
            g.setColor(0xFF0000);
            g.setFont(tinyFont);
            g.drawString(message, 3, titleY, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Draw execution mode sprite at bottom right.
     * @param g Canvas to draw frame over.
     */
    private void drawMode(Graphics g) {
       if ((dirtyFlags & 0x10) == 0) {
            return;
        }
        dirtyFlags &= ~0x10;
        
        final int drawX = width;
        final int drawY = height;
        // modeIndex runs from 0 to 5. Only 0, 1, 2 and MODE_COUNT + 2 draw a sprite, and the other
        // values leave the corner as it was.
        switch (modeIndex) {
        	case 0: g.drawImage(baseImage, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
        	break;
        	case 1: g.drawImage(headImage, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
        	break;
        	case 2: g.drawImage(sendImage, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        	case MODE_COUNT + 2: g.drawImage(learnImage, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draw lighting status on top right corner.
     * @param g Canvas to draw frame over.
     */
    private void drawLight(Graphics g) {
        if ((dirtyFlags & 0x40) == 0) {
            return;
        }
        dirtyFlags &= ~0x40;
        
        final int drawX = width;
        if (lightOn) {
            g.drawImage(lightOnImage, drawX, 0, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(lightOffImage, drawX, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draw a high progress bar on a level range. 
     * @param g Canvas to draw frame over.
     * @param x The x start coordinate.
     * @param y The y start coordinate.
     * @param title Proportional bar title.
     * @param level The dynamic value to represent.
     * @param l1 The minimum threshold value to set green color.
     * @param l2 The minimum threshold value to set yellow color.
     * @param min The lower level value to draw in bar outline.
     * @param max The upper level value to draw in bar outline.
     */
    private void drawBar(Graphics g, int x, int y, 
    		String title, int level, int l1, int l2, int min, int max) {
        // bar surrounding box
    	final int notchWidth = Math.max(barWidth / 10, 2);
    	// Made odd so the notch centres on the bar. For example, lineHeight 14 gives (4 & ~1) + 1
    	// = 5.
    	final int notchHeight = ((lineHeight / 3) & ~1) + 1;
    	final int mainBarWidth = barWidth - notchWidth;
    	final int notchX = x + mainBarWidth;
    	final int notchY = y + (lineHeight - notchHeight) / 2;
        g.setColor(0xE0E0E0);
        g.fillRect(x, y, mainBarWidth, lineHeight);
        g.fillRect(notchX, notchY, notchWidth, notchHeight);
        // bar body accordingly to ranges set
        if (level >= l1) {
            g.setColor(0x40E020);
        } else if (level >= l2) {
            g.setColor(0xC0C040);
        } else {
            g.setColor(0xC04040);
        }
		if (level > 0) {
			// Level is clamped to max and offset by min, never below 0. For example, logic level
			// 155 in 140..170 with a mainBarWidth of 66 gives 15 * 66 / 30 = 33 px. max must
			// exceed min.
			final int proportionalBarWidth = 
					Math.max(Math.min(level, max) - min, 0) * mainBarWidth / (max - min);
			g.fillRect(x, y, proportionalBarWidth, lineHeight);
		}
        g.setColor(0);
        g.drawRect(x, y, mainBarWidth, lineHeight);
        g.drawRect(notchX, notchY, notchWidth, notchHeight);
        // bar highlight class
        g.setColor(0xFFFFFF);
        g.drawLine(x + 3, y + 2, x + mainBarWidth - 3, y + 2);
        // bar title
        g.setColor(0);
        g.setFont(smallFont);
        g.drawString(title, x + mainBarWidth / 2, y + lineHeight - 4, 
        		Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Draw a progress bar for logic indicator on top.
     * @param g Canvas to draw frame over.
     */
    private void drawLogicBar(Graphics g) {
    	if ((dirtyFlags & 0x80) == 0) {
            return;
        }
        dirtyFlags &= ~0x80;
        
        // The logic bar ends 2 px left of the middle area's centre, and the motor bar starts 2 px
        // right of it.
        final int x = leftPanelWidth + availableWidth / 2 - barWidth - 2;
        final int y = (footerHeight - lineHeight) / 2;
        drawBar(g, x, y, Localization.getMessage("flag.logic"), logicLevel, 160, 150, 140, 170);
    }

    /**
     * Draw a progress bar for motor indicator on top.
     * @param g Canvas to draw frame over.
     */
    private void drawMotorBar(Graphics g) {
    	if ((dirtyFlags & 0x100) == 0) {
            return;
        }
        dirtyFlags &= ~0x100;
        
        final int x = leftPanelWidth + availableWidth / 2 + 2;
        final int y = (footerHeight - lineHeight) / 2;
        drawBar(g, x, y, Localization.getMessage("flag.motors"), motorLevel, 150, 135, 115, 165);
    }

    /**
     * Draw speed indicator next to the button at bottom left. It is a black
     * number of up to two digits.
     * @param g Canvas to draw frame over.
     */
    private void drawSpeed(Graphics g) {
        if ((dirtyFlags & 0x20) == 0) {
            return;
        }
        dirtyFlags &= ~0x20;

        // speed level
        final String text = String.valueOf(speed);
        // text size
        final int w = smallFont.stringWidth("00");
        final int h = smallFont.getHeight();
        final int x = buttonX + 12 + 2;
        // clear previous level text
        g.setColor(0xFFFFFF);
        g.fillRect(x, buttonY + 6 - h, w + 1, h + 1);
        // set level text
        g.setColor(0);
        g.setFont(smallFont);
        g.drawString(text, buttonX + 12 + 2, buttonY + 6,
        		Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * Draw driving indicator next to the speed counter.
     * @param g Canvas to draw frame over.
     */
    private void drawIndicator(Graphics g) {
        if ((dirtyFlags & 0x08) == 0) {
            return;
        }
        dirtyFlags &= ~0x08;

        // text size
        final int w = smallFont.stringWidth("00");
        final int x = buttonX + 12 + 2 + w + 2;
        final int d = 6;
        // clear previous label
        g.setColor(0xFFFFFF);
        g.fillRect(x, buttonY, d + 1, d + 1);
        // 1 draws a red dot, 3 draws a green right-pointing triangle, and any other value draws a
        // black square.
        switch (indicator) {
        case 1:
            g.setColor(0xFF0000);
            g.fillArc(x, buttonY, d, d, 0, 360);
            break;
        case 3: 
            g.setColor(0x00FF00);
            g.fillTriangle(x, buttonY, x + d, buttonY + d / 2, x, buttonY + d);
            break;
        default:
            g.setColor(0);
            g.fillRect(x, buttonY, d, d);
        	break;
        }
    }

    /**
     * Draw the last video frame and the message over it.
     * @param g Canvas to draw frame over.
     */
    private void drawOverlay(Graphics g) {
        if ((dirtyFlags & 0x04) == 0) {
            return;
        }
        dirtyFlags &= ~0x04;

        // frameImage is null after layout or setScaled until the next setFrame, so no stale frame
        // is drawn.
        if (scaled && frameImage != null) {
        	final int x = width / 2;
            int y = (height - headerHeight + footerHeight + 6) / 2;
        	g.drawImage(frameImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
        }

        drawMessage(g);
    }

    /**
     * Draw all Dashboard GUI elements at given surface. It supposes that 
     * Dashboard layout has been calculated before.
     */
    public final synchronized void paint(Graphics g) {
        // The background must come first, while the dirty mask is still complete. The overlay
        // comes last so the video frame stays on top.
        drawBackground(g);
        drawMessage(g);
        drawSpeed(g);
        drawTemperature(g);
        drawIndicator(g);
        drawLight(g);
        drawLogicBar(g);
        drawMotorBar(g);
        drawMode(g);
        drawDial(g);
        drawOverlay(g);
    }

    /**
     * Set a video frame. The frame is scaled if needed and remembered to be
     * drawn by DashboardRenderer.paint(Graphics g). 
     * @param frame RGB pixels of the received frame.
     */
    public final synchronized void setFrame(int[] frame) {
        int [] pixels = frame;
        // Scale above 1 resamples into the shared buffer. Scale 1 uses the source pixels as they
        // are. Scale 0 drops the frame.
        if (scale > 1) {
        	pixels = this.scaledFrame;
        	ImageUtils.scaleRgb(
        			frame, videoSource.getWidth(), videoSource.getHeight(), 
        			pixels, imageWidth, imageHeight);
        }
        if (scale > 0) {
        	this.frameImage = Image.createRGBImage(pixels, imageWidth, imageHeight, false);
            this.dirtyFlags |= 0x04;
        }
    }

    /**
     * Sets message to be drawn.
     */
    public final synchronized void setMessage(String message) {
    	// Compares references, so an equal string in a new object still marks the message dirty.
    	if (this.message != message) {
    	    this.message = message;
            this.dirtyFlags |= 0x01;
        }
    }

    /**
     * Sets pad segment selection.
     */
    public final synchronized void setHighlight(int segmentIndex) {
        if (selectedSegment != segmentIndex) {
            this.selectedSegment = segmentIndex;
            this.dirtyFlags |= 0x02;
        }
    }

    /**
     * Sets direction indicator.
     */
    public final synchronized void setIndicator(int direction) {
        if (indicator != direction) {
            indicator = direction;
            dirtyFlags |= 0x08;
        }
    }

    /**
     * Getter for this module of model index of command selection.
     */
    public final synchronized int getModeIndex() {
        // modeIndex holds the base mode 0..2, plus MODE_COUNT while learning. The modulo returns
        // the base mode in both cases.
        return modeIndex % MODE_COUNT;
    }

    /**
     * Sets next command selection (cyclic).
     */
    public final synchronized int nextMode() {
    	// This also leaves learning mode. For example, 4 gives (1 + 1) % 3 = 2.
    	modeIndex = (modeIndex % MODE_COUNT + 1) % MODE_COUNT;
        dirtyFlags |= 0x10;
        return modeIndex;
    }

	public final synchronized boolean isLearning() {
		return modeIndex >= MODE_COUNT;
	}

	/**
	 * Toggle the learning mode on/off.
	 */
	public final synchronized void toggleLearning() {
		if (modeIndex < MODE_COUNT) {
			// For example, base mode 1 becomes 4, and toggling again returns it to 1.
			this.modeIndex += MODE_COUNT;
		} else {
			this.modeIndex = this.modeIndex % MODE_COUNT;
		}
        this.dirtyFlags |= 0x10;
	}

    /**
     * Getter for this module of driving speed.
     */
    public final synchronized int getSpeed() {
        return speed;
    }

    /**
     * Sets motion level.
     */
    public final synchronized void setSpeed(int speed) {
        if (this.speed != speed) {
            this.speed = speed;
            this.dirtyFlags |= 0x20;
        }
    }

    /**
     * Sets light flag.
     */
    public final synchronized void setLightOn(boolean isLightOn) {
        if (lightOn != isLightOn) {
            lightOn = isLightOn;
            dirtyFlags |= 0x40;
        }
    }

    /**
     * Sets logic level.
     */
    public final synchronized void setLogicLevel(int level) {
        if (logicLevel != level) {
            logicLevel = level;
            dirtyFlags |= 0x80;
        }
    }

    /**
     * Sets motors level.
     */
    public final synchronized void setMotorLevel(int level) {
        if (motorLevel != level) {
            motorLevel = level;
            dirtyFlags |= 0x100;
        }
    }

    /**
     * Sets temperature.
     */
    public final synchronized void setTemperature(int temp) {
        if (temperature != temp) {
            temperature = temp;
            dirtyFlags |= 0x200;
        }
    }

    /**
     * Change scaling settings. Next layout call will use this set value.
     * @param isScaled True to show the scaled video frame.
     */
    public final void setScaled(boolean isScaled) {
        // Not synchronized, and it takes effect only at the next layout. The old frame is dropped
        // because its size may no longer match.
        this.scaled = isScaled;
        this.frameImage = null;
    }
}
