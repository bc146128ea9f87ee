/*
 * Scroll indicator that maps a pixel scroll position onto a thumb in a vertical track. scrollPos
 * runs from 0 at the top down to the negative minPos, moving by step per scroll; setItems and
 * setSize recompute the geometry and then the thumb, and each scroll method updates thumbOffset,
 * which paint uses. When scale is 2 or less the thumb moves ratio pixels per step; otherwise its
 * offset is the scroll distance divided by scale, with an optional ratio correction.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar {

  /**
   * True only at construction, so the first paint computes the geometry; setItems and setSize
   * recalculate directly.
   */
  private boolean needsRecalc = true;
  private int x = 0;
  private int y = 20;
  private int width = 4;
  private int trackLength = 100;
  private int borderColor = AppConfig.colorFrame;
  private int fillColor = AppConfig.colorFrame;
  /**
   * Zero at the top, negative as the view moves down, never below minPos.
   */
  private int scrollPos = 0;
  private int itemCount = 20;
  private int visibleCount = 10;
  private int step = 20;
  private int range;
  private int minPos;
  private int maxPos;
  private int contentSize;
  private int thumbOffset;
  private int thumbLength;
  private int scale = 1;
  private int ratio = 0;
  private boolean outlined = false;

  public ScrollBar(MBook book) {
  }

  /**
   * When there are no more items than visible rows, range is not positive and paint draws nothing.
   * Each call clears needsRecalc, so paint recalculates at most once.
   */
  private void recalculate() {
    // Example: 20 items, 10 visible, step 20 and track 100 give range 10, minPos -200, maxPos 400,
    // content 200, scale 4, excess 0 and thumbLength 50.
    this.range = this.itemCount - this.visibleCount;
    if (this.range > 0) {
      int adjust = 0;
      this.minPos = -(this.step * this.range);
      this.maxPos = this.step * this.itemCount;
      this.contentSize = this.step * this.visibleCount;
      this.scale = divideRounded(this.maxPos, this.trackLength);
      int excess = divideRounded(this.maxPos - this.trackLength * this.scale, this.scale);
      if (excess != 0) {
        int divisor;
        if ((divisor = Math.abs(this.contentSize / excess)) < 3) {
          divisor = 3;
        }

        adjust = (excess - excess / divisor) / this.scale;
      }

      this.thumbLength = divideRounded(this.contentSize, this.scale) - adjust;
      // The thumb is never shorter than 3 pixels.
      this.thumbLength = this.thumbLength < 3 ? 3 : this.thumbLength;
      if (this.scale <= 2) {
        // Pixels per step: 10 items, 5 visible, step 20 and track 100 give scale 2, thumbLength 50
        // and ratio (100-50)/5 = 10.
        this.ratio = (this.trackLength - this.thumbLength) / this.range;
      } else {
        // In the scale-4 example spare is 0, so ratio stays 0 and updateThumb applies no
        // correction.
        int spare = divideRounded(this.trackLength * this.scale - this.maxPos, this.scale << 1);
        if (spare != 0) {
          this.ratio = divideRounded(this.range, spare);
          this.ratio *= this.step;
        } else {
          this.ratio = 0;
        }
      }
    }

    this.needsRecalc = false;
  }

  public final void paint(Graphics g) {
    if (this.needsRecalc) {
      this.recalculate();
    }

    if (this.range > 0) {
      g.setColor(this.fillColor);
      // The thumb is filled at y plus its offset; the track outline is drawn only when outlined is
      // set.
      g.fillRect(this.x, this.thumbOffset + this.y, this.width, this.thumbLength);
      if (this.outlined) {
        g.setColor(this.borderColor);
        g.drawRect(this.x, this.y, this.width, this.trackLength);
      }
    }
  }

  public final void setOutlined(boolean outlined) {
    this.outlined = false;
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final boolean setSize(int width, int trackLength) {
    this.width = width;
    this.trackLength = trackLength;
    this.recalculate();
    this.updateThumb();
    return true;
  }

  public final void setFillColor(int fillColor) {
    this.fillColor = fillColor;
  }

  public final boolean setItems(int itemCount, int visibleCount, int step) {
    this.itemCount = itemCount;
    this.visibleCount = visibleCount;
    this.step = step;
    this.recalculate();
    this.updateThumb();
    return true;
  }

  public final boolean scrollUp() {
    if (this.scrollPos == 0) {
      return false;
    } else if (this.scrollPos + this.step < 0) {
      this.scrollPos += this.step;
      this.updateThumb();
      return true;
    } else {
      this.scrollPos = 0;
      this.thumbOffset = 0;
      return true;
    }
  }

  public final boolean scrollDown() {
    if (this.scrollPos == this.minPos) {
      return false;
    } else if (this.scrollPos - this.step > this.minPos) {
      this.scrollPos -= this.step;
      this.updateThumb();
      return true;
    } else {
      this.scrollPos = this.minPos;
      this.thumbOffset = this.trackLength - this.thumbLength;
      return true;
    }
  }

  public final boolean scrollTo(int index) {
    // An index past range is clamped: range 10, step 20 and index 12 give scrollPos -200. A
    // negative index is refused and returns false.
    if (index > this.range) {
      index = this.range;
    }

    if (index < 0) {
      return false;
    } else {
      this.scrollPos = -(index * this.step);
      this.updateThumb();
      return true;
    }
  }

  private void updateThumb() {
    if (this.scale <= 2) {
      // Example with ratio 10 and step 20: scrollPos -40 gives steps -2 and thumbOffset 20.
      int steps = this.scrollPos / this.step;
      this.thumbOffset = -(this.ratio * steps);
    } else {
      // With scale 4, scrollPos -20 gives thumbOffset 5.
      this.thumbOffset = divideRounded(-this.scrollPos, this.scale);
      if (this.ratio != 0) {
        this.thumbOffset -= this.scrollPos / this.ratio;
      }
    }

    // Keeps the thumb inside the track and pins it to the end at the last position, whatever the
    // rounding gave.
    if (this.thumbOffset + this.thumbLength > this.trackLength || this.scrollPos == this.minPos) {
      this.thumbOffset = this.trackLength - this.thumbLength;
    }

  }

  // integer division rounded away from zero when the remainder exceeds half the divisor; 0 for a zero divisor
  private static int divideRounded(int dividend, int divisor) {
    if (divisor == 0) {
      return 0;
    } else {
      // 250 over 100 leaves 50, not above half, so 2; 260 gives 3. A negative dividend leaves a
      // remainder that is never above half, so -260 over 100 gives -2.
      if (dividend % divisor > Math.abs(divisor) / 2) {
        dividend = dividend / divisor + (divisor > 0 ? 1 : -1);
        return dividend;
      } else {
        return dividend / divisor;
      }
    }
  }
}
