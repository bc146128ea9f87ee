/*
 * Draws a selectable list of rows inside a Canvas, where each row is either a byte string or a set
 * of numbers joined with text fragments. A layout call fixes the box and the mode, then
 * setTextItems or setNumericItems counts the items, and paint draws the visible rows with a
 * highlight image behind the selected one. moveUp, moveDown and itemAt change selected, topIndex
 * and rowOffset, which stay related by rowOffset = selected - topIndex. A selected row too wide
 * for its space is scrolled by a ScrollTask on the timer, and drawHighlight repaints only that row
 * from the task's state.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PagedListView {
   private MBook book;
   private ScrollBar scrollBar;
   private GlyphTextRenderer textRenderer;
   private ScrollTask scrollTask;
   private Timer timer;
   private Canvas canvas;
   private Image rowIcon = null;
   /**
    * Two marker images: index 0 is drawn for unmarked slots and index 1 for the marked one.
    */
   private Image[] pageMarkers = null;
   /**
    * -1 means no background box is painted; the value is also painted behind the row image's end
    * caps when that image is built.
    */
   private int highlightColor = -1;
   private int borderColor = -1;
   private short x;
   private short y;
   private short width;
   private short height;
   private short inset;
   private short innerWidth;
   private short rowHeight;
   /**
    * Space beside and below the rows for the scroll bar or page markers; grid mode sizes both from
    * the marker image plus 4 pixels.
    */
   private byte iconWidth = 4;
   private byte iconHeight = 0;
   private short itemCount = 0;
   private short topIndex = 0;
   private short visibleRows = 0;
   /**
    * Row of the selected item within the visible window.
    */
   private short rowOffset = 0;
   private short selected = 0;
   /**
    * In grid mode, how many markers fit down the side, which is the number of items per page;
    * rowCount is the number of pages.
    */
   private byte columnCount = 0;
   private byte rowCount = 0;
   private short totalTextLength = 0;
   /**
    * Each item setter nulls the other array, so only one source is drawn.
    */
   private byte[][] textItems = null;
   private short[][] numericItems = null;
   /**
    * fragments[n] is written before number n of each numeric item; totalTextLength is their summed
    * length.
    */
   private byte[][] fragments = null;
   /**
    * Set through markChanged and cleared by drawHighlight and clear.
    */
   private boolean changed = false;
   private boolean enabled = true;
   private boolean singleLine = false;
   private boolean gridMode = false;
   /**
    * Scroll state kept by saveTask so that restoreTask can resume scrolling at the same offset.
    */
   private byte[] savedState = null;
   private int savedLimit = 0;
   private int savedOffset = 0;

   public PagedListView(MBook book) {
      this.book = book;
      this.textRenderer = this.book.titrFont;
      this.scrollBar = this.book.scrollbar;
      this.timer = new Timer();
      this.pageMarkers = this.book.utils.loadImages("/mth.cn/mth.blt", 2, true);
   }

   private void setSingleLine(boolean singleLine) {
      this.singleLine = singleLine;
      // With neither mode the list keeps these sizes; grid mode sets its own after this.
      this.iconWidth = 4;
      this.iconHeight = 0;
      if(singleLine) {
         this.gridMode = false;
      }

   }

   private void setGridMode(boolean gridMode) {
      this.gridMode = gridMode;
      if(gridMode) {
         this.iconWidth = (byte)(this.pageMarkers[0].getWidth() + 4);
         this.iconHeight = (byte)(this.pageMarkers[0].getHeight() + 4);
         this.singleLine = false;
      }

   }

   public final void setHighlightColor(int color) {
      this.highlightColor = color;
   }

   public final void setBorderColor(int color) {
      this.borderColor = color;
   }

   /**
    * Modes are set first, then the inset box, then buildRowIcon, which needs the width and modes
    * and sets the rowHeight used below. If both flags are true, grid mode wins because setGridMode
    * clears singleLine. The height keeps a strip of iconHeight pixels under the rows for page
    * markers.
    */
   public final void layout(Canvas canvas, short left, short top, short areaWidth, short areaHeight, boolean singleLine, boolean gridMode) {
      this.canvas = canvas;
      this.setSingleLine(singleLine);
      this.setGridMode(gridMode);
      this.x = (short)(left + 4);
      this.y = (short)(top + 4);
      this.width = (short)(areaWidth - 8);
      this.height = (short)(areaHeight - (this.iconHeight + 8));
      this.buildRowIcon();
      this.clear();
      this.scrollBar.setFillColor(AppConfig.colorFrame);
      this.scrollBar.setOutlined(false);
      // The scroll bar occupies an iconWidth-wide strip at the left of the box.
      this.scrollBar.setPosition(this.x, this.y);
      this.scrollBar.setSize(this.iconWidth, this.height);
      // Uses the whole area height; recalculate later recomputes visibleRows from the reduced
      // height and the item count.
      this.visibleRows = (short)(areaHeight / this.rowHeight);
   }

   public final void layoutForItems(Canvas canvas, int count, boolean singleLine, boolean gridMode) {
      if(!AppConfig.fixedMenuWidth) {
         this.width = (short)(AppConfig.screenWidth - (AppConfig.margin << 1));
      } else {
         this.width = (short)(AppConfig.screenWidth * 7 / 9);
      }

      int available = AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight + 10);
      // count is reused as the height in pixels, 45 per item. Example: 3 items give 135 when at
      // least that much space is available; with 100 available, 100.
      if(count * 45 > available) {
         count = available;
      } else {
         count *= 45;
      }

      this.height = (short)count;
      this.x = (short)((AppConfig.screenWidth - this.width) / 2);
      // Centers the box in the space between header and footer, then moves it below the header.
      this.y = (short)((AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight) - this.height) / 2 + AppConfig.headerHeight);
      this.canvas = canvas;
      this.setSingleLine(false);
      this.setGridMode(true);
      // Same inset as layout: 4 pixels on each side, with the marker strip taken off the height.
      this.x += 4;
      this.y += 4;
      this.width -= 8;
      this.height -= this.iconHeight + 8;
      this.buildRowIcon();
      this.clear();
      this.visibleRows = (short)(this.height / this.rowHeight);
   }

   /**
    * paint builds numeric rows from fragments and totalTextLength, so both must be set before
    * numeric items are painted.
    */
   public final void setFragments(byte[][] fragments) {
      this.fragments = fragments;
      this.totalTextLength = 0;

      for(int i = 0; i < this.fragments.length; ++i) {
         this.totalTextLength += this.fragments[i].length;
      }

   }

   /**
    * Replaces the items and stops any scrolling of the old selected row; the selection fields are
    * left as they are.
    */
   public final void setNumericItems(short[][] items) {
      this.numericItems = items;
      this.textItems = null;
      this.cancelTask();
      this.recalculate();
      this.syncScrollBar();
   }

   public final void setTextItems(byte[][] items) {
      this.textItems = items;
      this.numericItems = null;
      this.cancelTask();
      this.recalculate();
      this.syncScrollBar();
   }

   public final boolean isChanged() {
      return this.changed;
   }

   /**
    * Repaints only the selected row for the scrolling text: the row image, then the task's line
    * shifted by its offset, clipped to the space between the row image's end caps. It reads the
    * task's buffer, so a ScrollTask must exist when this is called.
    */
   public final void drawHighlight(Graphics graphics) {
      int rowY = this.y + this.rowOffset * this.rowHeight;
      this.changed = false;
      int left = this.x + 4;
      // Plain mode draws rows at the left edge; single-line and grid modes shift them right past
      // the scroll bar or the markers.
      int rowX = !this.singleLine && !this.gridMode ? left : left + this.iconWidth;

      graphics.drawImage(this.rowIcon, rowX, rowY + (this.rowHeight - this.rowIcon.getHeight()) / 2, 0);
      graphics.clipRect(rowX + this.inset, this.y, this.innerWidth - (this.inset << 1), this.height);
      this.textRenderer.setGraphics(graphics);
      this.textRenderer.setLineWidth(this.innerWidth - 2 * this.inset);
      this.textRenderer.setTextBuffer(ScrollTask.bufferOf(this.scrollTask), 0, ScrollTask.bufferOf(this.scrollTask).length);
      // Text is centered vertically in the row using the renderer's text height.
      if(AppConfig.alignTextWithRow) {
         this.textRenderer.setOrigin(rowX + this.inset + ScrollTask.offsetOf(this.scrollTask), rowY + (this.rowHeight - this.textRenderer.textHeight) / 2);
      } else {
         this.textRenderer.setOrigin(this.x + this.iconWidth + 4 + this.inset + ScrollTask.offsetOf(this.scrollTask), rowY + (this.rowHeight - this.textRenderer.textHeight) / 2);
      }

      this.textRenderer.drawText();
      graphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
   }

   public final void paint(Graphics graphics) {
      int textCount = this.textItems != null?this.textItems.length:0;
      int numericCount = this.numericItems != null?this.numericItems.length:0;
      // Nothing is drawn when there are no items.
      if(textCount != 0 || numericCount != 0) {
         if(this.highlightColor != -1) {
            int boxX = this.x - 4;
            int boxY = this.y - 4;
            int boxWidth = this.width + 8;
            int boxHeight = this.height + this.iconHeight + 8;
            graphics.setColor(this.highlightColor);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 10, 10);
            // The border sits 2 pixels inside the filled box.
            if(this.borderColor != -1) {
               graphics.setColor(this.borderColor);
               graphics.setStrokeStyle(0);
               graphics.drawRoundRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5, 8, 8);
            }
         }

         int left = this.x + 4;
         int rowX = !this.singleLine && !this.gridMode ? left : left + this.iconWidth;

         // The highlight image goes behind the selected row, rowOffset rows down, centered on the
         // row height.
         graphics.drawImage(this.rowIcon, rowX, this.y + (this.rowOffset * this.rowHeight + (this.rowHeight - this.rowIcon.getHeight()) / 2), 0);
         this.textRenderer.setGraphics(graphics);
         this.textRenderer.setLineWidth(this.innerWidth - 2 * this.inset);
         this.textRenderer.setSegmentCount(1);
         // Any earlier scroller stops; the loop below starts a new one only if the selected row is
         // too wide.
         this.cancelTask();
         graphics.clipRect(rowX + this.inset, this.y, this.innerWidth - (this.inset << 1), this.height);

         // Draws visibleRows items from topIndex; recalculate caps visibleRows at the item count.
         for(int index = this.topIndex; index < this.topIndex + this.visibleRows; ++index) {
            byte[] line;
            if(this.textItems != null) {
               line = this.textItems[index];
            } else {
               short[] numbers = this.numericItems[index];
               int digitCount = 0;

               for(int n = 0; n < numbers.length; ++n) {
                  // This size assumes numberToBytes gives as many bytes as Integer.toString gives
                  // characters.
                  digitCount += Integer.toString(numbers[n]).length();
               }

               // Each number is preceded by its text fragment
               byte[] joined = new byte[digitCount + this.totalTextLength];
               int offset = 0;

               // Example: fragments {"No ", ", "} and numbers {4, 12} give "No 4, 12". There must
               // be at least as many fragments as numbers.
               for(int n = 0; n < numbers.length; ++n) {
                  byte[] digits = AppUtils.numberToBytes(numbers[n]);
                  int fragmentLength = this.fragments[n].length;
                  int digitsLength = digits.length;
                  System.arraycopy(this.fragments[n], 0, joined, offset, fragmentLength);
                  System.arraycopy(digits, 0, joined, offset + fragmentLength, digitsLength);
                  offset += fragmentLength + digitsLength;
               }

               line = joined;
            }

            short lineWidth = this.book.utils.textWidth(line, 0, line.length);
            // A selected line wider than the row scrolls
            if(index == this.selected && this.enabled && lineWidth > this.innerWidth - (this.inset << 1)) {
               this.ensureTask();
               ScrollTask.setBuffer(this.scrollTask, line);
               ScrollTask.setOffset(this.scrollTask, 0);
               ScrollTask.setLimit(this.scrollTask, lineWidth);
               // Scrolling starts after 500 ms and steps every 100 ms, from offset 0 up to the
               // line's width.
               this.timer.schedule(this.scrollTask, 500L, 100L);
            }

            if(AppConfig.alignTextWithRow) {
               this.textRenderer.setOrigin(this.inset + rowX, this.y + (index - this.topIndex) * this.rowHeight + (this.rowHeight - this.textRenderer.textHeight) / 2);
            } else {
               this.textRenderer.setOrigin(this.x + this.iconWidth + 4 + this.inset, this.y + (index - this.topIndex) * this.rowHeight + (this.rowHeight - this.textRenderer.textHeight) / 2);
            }

            this.textRenderer.setTextBuffer(line, 0, line.length);
            this.textRenderer.drawText();
         }

         // The clip is widened back to the whole screen so that the scroll bar and markers outside
         // the text area get drawn.
         graphics.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
         if(this.singleLine) {
            this.scrollBar.paint(graphics);
         } else if(this.gridMode) {
            byte page = 0;
            byte markedRow = 0;
            byte rowsOnPage = 0;
            // Turns selected into a page and a slot on it, which works out to page = selected /
            // columnCount and markedRow = selected % columnCount. Example: 4 per page and selected
            // 5 give position 6 % 4 = 2 and page 6 / 4 - 1 + 1 = 1, so markedRow 1; selected 7
            // gives position 0, so page 1, position 4 and markedRow 3.
            if(this.columnCount > 0) {
               byte position = (byte)((this.selected + 1) % this.columnCount);
               page = (byte)((this.selected + 1) / this.columnCount - 1);
               if(position != 0) {
                  ++page;
               } else {
                  position = this.columnCount;
               }

               markedRow = (byte)(position - 1);
               // The last page can hold fewer markers: 10 items at 4 per page on page 2 give 10 -
               // 8 = 2.
               if((rowsOnPage = (byte)(this.itemCount - page * this.columnCount)) > this.columnCount) {
                  rowsOnPage = this.columnCount;
               }
            }

            // Page markers are centered horizontally in the strip under the rows; slot markers are
            // stacked at the left edge and centered vertically.
            int pagesX = this.x + (this.width - this.rowCount * this.iconWidth) / 2;
            int rowsY = this.y + (this.height - rowsOnPage * this.iconHeight) / 2;

            for(int n = 0; n < rowsOnPage; ++n) {
               if(n == markedRow) {
                  graphics.drawImage(this.pageMarkers[1], this.x, rowsY + this.iconHeight * n, 0);
               } else {
                  graphics.drawImage(this.pageMarkers[0], this.x, rowsY + this.iconHeight * n, 0);
               }
            }

            for(int n = 0; n < this.rowCount; ++n) {
               if(n == page) {
                  graphics.drawImage(this.pageMarkers[1], pagesX + this.iconWidth * n, this.y + this.height, 0);
               } else {
                  graphics.drawImage(this.pageMarkers[0], pagesX + this.iconWidth * n, this.y + this.height, 0);
               }
            }
         }

      }
   }

   /**
    * On the last visible row, the window scrolls down one item if any remain; otherwise selection
    * wraps to the first item and the window returns to the top. It always returns true.
    */
   public final boolean moveDown() {
      if(this.rowOffset + 1 >= this.visibleRows) {
         if(this.selected + 1 < this.itemCount) {
            ++this.selected;
            ++this.topIndex;
            this.scrollBar.scrollDown();
         } else {
            this.cancelTask();
            this.resetSelection();
            this.syncScrollBar();
         }
      } else {
         ++this.selected;
         ++this.rowOffset;
      }

      return true;
   }

   /**
    * On the top visible row, the window scrolls up one item, or from the first item wraps to the
    * last, placed on the bottom row. Example: 10 items and 4 visible rows give rowOffset 3,
    * selected 9 and topIndex 6.
    */
   public final boolean moveUp() {
      if(this.selected == this.topIndex) {
         if(this.selected != 0) {
            --this.selected;
            --this.topIndex;
            this.scrollBar.scrollUp();
         } else {
            this.cancelTask();
            this.rowOffset = (short)(this.visibleRows - 1);
            this.selected = (short)(this.itemCount - 1);
            this.topIndex = (short)(this.selected - this.rowOffset);
            this.updateRowOffset();
            this.syncScrollBar();
         }
      } else {
         --this.selected;
         --this.rowOffset;
      }

      return true;
   }

   /**
    * Clamps so that the window never runs past the last item: 10 items, 4 visible rows and index 8
    * give topIndex 6. rowOffset is then derived from selected, which this method does not change.
    */
   public final void scrollTo(short index) {
      this.topIndex = index > this.itemCount - this.visibleRows?(short)(this.itemCount - this.visibleRows):index;
      this.updateRowOffset();
   }

   /**
    * The same outer box as paint's background: the inset and the marker strip are added back.
    */
   public final short[] getBounds() {
      short[] bounds = new short[]{(short)(this.x - 4), (short)(this.y - 4), (short)(this.width + 8), (short)(this.height + this.iconHeight + 8)};
      return bounds;
   }

   public final short getSelected() {
      return this.selected;
   }

   /**
    * Leaves topIndex and rowOffset as they are; updateRowOffset derives rowOffset afterwards.
    */
   public final void setSelected(short selected) {
      this.selected = selected;
   }

   public final short getTopIndex() {
      return this.topIndex;
   }

   public final void setTopIndex(short topIndex) {
      this.topIndex = topIndex;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final short getItemCount() {
      return this.itemCount;
   }

   public final void updateRowOffset() {
      this.rowOffset = (short)(this.selected - this.topIndex);
   }

   public final void resetSelection() {
      this.rowOffset = 0;
      this.topIndex = 0;
      this.selected = 0;
   }

   public final short getVisibleRows() {
      return this.visibleRows;
   }

   /**
    * Called from both layout methods, so a new layout drops the items until a setter is called
    * again.
    */
   private void clear() {
      this.itemCount = 0;
      this.topIndex = 0;
      this.visibleRows = 0;
      this.rowOffset = 0;
      this.selected = 0;
      this.textItems = null;
      this.numericItems = null;
      this.changed = false;
   }

   /**
    * Builds the selected-row background once per layout: the tile image repeated across
    * innerWidth, with a cap image at each end over a fill in highlightColor. inset is the cap
    * width and keeps text inside the caps; rowHeight is the tile height, so every row is one tile
    * high. highlightColor is read here, so a color set after layout reaches the caps only at the
    * next layout.
    */
   private void buildRowIcon() {
      Image[] edges = this.book.utils.loadImages("/mth.cn/mth.osd", 2, false);
      this.inset = (short)edges[0].getWidth();
      Image tile;
      (tile = this.book.utils.loadImage("/mth.cn/mth.oct")).getWidth();
      int tileHeight = tile.getHeight();
      this.innerWidth = (short)(this.width - 8);
      // innerWidth is the box width less 8, and in single-line and grid modes also less iconWidth.
      this.innerWidth = !this.singleLine && !this.gridMode ? this.innerWidth : (short)(this.innerWidth - this.iconWidth);

      this.rowHeight = (short)tileHeight;
      this.rowIcon = Image.createImage(this.innerWidth, tileHeight);
      Graphics graphics;
      AppUtils.fillWithImage(graphics = this.rowIcon.getGraphics(), tile, this.innerWidth, tileHeight, 0, 0);
      graphics.setColor(this.highlightColor);
      graphics.fillRect(0, 0, this.inset, tileHeight);
      graphics.fillRect(this.innerWidth - this.inset, 0, this.inset, tileHeight);
      graphics.drawImage(edges[0], 0, 0, 0);
      graphics.drawImage(edges[1], this.innerWidth - this.inset, 0, 0);
   }

   /**
    * Grid mode shows markers instead of a scroll bar, so the bar is updated only in the other
    * modes.
    */
   private void syncScrollBar() {
      if(!this.gridMode) {
         this.scrollBar.setItems(this.itemCount, this.visibleRows, this.rowHeight);
         this.scrollBar.scrollTo(this.selected);
      }

   }

   public final Image getSelectedMarker() {
      return this.pageMarkers[1];
   }

   /**
    * Recomputes counts after the items change. Text items are counted when there are any,
    * otherwise the numeric ones.
    */
   private void recalculate() {
      this.visibleRows = (short)(this.height / this.rowHeight);
      int textCount = this.textItems != null?this.textItems.length:0;
      int numericCount = this.numericItems != null?this.numericItems.length:0;
      if(textCount > 0) {
         this.itemCount = (short)textCount;
      } else {
         this.itemCount = (short)numericCount;
      }

      // A short list shrinks the window so that paint does not read beyond the items.
      if(this.itemCount < this.visibleRows) {
         this.visibleRows = this.itemCount;
      }

      if(this.gridMode) {
         // columnCount markers fit down the side, and rowCount pages round up. Example: height 100
         // and iconHeight 20 give 5 per page; 12 items give 12 / 5 = 2 plus one for the remainder,
         // so 3 pages.
         this.columnCount = (byte)(this.height / this.iconHeight);
         if(this.itemCount < this.columnCount) {
            this.columnCount = (byte)this.itemCount;
         }

         // The zero check avoids dividing by zero when there are no items.
         if(this.columnCount == 0) {
            this.rowCount = 0;
         } else {
            this.rowCount = (byte)(this.itemCount / this.columnCount);
         }

         if(this.columnCount != 0 && this.itemCount % this.columnCount != 0) {
            ++this.rowCount;
         }
      }

   }

   /**
    * A cancelled TimerTask cannot be scheduled again, so the reference is dropped and ensureTask
    * makes a new one.
    */
   public final void cancelTask() {
      if(this.scrollTask != null) {
         this.scrollTask.cancel();
         this.scrollTask = null;
      }

   }

   /**
    * Saves the running scroller's buffer, limit and offset, then stops it; restoreTask resumes
    * from the same state.
    */
   public final void saveTask() {
      if(this.scrollTask != null) {
         this.savedState = this.scrollTask.getBuffer();
         this.savedLimit = this.scrollTask.getLimit();
         this.savedOffset = this.scrollTask.getOffset();
         this.cancelTask();
      }

   }

   /**
    * Resumes after 10 ms and clears the saved state, so a second call does nothing until saveTask
    * runs again.
    */
   public final void restoreTask() {
      if(this.savedState != null) {
         this.ensureTask();
         ScrollTask.setBuffer(this.scrollTask, this.savedState);
         ScrollTask.setOffset(this.scrollTask, this.savedOffset);
         ScrollTask.setLimit(this.scrollTask, this.savedLimit);
         this.savedState = null;
         this.savedOffset = 0;
         this.savedLimit = 0;
         this.timer.schedule(this.scrollTask, 10L, 100L);
      }

   }

   /**
    * Hit test for a pointer press that selects the row under pointY. Example: y 30, rowHeight 20
    * and pointY 75 give row 2; with topIndex 5 the item is 7. Returns -1 outside the box or below
    * the last item, leaving the selection unchanged.
    */
   public final int itemAt(int pointX, int pointY) {
      if(pointX >= this.x && pointX <= this.x + this.width && pointY >= this.y && pointY <= this.y + this.height) {
         short row;
         if((row = (short)((pointY - this.y) / this.rowHeight)) + this.topIndex < this.itemCount && row < this.visibleRows) {
            this.selected = (short)(row + this.topIndex);
            this.rowOffset = row;
            return this.selected;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Always ends with a fresh, unscheduled ScrollTask, since cancelTask has cleared the old one.
    */
   private void ensureTask() {
      this.cancelTask();
      if(this.scrollTask == null) {
         this.scrollTask = new ScrollTask(this);
      }

   }

   /**
    * Lets other classes set changed; it becomes true whatever value is passed, and true is
    * returned.
    */
   static boolean markChanged(PagedListView list, boolean value) {
      list.changed = true;
      return true;
   }

   /**
    * Lets other classes reach the canvas the list draws on.
    */
   static Canvas getCanvas(PagedListView list) {
      return list.canvas;
   }
}
