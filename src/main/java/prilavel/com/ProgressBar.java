/*
 * Draws a horizontal bar: a background rectangle at the full size, then a fill whose width is
 * value percent of it.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
    private short posX;
    private short posY;
    private short width;
    private short height;
    private byte value;
    private boolean isVisible;

    public ProgressBar(MBook mBook) {
        this.value = 0;
        this.isVisible = false;
    }

    public final void setPosition(short x, short y) {
        this.posX = x;
        this.posY = y;
    }

    public final void setSize(short w, short h) {
        this.width = w;
        this.height = h;
    }

    public final void setPercent(byte value) {
        this.value = value;
    }

    /**
     * Returns the full bar width, not the filled part.
     */
    public final short getFillWidth() {
        return this.width;
    }

    public final void paint(Graphics g) {
        g.setColor(AppConfig.barBackground);
        g.setStrokeStyle(0);
        g.fillRect(this.posX, this.posY, this.width, this.height);
        g.setColor(AppConfig.barFill);
        // Integer math truncates: width 120 at 33 percent gives 3960 / 100 = 39 pixels.
        g.fillRect(this.posX, this.posY, this.value * this.width / 100, this.height);
    }
}
