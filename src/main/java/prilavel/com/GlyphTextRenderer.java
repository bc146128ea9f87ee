/*
 * Renders a byte-coded text page with glyphs cut from a font strip image, wrapping lines to a
 * fixed width and optionally justifying them. loadResources must run first, since it loads the two
 * strip images and the x offset of each glyph. setTextBuffer, setLineWidth, setSegmentCount and
 * setOrigin then configure a page. wrapText rewrites break bytes in the shared buffer, counts
 * lines, stores each line's gap count and spare width in segmentMetrics, and narrows start..end to
 * the bytes that fit; drawText then walks start..end left to right or right to left, widening word
 * gaps from those metrics.
 */
package prilavel.com;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphTextRenderer {
    public int lineCount;
    private MBook Application;
    private Graphics graphics;
    private Image[] imageTex;

    public Image currentImage;

    /**
     * Only element 0 is read; it is the strip's row height, used as the glyph height and, plus 2,
     * as the line height.
     */
    public byte[] glyphRowHeight;
    /**
     * Glyph x offsets in the strip, indexed by unsigned byte value; a glyph's width is the next
     * offset minus its own, so glyphWidth needs an entry at tag + 1.
     */
    short[] glyphOffsets;

    /**
     * Upper bound on the lines wrapText lays out and justifies; zero keeps the whole range and
     * skips justification.
     */
    private byte segmentCount;

    private int drawX;

    private int startX;
    private int pageStart;
    private int pageEnd;
    private int start;
    private int end;
    private int currentLine;

    private int textBaselineY;

    private int drawY;
    /**
     * One row per laid-out line: [0] is the word gap count and [1] the spare pixels to spread over
     * those gaps; a row of zeros leaves the line unjustified.
     */
    private int[][] segmentMetrics;

    /**
     * Held by reference and rewritten in place by wrapText; 224 and 246 end lines, 223 is a word
     * gap, and 233..240 are drawn without advancing.
     */
    private byte[] textBuffer;
    private byte marker;

    private int width;

    private short wordWrapCount;

    public byte textHeight;
    private int lastKey;

    /**
     * Set false by reset and true only when wrapText builds segmentMetrics; drawText justifies
     * only while it is true.
     */
    private boolean wrapText;

    public GlyphTextRenderer(MBook app)
    {
        graphics = null;
        segmentCount = 0;
        currentImage = null;
        marker = 0;

        textHeight = 14;

        startX = 0;
        end = 0;
        lastKey = 0;

        lineCount = 0;
        segmentMetrics = null;
        wrapText = true;
        glyphRowHeight = new byte[1];
        glyphRowHeight[0] = 32;
        glyphOffsets = null;
        wordWrapCount = 0;
        this.Application = app;
        imageTex = new Image[2];
    }

    public final void setActive(boolean flag)
    {
        // true selects the first strip loaded, false the second.
        currentImage = flag?imageTex[0]:imageTex[1];
    }

    public final void setTextBuffer(byte buff[], int index, int len)
    {
        textBuffer = buff;
        pageStart = index;
        // pageEnd is len - 1 whatever index is, so len acts as an exclusive end position; len 0
        // gives -1, which wrapText treats as an empty page.
        pageEnd = len - 1;
        start = pageStart;
        end = pageEnd;
    }

    public final void reset()
    {
        wrapText = false;
        segmentMetrics = null;
    }

    public final int glyphWidth(int tag)
    {
        // Buffer bytes are signed, so values 128..255 arrive negative and are shifted back into
        // 0..255.
        if(tag < 0)
            tag += 256;
        int w = glyphOffsets[tag + 1] - glyphOffsets[tag];
        // The word gap 223 is a quarter of its strip width, and the line breaks 224 and 246 take
        // no width; offsets 100 and 108 around 223 give 8 / 4 = 2 pixels.
        if(tag == 223)
            w /= 4;
        else if(tag == 224 || tag == 246)
            w = 0;
        return w;
    }

    public final void drawText()
    {
        int i = 0;
        int tag= 0;
        int step = 0;
        // Drawing starts one pixel below the origin y.
        int y = textBaselineY + 1;
        int k = start;
        int tag2;
        int left;
        if (AppConfig.rightToLeft)
            left = startX + width;
        else
            left = startX;
        if (segmentMetrics != null && segmentMetrics[0][0] != 0 && wrapText)
        {
            step = segmentMetrics[0][1] / segmentMetrics[0][0];
            i = segmentMetrics[0][1] % segmentMetrics[0][0];
        }
        setDrawPos(left, y);
        for(; k <= end; k++)
        {
            tag2 = textBuffer[k];
            if(tag2 < 0)
                tag2 += 256;

            if(tag2 != 224 && tag2 != 223 && tag2 != 246)
            {
                // marks in this range are drawn at the current position without advancing
                if(tag2 >= 233 && tag2 <=240)
                {
                    setDrawPos(left, y);
                    drawGlyph(currentImage, tag2, graphics);
                }
                else
                {
                    // Right to left moves back by the glyph's width before drawing, so the glyph
                    // ends at the previous position; left to right draws first and then advances.
                    if(AppConfig.rightToLeft) {
                        left = left - glyphWidth(tag2);
                        setDrawPos(left, y);
                        drawGlyph(currentImage, tag2, graphics);
                    } else {
                        drawGlyph(currentImage, tag2, graphics);
                        left = left + glyphWidth(tag2);
                    }
                }
            }else if(tag2 == 224 || tag2 == 246){
                    // On a line break, tag becomes the next line's index, and that line's metrics
                    // are loaded only if justification is on and the row exists with a nonzero gap
                    // count; y then drops by textHeight and x returns to the line's starting edge.
                    step = 0;
                    i = 0;
                    tag++;
                    if(wrapText && segmentMetrics != null && tag < segmentCount && segmentMetrics[tag][0] != 0)
                    {
                        step = segmentMetrics[tag][1] / segmentMetrics[tag][0];
                        i = segmentMetrics[tag][1] % segmentMetrics[tag][0];
                    }
                    y += textHeight;
                    if(AppConfig.rightToLeft)
                        left = startX + width;
                    else
                        left = startX;
                    setDrawPos(left, y);
                } else {
                    if(tag2 != 223)
                        continue;
                    // word gap: spread the spare line width over the gaps
                    if(!AppConfig.rightToLeft)
                    {
                        left = left + glyphWidth(tag2);
                        left = left + step;
                        if(i > 0)
                        {
                            left++;
                            i--;
                        }
                    } else {
                        left = left - glyphWidth(tag2);
                        left = left - step;
                        if(i > 0)
                        {
                            left--;
                            i--;
                        }
                    }
                }
                // Records the pen position after each byte handled, so the next glyph or mark is
                // drawn there.
                setDrawPos(left, y);
        }
    }

    public final void wrapText()
    {
        // This overwrites the y from setOrigin, so setOrigin must be called after wrapText for its
        // y to take effect.
        textBaselineY = 0;
        int firstIndex = pageStart;
        int lastIndex = pageEnd;

        int index = firstIndex;
        // Clears old justification, so a page with segmentCount 0 is drawn unjustified.
        reset();
        int i = 0;
        int segmentIndex = 0;
        int totalWidth = 0;
        int availableWidth = width;
        wordWrapCount = 0;
        // First pass: totalWidth sums the current word, availableWidth is what is left on the
        // line, segmentIndex is the last break point seen, and i counts breaks.
        for(int a = index; a <= lastIndex; a++){
            int tag = textBuffer[a];
            if(tag < 0)
                tag += 256;
            if(tag >= 233 && tag <=240)
                continue;
            totalWidth += glyphWidth(tag);
            if(tag == 224 || tag == 246)
            {
                i++;
                if(availableWidth - totalWidth < 0)
                {
                    i++;
                    textBuffer[segmentIndex] = -32;
                    wordWrapCount++;
                }
                textBuffer[a] = -10;
                segmentIndex = a;
                totalWidth = 0;
                availableWidth = width;
                wordWrapCount++;
            } else if(tag == 223)
            {
                // A word that overflows the remaining width puts a soft break on the previous gap
                // and starts the new line with this word's width used; width 100 with 20 left and
                // a 30-pixel word leaves 100 - 30 = 70.
                if(availableWidth - totalWidth < 0)
                {
                    textBuffer[segmentIndex] = -32;
                    i++;
                    wordWrapCount++;
                    segmentIndex = a;
                    availableWidth = width - totalWidth;
                    totalWidth = 0;
                } else
                {
                    availableWidth -= totalWidth;
                    segmentIndex = a;
                    totalWidth = 0;
                }
            }
        }
        // The text after the last gap is checked for overflow in the same way.
        if(availableWidth - totalWidth < 0)
        {
            textBuffer[segmentIndex] = -32;
            i++;
            wordWrapCount++;
        }
        // lineCount is the number of breaks plus one, or 0 when lastIndex is 0 or less.
        if(lastIndex > 0)
            lineCount = i + 1;
        else
            lineCount = 0;
        if(pageEnd < 0)
        {
            // With an empty page, end is -1, so drawText draws nothing.
            start = pageStart;
            this.end = -1;
        } else
        {
            start = end = pageStart;
            currentLine = 0;
            if(segmentCount != 0)
            {
                // Second pass: for up to segmentCount lines, find where each line ends and record
                // its gap count and spare width.
                segmentMetrics = new int[segmentCount][2];
                wrapText = true;
                for(int k = 1; k <= segmentCount; k++)
                {
                    // Stops at the next soft or hard break or at pageEnd, whichever comes first.
                    for(segmentIndex = end; textBuffer[segmentIndex] != -32 && textBuffer[segmentIndex] != -10 && segmentIndex < pageEnd; segmentIndex++) {
                    }
                    // count the word gaps of this line and the width left over
                    int gapCount = 0;
                    int lineWidth = width;
                    int[] lineMetrics = {0, 0};
                    // usedWidth starts at one gap's width, so that much is kept back from the
                    // spare width.
                    int usedWidth = 0 + glyphWidth(-33);
                    for(int b = end; b <= segmentIndex; b++){
                            if(textBuffer[b] == -33)
                                gapCount++;
                            else if(textBuffer[b] == -10)
                            {
                                // A hard break ends a paragraph, so its line gets zero gaps and
                                // zero spare and is drawn unjustified.
                                gapCount = 0;
                                usedWidth = lineWidth;
                                break;
                            }
                            // Bytes from -23 to -16 (233..240) are skipped, so zero-advance marks
                            // add no width.
                            if(textBuffer[b] >= -15 || textBuffer[b] <= -24)
                                usedWidth += glyphWidth(textBuffer[b]);

                    }
                    lineMetrics[0] = gapCount;
                    // Width 120 with 110 used and 3 gaps stores {3, 10}.
                    lineMetrics[1] = lineWidth - usedWidth;
                    segmentMetrics[k - 1][0] = lineMetrics[0];
                    segmentMetrics[k - 1][1] = lineMetrics[1];
                        // The next line begins just after the break byte.
                        end = segmentIndex + 1;
                    // Reaching pageEnd ends the page early; its last line keeps zero metrics and
                    // stays unjustified.
                    if(segmentIndex == pageEnd)
                    {
                        end = pageEnd + 1;
                        segmentMetrics[k - 1][0] = 0;
                        segmentMetrics[k - 1][1] = 0;
                        break;
                    }
                }
                // This makes end inclusive: it is the last byte drawText draws.
                this.end--;
            } else
            {
                // With no segment count, the whole page is drawn unjustified.
                end = pageEnd;
            }
        }
    }

    private void setDrawPos(int x, int y)
    {
        drawX = x;
        this.drawY = y;
    }

    private void drawGlyph(Image image, int tag, Graphics g)
    {
        int glyphHeight = glyphRowHeight[0];
        int glyphWidth = glyphWidth(tag);
        int glyphX = glyphOffsets[tag];

        // Copies the glyph's column of the strip, from its offset at full row height, with no
        // transform and anchor 0, which MIDP treats as top-left.
        g.drawRegion(image, glyphX, 0, glyphWidth, glyphHeight, 0, drawX, drawY, 0);
    }

    public final void setSegmentCount(int segCount)
    {
        // -1 is stored as 0, which makes wrapText keep the whole range and skip justification; the
        // byte cast means counts must stay within 0..127.
        if(segCount != -1)
            segmentCount = (byte)segCount;
        else
            segmentCount = 0;
    }

    public final void setLineWidth(int width)
    {
        this.width = width;
    }

    public final void loadResources(byte byte0) {
        try
        {
            // The line height is the glyph row height plus 2 pixels, 34 with the default 32.
            textHeight = (byte)(glyphRowHeight[0] + 2);
            currentImage = imageTex[0] = Application.utils.loadImage("/mth.fo/mth.tf/mth.tf");

            imageTex[1] = Application.utils.loadImage("/mth.fo/mth.tf/mth.tfw");
            // glyph x offsets in the font strip, two bytes each
            InputStream input = getClass().getResourceAsStream("/mth.fo/mth.tf/mth.info");
            // This relies on available() reporting the whole resource. Any failure is only printed
            // and leaves glyphOffsets unset.
            byte offsetBytes[] = new byte[input.available()];
            input.read(offsetBytes);
            input.close();
            // Each offset takes two bytes, combined by AppUtils.decodeShort; an odd trailing byte
            // is ignored.
            glyphOffsets = new short[offsetBytes.length / 2];
            for(int i =0; i < glyphOffsets.length; i++)
            {
                glyphOffsets[i] = AppUtils.decodeShort(offsetBytes[0 + (i << 1)], offsetBytes[0 + (i << 1) + 1]);
            }

        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void setOrigin(int x, int y)
    {
        startX = x;
        textBaselineY = y;
    }

    public final void setGraphics(Graphics g)
    {
        graphics = g;
    }

}
