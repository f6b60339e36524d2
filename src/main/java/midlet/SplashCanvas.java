package midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.config.ConfigStore;
import midlet.graphics.ImageUtils;
import midlet.graphics.ShapePainter;

public final class SplashCanvas extends Canvas {
    private Image logo;
    private Image introImage;
    private String versionText;
    private int contentTop;
    private int logoWidth;
    private int logoHeight;
    private int introHeight;
    private int titleHeight;
    private int smallFontHeight;
    private int screenWidth;
    private int screenHeight;
    private int copyrightWidth;
    private Font titleFont;
    private Font smallFont;
    private boolean hasTitle;
    private boolean hasLogo;
    private boolean hasCopyright;
	private String caption; 

    public SplashCanvas(String caption, String version) {
        if (!ConfigStore.isNokia6600 && !ConfigStore.isSonyEricsson) {
            setFullScreenMode(true);
        }
		this.caption = caption; 
        // No space is added, so version "1.0" becomes "Ver1.0".
        versionText = new StringBuffer("Ver").append(version).toString();
        logo = ImageUtils.loadImage( "/robotech-logo.png");
        introImage = ImageUtils.loadImage( "/robot-intro.png");
        introHeight = introImage.getHeight();
        logoHeight = logo.getHeight();
        logoWidth = logo.getWidth();
    }

    protected final void showNotify() {
        layout();
        repaint();
    }

    protected final void hideNotify() {
        // The fonts are released while hidden; the layout call in showNotify creates them again.
        smallFont = null;
        titleFont = null;
    }

    protected final void sizeChanged(int width, int height) {
        layout();
        repaint();
    }

    private void layout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        titleFont = ShapePainter.fitFont("Mobile Control", Font.FACE_SYSTEM, Font.STYLE_BOLD, screenWidth, 0);
        smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleHeight = titleFont.getHeight();
        smallFontHeight = smallFont.getHeight();
        copyrightWidth = smallFont.stringWidth( "Copyright 2006");
        contentTop = screenHeight - introHeight;
        hasTitle = false;
        if (contentTop >= 4 + titleHeight) {
            contentTop -= 4 + titleHeight;
            hasTitle = true;
        }
        hasLogo = false;
        hasCopyright = false;
        if (contentTop >= 4 + logoHeight) {
            contentTop -= 4 + logoHeight;
            hasLogo= true;
            hasCopyright= true;
        } else if (contentTop >= 4 + smallFontHeight) {
            contentTop -= 4 + smallFontHeight;
            hasCopyright= true;
        }
        // Half of the leftover space becomes the top offset, which centres the block vertically.
        contentTop /= 2;
    }

    public final void paint(Graphics graphics) {
        // Full-screen mode is applied here and layout rerun, so the stored size and positions
        // match the canvas after the switch.
        if (!ConfigStore.isNokia6600 && ConfigStore.isSonyEricsson) {
            setFullScreenMode(true);
            layout();
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect( 0, 0, screenWidth, screenHeight);
        graphics.setColor( 0);
        int x = screenWidth / 2;
        int y = contentTop;
        graphics.drawImage( introImage, x, y, Graphics.TOP | Graphics.HCENTER);
        y += introHeight + 4;
        if (hasTitle) {
            graphics.setFont( titleFont);
            graphics.drawString("Mobile Control", x, y, Graphics.TOP | Graphics.HCENTER);
            y += titleHeight + 4;
        }
        int halfX = x;
        if (hasCopyright) {
            halfX -= (copyrightWidth + 4) / 2;
        }
        if (hasLogo) {
            x = halfX - (logoWidth + 4) / 2;
            graphics.drawImage( logo, x, y, Graphics.TOP | Graphics.LEFT);
            halfX = x + (logoWidth + 4);
            y += (logoHeight - smallFontHeight) / 2;
        }
        if (hasCopyright) {
            graphics.setFont( smallFont);
            graphics.drawString("Copyright 2006", halfX, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont( smallFont);
        graphics.drawString(versionText, screenWidth - 4, 4, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(caption, 4, 4, Graphics.TOP | Graphics.LEFT);
    }
}
