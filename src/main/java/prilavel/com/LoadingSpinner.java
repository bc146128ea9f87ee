/*
 * Loading screen. paint clears to the background color, draws two captions from byte buffers
 * through the book's GlyphTextRenderer, then draws a filled pie of the set RGB color behind the
 * centered image. The pie sweeps clockwise from the top by angle degrees. start schedules one
 * SpinnerTask at 500 ms intervals, tick advances the angle and repaints the current canvas, and
 * reset retargets the spinner to another canvas and sets the angle back to 0.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingSpinner extends Thread
{

    public LoadingSpinner(Canvas canvas, MBook book, int steps)
    {
        angle = 0;
        radius = 10;
        task = null;
        myStep = steps;
        this.canvas = canvas;
        // The center is taken from the shared AppConfig screen size, which setScreenSize also
        // writes.
        centerX = AppConfig.screenWidth / 2;
        centerY = AppConfig.screenHeight / 2;
        this.book = book;
        font = book.titrFont;
        myTimer = new Timer();
    }

    public final void reset(Canvas canvas, int stepNum)
    {
        this.canvas = canvas;
        myStep = stepNum;
        centerX = AppConfig.screenWidth / 2;
        centerY = AppConfig.screenHeight / 2;
        angle = 0;
    }

    /**
     * Must be called before paint, which reads the image. The pie diameter is the image width plus
     * radius, so a 40 px image gives a 50 px pie that shows 5 px past each side.
     */
    public final void setImage(Image imageParam, int r, int g, int b)
    {
        image = imageParam;
        imageWidth = image.getWidth();
        diameter = imageWidth + radius;
        red = r;
        green = g;
        blue = b;
    }

    public final void paint(Graphics g)
    {
        g.setColor(AppConfig.backgroundColor);
        g.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);

        // caption above the spinner
        byte topCaption[] = {
                10, 12, -33, 54, 1, 108, -33, 2, 1, 12, 106, 60, 0, 12, 30, -33, -51, -51, -51 };
        // The measured width centers the caption horizontally and sets the line width for drawing.
        short topCaptionWidth = book.utils.textWidth(topCaption, 0, topCaption.length);
        int x = (AppConfig.screenWidth - topCaptionWidth) / 2;
        // Example: screen 320 high, centerY 160, image 40 high, text 16 high gives (320 - 140 -
        // 16) / 2 - 50 = 32.
        int y = (AppConfig.screenHeight - (centerY - image.getHeight() / 2) - font.textHeight) / 2 - 50;
        System.out.println(" _x :" + x + " _y :" + y);
        font.setGraphics(g);
        font.setSegmentCount(1);
        font.setTextBuffer(topCaption, 0, topCaption.length);
        font.setLineWidth(topCaptionWidth);
        font.setOrigin(x, y);
        font.drawText();

        // caption below the spinner
        byte bottomCaption[] = {
                24, 66, 58, 113, -33, 24, 22, 1, 32, 69, 31 };
        short bottomCaptionWidth = book.utils.textWidth(bottomCaption, 0, bottomCaption.length);
        int x1 = (AppConfig.screenWidth - bottomCaptionWidth) / 2;
        // With the same numbers, (320 + 140 - 16) / 2 + 40 = 262, which places this caption below
        // the image.
        int y1 = (AppConfig.screenHeight + (centerY - image.getHeight() / 2) - font.textHeight) / 2 + 40;
        System.out.println(" _x :" + x1 + " _y :" + y1);
        font.setGraphics(g);
        font.setSegmentCount(1);
        font.setTextBuffer(bottomCaption, 0, bottomCaption.length);
        font.setLineWidth(bottomCaptionWidth);
        font.setOrigin(x1, y1);
        font.drawText();

        g.setColor(red, green, blue);
        // Start angle 90 is the top, and the negative arc length makes the sweep clockwise as
        // angle grows.
        g.fillArc(centerX - diameter / 2, centerY - diameter / 2, diameter, diameter, 90, -angle);
        g.drawImage(image, centerX - image.getWidth() / 2, centerY - image.getHeight() / 2, 0);
    }

    public final void setScreenSize(int w, int h)
    {
        // This writes the shared AppConfig values, so other code reading the screen size sees the
        // change.
        AppConfig.screenHeight = h;
        AppConfig.screenWidth = w;
        centerX = AppConfig.screenWidth / 2;
        centerY = AppConfig.screenHeight / 2;
    }

    public final void start()
    {
        // The null check means the timer is scheduled only once per instance, with the first run
        // after 500 ms.
        if(task == null)
        {
            task = new SpinnerTask(this);
            myTimer.schedule(task, 500L, 500L);
        }
    }

    public final void tick()
    {
        // Integer division: myStep 4 adds 90 degrees per tick, so the circle is full after 4
        // ticks. A myStep of 0 throws ArithmeticException.
        angle += 360 / myStep;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * These static accessors give other classes in the package access to the spinner's private
     * state.
     */
    static short getAngle(LoadingSpinner spinner)
    {
        return spinner.angle;
    }

    static short resetAngle(LoadingSpinner spinner, short newAngle)
    {
        return spinner.angle = 360;
    }

    static short stepAngle(LoadingSpinner spinner, int i)
    {
        return spinner.angle -= 6;
    }

    static Canvas getCanvas(LoadingSpinner spinner)
    {
        return spinner.canvas;
    }

    private Canvas canvas;
    private short angle;
    private short radius;
    private SpinnerTask task;
    private Timer myTimer;
    private int centerX;
    private int centerY;
    private Image image;
    private int diameter;
    private int imageWidth;
    private int red;
    private int green;
    private int blue;
    private int myStep;
    private GlyphTextRenderer font;
    private MBook book;
}
