/*
 * A framed popup box drawn centred over a host screen. The constructor builds the four edge strips
 * once from tiled images; start stores the host, message, icon mode and soft-key layout,
 * optionally schedules a PageTask after delay milliseconds, and asks the host to repaint. paint
 * wraps the text, sizes the box to fit it, and draws background, edges, corners, icon, text and
 * soft keys. stop cancels a scheduled task and repaints the host again; PageTask reaches the host
 * through the static accessors.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupView {

  private MBook book;
  /**
   * Screen to repaint; hostType selects the class it is cast to in notifyHost.
   */
  private Object host;
  private byte hostType;

  private Image frameImage;
  private Image topImage;
  private Image bottomImage;
  private Image rightImage;
  private Image leftImage;
  private Image icon = null;

  private byte[] text = null;
  /**
   * 0 shows the message alone; 1 and 2 load an icon and put a header in front of the text.
   */
  private byte mode = -1;
  /**
   * Selects the soft-key layout drawn at the end of paint; 0 draws none.
   */
  private byte menuType = 0;
  private byte[] alertHeader = new byte[] { 0, 9, 81, 1, 12, -65, -32};
  private byte[] infoHeader = new byte[] { 5, 27, 8, 113, -32};

  private int x = 0;
  private int y = 0;
  /**
   * By default the box leaves a 10-pixel margin on each side when centred; the top and bottom
   * strips are built at this width in the constructor.
   */
  private int width = AppConfig.screenWidth - 20;
  private int height = 0;
  private int padding = 0;
  private short sideWidth;
  private short edgeHeight;

  /**
   * Auto-close delay in milliseconds; zero or less schedules nothing.
   */
  private int delay = -1;
  private Timer timer;
  /**
   * Set when start schedules a task and cleared by stop; while it is set, start schedules no
   * other.
   */
  private PageTask task;

  private GlyphTextRenderer font;

  public PopupView(MBook book) {
    this.book = book;
    this.timer = new Timer();
    this.font = this.book.titrFont;

    try {
      this.frameImage = this.book.utils.loadImage("/mth.al/mth.cr");
      // Each load gives two images: the side pair for left and right, the edge pair for top and
      // bottom.
      Image[] sideImages = book.utils.loadImages("/mth.al/mth.lr", 2, false);
      Image[] edgeImages = book.utils.loadImages("/mth.al/mth.ud", 2, true);
      edgeImages[0].getWidth();
      this.edgeHeight = (short) edgeImages[0].getHeight();
      this.sideWidth = (short) sideImages[0].getWidth();
      sideImages[0].getHeight();
      // Side strips span the full screen height and edge strips the full popup width, so paint
      // only clips them to the current box instead of rebuilding them for each size.
      this.leftImage = Image.createImage(this.sideWidth, AppConfig.screenHeight);
      Graphics graphics = this.leftImage.getGraphics();
      // Filling with imageBackColor first gives any transparent pixels of the tiles that colour.
      graphics.setColor(AppConfig.imageBackColor);
      graphics.fillRect(0, 0, this.leftImage.getWidth(), this.leftImage.getHeight());
      AppUtils.fillWithImage(graphics, sideImages[0], this.sideWidth, AppConfig.screenHeight, 0, 0);
      this.rightImage = Image.createImage(this.sideWidth, AppConfig.screenHeight);
      graphics = this.rightImage.getGraphics();
      graphics.setColor(AppConfig.imageBackColor);
      graphics.fillRect(0, 0, this.rightImage.getWidth(), this.rightImage.getHeight());
      AppUtils.fillWithImage(graphics, sideImages[1], this.sideWidth, AppConfig.screenHeight, 0, 0);
      this.topImage = Image.createImage(this.width, this.edgeHeight);
      graphics = this.topImage.getGraphics();
      graphics.setColor(AppConfig.imageBackColor);
      graphics.fillRect(0, 0, this.topImage.getWidth(), this.topImage.getHeight());
      AppUtils.fillWithImage(graphics, edgeImages[0], this.width, this.edgeHeight, 0, 0);
      this.bottomImage = Image.createImage(this.width, this.edgeHeight);
      graphics = this.bottomImage.getGraphics();
      graphics.setColor(AppConfig.imageBackColor);
      graphics.fillRect(0, 0, this.bottomImage.getWidth(), this.bottomImage.getHeight());
      AppUtils.fillWithImage(graphics, edgeImages[1], this.width, this.edgeHeight, 0, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public final void start(Object host, byte hostType, byte[] message, byte mode, byte menuType, int delay) {
    String path = "/mth.al/";
    this.host = host;
    this.hostType = hostType;
    this.mode = mode;
    this.menuType = menuType;
    this.delay = delay;
    if (this.delay > 0 && this.task == null) {
      this.task = new PageTask(this);
      // Timer.schedule runs the task once after delay milliseconds.
      this.timer.schedule(this.task, this.delay);
    }

    if (this.mode != 0) {
      byte[] header = null;
      switch (this.mode) {
        // Mode 1 uses the "ai" icon with alertHeader. Mode 2 falls through to default after setting
        // its values, which is harmless because default only breaks.
        case 1:
          path = path + "mth.ai";
          header = this.alertHeader;
          break;
        case 2:
          path = path + "mth.ii";
          header = this.infoHeader;
        default:
          break;
      }

      this.icon = this.book.utils.loadImage(path);
      int messageLength = message.length;
      int headerLength = header.length;
      // Example: infoHeader's five bytes plus a 20-byte message give a 25-byte text, header at 0
      // to 4 and message at 5 to 24.
      this.text = new byte[messageLength + headerLength];
      // the header bytes go in front of the message
      System.arraycopy(header, 0, this.text, 0, headerLength);
      System.arraycopy(message, 0, this.text, headerLength, messageLength);
    } else {
      // Mode 0 keeps a reference to the caller's array rather than a copy.
      this.text = message;
    }

    this.notifyHost();
  }

  public final void resetWidth(int newWidth) {
    this.width = 160;
  }

  public final void setPadding(int padding) {
    // Zero or negative values are ignored and the previous padding stays.
    if (padding > 0) {
      this.padding = padding;
    }

  }

  public final void stop() {
    if (this.task != null) {
      this.task.cancel();
      // Clearing the field lets the next start schedule a new task.
      this.task = null;
    }

    this.notifyHost();
  }

  public final void paint(Graphics g) {
    int iconHeight;
    if (this.mode != 0) {
      iconHeight = this.icon.getHeight();
    } else {
      // Without an icon, a fixed 25 pixels takes its place in the box height.
      iconHeight = 25;
    }

    // the frame image holds the four corners, each a quarter of it
    int cornerW = this.frameImage.getWidth() / 2;
    int cornerH = this.frameImage.getHeight() / 2;
    this.font.setGraphics(g);
    // Text may span the box width minus both side strips; sideWidth << 1 is twice sideWidth.
    this.font.setLineWidth(this.width - (this.sideWidth << 1));
    // Passes how many text lines fit in the screen height.
    this.font.setSegmentCount(AppConfig.screenHeight / this.font.textHeight);
    this.font.setTextBuffer(this.text, 0, this.text.length);
    this.font.wrapText();
    // Box height follows the wrapped text: 3 lines of 14 pixels with no padding and no icon give
    // 3*14 + 0 + 25 = 67.
    this.height = this.font.lineCount * this.font.textHeight + this.padding + iconHeight;
    // Centring example: a 176-pixel screen and a 156-pixel box give x = 10.
    this.x = (AppConfig.screenWidth - this.width) / 2;
    this.y = (AppConfig.screenHeight - this.height) / 2;
    // clipRect intersects with the current clip, so each strip below is clipped to its own area
    // and setClip restores the full screen before the next one.
    g.clipRect(this.x, this.y, this.width, this.height);
    g.setColor(AppConfig.popupBackColor);
    g.fillRect(this.x, this.y, this.width, this.height);
    // Top and bottom strips are clipped to leave the corner widths free at both ends; the side
    // strips leave the corner heights free.
    g.clipRect(this.x + cornerW, this.y, this.width - cornerW * 2, this.topImage.getHeight());
    g.drawImage(this.topImage, this.x + cornerW, this.y, 0);
    g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    g.clipRect(this.x, this.y + cornerH, this.leftImage.getWidth(), this.height - cornerH * 2);
    g.drawImage(this.leftImage, this.x, this.y + cornerH, 0);
    g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    g.clipRect(this.x + this.width - cornerW, this.y + cornerH, this.leftImage.getWidth(), this.height - cornerH * 2);
    // The right strip is aligned by its own width to the box's right edge.
    g.drawImage(this.rightImage, this.x + this.width - this.rightImage.getWidth(), this.y + cornerH, 0);
    g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    g.clipRect(this.x + cornerW, this.y + this.height - cornerH, this.width - cornerW * 2, this.bottomImage.getHeight());
    g.drawImage(this.bottomImage, this.x + cornerW, this.y + this.height - this.bottomImage.getHeight(), 0);
    g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    // Corners are drawn after the strips so they cover the strip ends: top-left, bottom-left,
    // top-right, then bottom-right.
    AppUtils.drawCorner(g, this.frameImage, this.x, this.y, this.x, this.y, cornerW, cornerH);
    AppUtils.drawCorner(g, this.frameImage, this.x, this.y + this.height - cornerH * 2, this.x, this.y + this.height - cornerH, cornerW, cornerH);
    AppUtils.drawCorner(g, this.frameImage, this.x + this.width - cornerW * 2, this.y, this.x + this.width - cornerW, this.y, cornerW, cornerH);
    AppUtils.drawCorner(g, this.frameImage, this.x + this.width - cornerW * 2, this.y + this.height - cornerH * 2, this.x + this.width - cornerW, this.y + this.height - cornerH, cornerW, cornerH);
    if (this.mode != 0) {
      // The icon sits 5 pixels inside the inner top-left corner of the frame.
      g.drawImage(this.icon, this.x + 5 + this.sideWidth, this.y + 5 + this.edgeHeight, 0);
    }

    this.font.setGraphics(g);
    this.font.reset();
    // Text starts just inside the left strip and 5 pixels below the box top.
    this.font.setOrigin(this.x + this.sideWidth, this.y + 5);
    this.font.drawText();
    g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
    if (this.menuType != 0) {
      // Each layout passes its own triple to drawSoftKeys; 4 and 5 share one, and any other value
      // draws nothing.
      switch (this.menuType) {
        case 1:
          this.book.mainMenu.drawSoftKeys(g, (byte) 1, (byte) 0, (byte) 0);
          return;
        case 2:
          this.book.mainMenu.drawSoftKeys(g, (byte) 0, (byte) 0, (byte) 2);
          return;
        case 3:
          this.book.mainMenu.drawSoftKeys(g, (byte) 1, (byte) 0, (byte) 2);
          return;
        case 4:
        case 5:
          this.book.mainMenu.drawSoftKeys(g, (byte) 0, (byte) 0, (byte) 0);
          break;
        default:
          break;
      }
    }
  }

  private void notifyHost() {
    // Only hostType 3, 8, 9, 10 and 11 trigger a repaint; any other value does nothing.
    switch (this.hostType) {
      case 3:
        ((TextInputCanvas) this.host).repaint();
        break;
      case 8:
        ((ReaderCanvas) this.host).repaint();
        break;
      case 9:
        ((MessageCanvas) this.host).repaint();
        break;
      case 10:
        ((PassageForm) this.host).repaint();
        break;
      case 11:
        ((BlinkingView) this.host).repaint();
    }

  }

  public final int getWidth() {
    return this.width;
  }

  /**
   * Static accessor for PageTask, which needs the host after the popup closes.
   */
  static byte getHostType(PopupView view) {
    return view.hostType;
  }

  static Object getHost(PopupView view) {
    return view.host;
  }
}
