/*
 * Lays out and draws byte-coded text from a bitmap font strip, with each code's glyph spanning two
 * consecutive glyphOffsets entries. Bytes count as codes 0..255: 223 separates words, 224 and 246
 * end lines, and 233..240 are zero-width marks drawn near the last letter. layoutLines writes wrap
 * markers into the caller's text array and fills a window pageStart..pageEnd of linesPerPage
 * lines, with justification data in lineSpacings. nextLine and prevLine slide that window by one
 * line, and drawPage draws it. Callers set the font, width and height, then call setText,
 * resetLayout, setGraphics and setOrigin before drawing.
 */
package prilavel.com;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

    private Image fontImage;
    public byte linesPerPage;
    /**
     * X position of each glyph in the font strip; a code's width is the next entry minus its own.
     */
    private short[] glyphOffsets;
    /**
     * Held by reference, so layout writes its -32 and -10 markers straight into the array passed
     * to setText.
     */
    private byte[] text;
    private byte pendingMode = 0;
    public byte  lineHeight = (byte)14;
    protected boolean endReached = false;
    private int baseY = 0;
    private int originX = 0;
    /**
     * Inclusive byte range of the visible lines; after layout, pageEnd sits on the break that ends
     * the bottom line, or on endIndex.
     */
    private int pageStart;
    private int pageEnd;
    /**
     * Number of lines scrolled past the top of the text; nextLine caps it at lineCount minus
     * linesPerPage.
     */
    public int pageCounter;
    private int drawX;
    private int drawY;
    private int justifyStep = 0;
    private int lineWidth = 0;
    private int viewHeight = 0;
    public int lineCount;
    private int startIndex;
    private int endIndex;
    private Graphics graphics = null;
    /**
     * Rows of start index, end index and letter count; highlightIndex is the last used row, or -1
     * when the list is empty.
     */
    private int[][] highlightRanges = null;
    /**
     * One row per visible line, holding the number of word separators and the slack pixels to
     * spread over them; row 0 is the top line.
     */
    private int[][] lineSpacings;
    private boolean justifyEnabled = true;
    private short highlightIndex = -1;
    /**
     * Glyph heights for font size index 0..3; a line's height is the chosen entry plus 2.
     */
    public byte [] largeLineHeights = {0x1C,0x23,0x28,0x2F};
    public byte [] smallLineHeights = {0x10,0x15, 0x18,0x1A};
    private boolean useLargeFont = false;
    private short breakCount = 0;
    private MBook app;
    /**
     * Code of the last letter drawn, which drawChar uses to look up how far to raise a following
     * mark; it is -1 until a letter is drawn.
     */
    private int lastSpecialIndex = -1;
    /**
     * Two bytes per preceding letter code: marks 236 and 238 use the second byte, and the other
     * marks use the first.
     */
    private byte[] charYOffsets;
    private boolean highlighting = false;

    public TextRenderer(MBook midl)  {
        this.app = midl;
        this.highlightRanges = new int[1000][3];

    }

    public final byte[] getText() {
        return this.text;
    }

    /**
     * Loads the strip image and glyph offsets for fontIndex in 0..3; each font owns a
     * 512-byte block of the info table.
     */
    private void loadFontSet(byte fontIndex) {
        try {
            // Set first because lineHeight, the image name and both table offsets all read this
            // global index.
            AppConfig.fontSizeIndex = fontIndex;
            this.lineHeight =(byte)((this.smallLineHeights[AppConfig.fontSizeIndex])+2);
            this.fontImage = this.app.utils.loadImage("/mth.fo/mth.nf/mth.nf" + (AppConfig.fontSizeIndex+1));
            InputStream in = this.getClass().getResourceAsStream("/mth.fo/mth.nf/mth.info");
            byte[] dbIndex = new byte[in.available()];
            in.read(dbIndex);
            in.close();
            // For example, a 2048-byte info file gives 256 offsets, and font 2 reads them from
            // bytes 1024..1535.
            this.glyphOffsets = new short[dbIndex.length / 8];
            int start = AppConfig.fontSizeIndex * 512;
            for (int x = 0; x < this.glyphOffsets.length; x++) {
                this.glyphOffsets[x] = AppUtils.decodeShort(dbIndex[start + x * 2], dbIndex[start + x * 2 + 1]);
            }
            in = this.getClass().getResourceAsStream("/mth.fo/mth.nf/mth.erab");
            dbIndex = new byte[in.available()];
            in.read(dbIndex);
            in.close();
            // Takes a quarter of the file per font, which matches the 512-byte block step for a
            // 2048-byte file.
            this.charYOffsets = new byte[dbIndex.length / 4];
            start = AppConfig.fontSizeIndex * 512;
            for (int x = 0; x < this.charYOffsets.length; x++) {
                this.charYOffsets[x] = dbIndex[start + x];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not lay out. endIdx is exclusive: 100 makes byte 99 the last one, and 0 leaves endIndex
     * at -1, which layoutLines treats as empty text.
     */
    public final void setText(byte[] text, int startIdx, int endIdx) {
        this.text = text;
        this.startIndex = 0;
        this.endIndex = endIdx - 1;
        this.pageStart=0;
        this.pageEnd = this.endIndex;
    }

    /**
     * Called at the start of each layout; layoutLines turns justification back on only when at
     * least one line fits the view height.
     */
    public final void clearJustify() {
        this.justifyEnabled = false;
        this.lineSpacings = null;
    }

    /**
     * Returns {separator count, slack pixels} for bytes startIndex..endIndex inclusive. Slack is
     * lineWidth minus the widths of all non-mark bytes plus one extra separator. Example:
     * lineWidth 200, content 170 and separator width 4 give slack 200 - 174 = 26.
     */
    private int[] measureLine(byte[] str, int startIndex, int endIndex) {
        int[]  results = new int[]{0,0};

        int addedSpaces = 0;
        int wordsWidth = 0;
        int lineLength = this.lineWidth;
        wordsWidth = wordsWidth + this.charWidth(-33);
        for (int i = startIndex; i <= endIndex; ++i) {
            if (str[i] == -33) {
                ++addedSpaces;
            } else if (str[i] == -10) {
                // A line ending in a -10 break returns {0, 0}, so it is drawn without
                // justification.
                addedSpaces = 0;
                wordsWidth = lineLength;
                break;
            }
            // Bytes -23..-16 (codes 233..240) are excluded, so diacritics take no width.
            if (str[i] >= -15 || str[i] <= -24) {
                wordsWidth += this.charWidth(str[i]);
            }
        }
        results[0]=addedSpaces;
        results[1]=lineLength - wordsWidth;
        return results;
    }

    // Marks soft line breaks (-32) and hard line breaks (-10) in the text, then lays out the first page
    private void layoutLines(int beginIdx, int finishIdx) {
        clearJustify();
        int lines = 0;
        int largeLetterCount = 0;
        int breakPos = 0;
        int ccode = 0;
        int chWidth = 0;
        // xCoor is the width still free on the current line, and chWidth is the width of the word
        // being collected, including its closing separator.
        int xCoor = this.lineWidth;
        this.breakCount = 0;
        for (int i = beginIdx; i <= finishIdx; ++i) {
            ccode = this.text[i];
            if (ccode < 0) {
                ccode += 256;
            }
            // Marks add no width, but a single mark switches the whole text to the taller line
            // height below.
            if (ccode >= 233 && ccode <= 240) {
                ++largeLetterCount;
                continue;
            }
            chWidth += charWidth(ccode);
            // An existing break closes the line; if the word before it overflows, the previous
            // separator also becomes a soft break, adding a line.
            if (ccode == 224 || ccode == 246) {
                ++lines;
                if (xCoor - chWidth < 0) {
                    ++lines;
                    this.text[breakPos] = -32;
                    ++this.breakCount;
                }
                // Both break codes are normalised to -10, so inside the range a -32 afterwards
                // marks only wraps made here.
                this.text[i] = -10;
                breakPos = i;
                chWidth = 0;
                xCoor = this.lineWidth;
                ++this.breakCount;
                continue;
            }
            if (ccode != 223) {
                continue;
            }
            // Example: with lineWidth 100, a first word plus separator of 60 leaves xCoor 40. A
            // second word of 50 gives leftover -10, so the first separator becomes -32 and the new
            // line starts with xCoor 100 - 50 = 50.
            int leftover = xCoor - chWidth;
            if (leftover < 0) {
                this.text[breakPos] = -32;
                ++lines;
                ++this.breakCount;
                breakPos = i;
                xCoor = this.lineWidth - chWidth;
                chWidth = 0;
                continue;
            }
            xCoor -= chWidth;
            breakPos = i;
            chWidth = 0;
        }
        // The last word has no separator after it but is checked the same way.
        int leftover = xCoor - chWidth;
        if (leftover < 0) {
            this.text[breakPos] = -32;
            ++lines;
            ++this.breakCount;
        }
        // A finishIdx below 0 means empty text and zero lines.
        if (finishIdx >= 0) {
            this.lineCount = lines + 1;
        } else {
            this.lineCount = 0;
        }
        // Example: fontSizeIndex 1 and viewHeight 230 give 230 / (21 + 2) = 10 lines per page, or
        // 230 / (35 + 2) = 6 when a mark is present.
        if (largeLetterCount > 0) {
            this.lineHeight =(byte)(this.largeLineHeights[AppConfig.fontSizeIndex]+2);
            this.setLinesPerPage((byte) (this.viewHeight / this.lineHeight));
            this.useLargeFont = true;
        } else {
            this.lineHeight =(byte)((this.smallLineHeights[AppConfig.fontSizeIndex])+2);
            this.setLinesPerPage((byte) (this.viewHeight / this.lineHeight));
            this.useLargeFont = false;
        }
        this.endReached = false;
        // For empty text, pageEnd ends one below pageStart, so drawPage draws nothing.
        if (this.endIndex < 0) {            
            this.pageEnd = this.pageStart = this.startIndex;
            this.pageEnd --;            
            return;
        }
        this.pageEnd = this.pageStart = this.startIndex;
        this.pageCounter = 0;
        // linesPerPage is 0 when viewHeight is smaller than one line. The window then spans the
        // whole text and lineSpacings stays null, so nothing is justified.
        if (this.linesPerPage != 0) {
            this.lineSpacings= new int[this.linesPerPage][2];
            justifyEnabled = true;            
            for (int line = 1; line <= this.linesPerPage; ++line) {
                int i;
                // Scans to the break that ends this line, or to endIndex for the last line.
                for (i = this.pageEnd; this.text[i] != -32 && this.text[i] != -10 && i < this.endIndex; ++i) {
                }
                int[] lineVals = measureLine(this.text, this.pageEnd, i);
                
                this.lineSpacings[line-1][0] = lineVals[0];
                this.lineSpacings[line-1][1] = lineVals[1];
                this.pageEnd = i + 1;
                // The final line is stored with zero separators so it is drawn without
                // justification.
                if (i == this.endIndex) {
                    this.pageEnd = this.endIndex + 1;
                    this.endReached = true;                    
                    this.lineSpacings[line-1][0] = 0;
                    this.lineSpacings[line-1][1] = 0;
                    
                    break;
                }
            }
            // Moves pageEnd back from the first byte of the next line onto the break that ends the
            // last visible line.
            --this.pageEnd;
        } else {
            this.pageEnd = this.endIndex;
        }
    }

    /**
     * Accepts signed bytes or codes 0..255. Separators take a quarter of their strip width and
     * both break codes take none; for example, offsets 40 and 56 at entries 223 and 224 give a
     * separator width of 4.
     */
    public final int charWidth(int charCode) {
        if (charCode < 0) {
            charCode += 256;
        }        
        int result =this.glyphOffsets[charCode + 1] - this.glyphOffsets[charCode];
        if (charCode == 223) {
            result /= 4;                    
        }
        else if (charCode == 224 || charCode == 246) {
            result = 0;
        }     
        return result;
    }

    /**
     * Walks pageStart..pageEnd with a pen position. Left to right, it draws at the pen and then
     * advances; right to left, it starts at originX + lineWidth, moves left by the width and draws
     * there.
     */
    public final void drawPage() {
        int ex = 0;
        int rem = 0;
        int currLine = 0;
        // extra width per space and leftover pixels used to justify the current line
        if (this.lineSpacings != null && this.lineSpacings[0][0] != 0 && this.justifyEnabled) {
            ex = this.lineSpacings[0][1] / this.lineSpacings[0][0];
            rem = this.lineSpacings[0][1] % this.lineSpacings[0][0];
        }
        int y = this.baseY + 1;
        int xPos = (!AppConfig.rightToLeft) ? this.originX : (this.originX + this.lineWidth);
        this.setDrawPos(xPos, y);
        for (int i = this.pageStart; i <= this.pageEnd; ++i) {
            int ch = this.text[i];
            if (ch < 0) {
                ch += 256;
            }

            // The box is painted before the glyph, so the glyph stays visible on top of it.
            this.drawCharHighlight(this.graphics, i);

            if (ch == 224 || ch == 223 || ch == 246) {
                if (ch == 224 || ch == 246) {
                    // Each break moves on to the next row of lineSpacings; rows at or past
                    // linesPerPage add no spacing.
                    ++currLine;

                    rem = 0;
                    ex = 0;

                    if (this.justifyEnabled && this.lineSpacings != null && currLine < this.linesPerPage
                            && this.lineSpacings[currLine][0] != 0) {
                        ex = this.lineSpacings[currLine][1] / this.lineSpacings[currLine][0];
                        rem = this.lineSpacings[currLine][1] % this.lineSpacings[currLine][0];
                    }
                    y += this.lineHeight;
                    xPos = (!AppConfig.rightToLeft) ? this.originX : this.originX + this.lineWidth;
                    this.setDrawPos(xPos, y);
                    continue;
                }
                // Separators are not drawn; they move the pen by their width plus ex, plus one
                // more pixel while rem lasts. Example: slack 26 over 5 separators gives ex 5 and
                // rem 1, so with width 4 the first separator takes 10 pixels and the others take
                // 9.
                if (AppConfig.rightToLeft) {
                    xPos = xPos - this.charWidth(ch) - ex;
                    if (rem > 0) {
                        xPos--;
                        rem--;
                    }
                } else {
                    xPos = xPos + this.charWidth(ch) + ex;
                    if (rem > 0) {
                        xPos++;
                        rem--;
                    }
                }
                this.setDrawPos(xPos, y);
                continue;
            }
            // Marks are drawn at the pen without moving it and do not change lastSpecialIndex.
            if (ch >= 233 && ch <= 240)
            {
                this.setDrawPos(xPos, y);
                this.drawChar(this.fontImage, ch, this.graphics);
                continue;
            }


            if (AppConfig.rightToLeft)
            {
                xPos = xPos - this.charWidth(ch);
                this.setDrawPos(xPos, y);
                this.drawChar(this.fontImage, ch, this.graphics);
            }
            else
            {
                this.drawChar(this.fontImage, ch, this.graphics);
                xPos = xPos + this.charWidth(ch);
                this.setDrawPos(xPos, y);


            }
            // Only letters reach this point, so marks look up their raise by the letter just
            // drawn.
            this.lastSpecialIndex = ch;
        }
    }

    /**
     * Also empties the highlight list, which relayout keeps; both restart the window at the top of
     * the text.
     */
    public final void resetLayout() {
        this.baseY = 0;
        this.endReached = false;
        this.highlightIndex = -1;
        this.layoutLines(this.startIndex, this.endIndex);
    }

    public final void relayout() {
        this.baseY = 0;
        this.endReached = false;
        this.layoutLines(this.startIndex, this.endIndex);
    }

    /**
     * Steps through 0, 1, 2, 3 and back to 0. lineSpacings and the break markers in text keep the
     * old widths until layoutLines runs again.
     */
    public final void cycleFontSize() {
        byte nextFont = (byte) ((AppConfig.fontSizeIndex + 1) % 4);
        this.loadFontSet(nextFont);
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.baseY = y;
    }

    public final void setGraphics(Graphics graph) {
        this.graphics = graph;
    }

    private void setDrawPos(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    /**
     * Copies the strip region that starts at glyphOffsets[idx], using the code's width and the
     * large glyph height. Example: mark 236 after letter 100 is raised by charYOffsets[201].
     */
    private void drawChar(Image src, int idx, Graphics graph) {        
        byte imageHeight = this.largeLineHeights[AppConfig.fontSizeIndex];
        int imageWidth = this.charWidth(idx);
        int y = this.drawY;
        // diacritics are raised according to the preceding letter
        if (idx >= 233 && idx <= 240 && this.lastSpecialIndex != -1)
        {
            if (idx == 236 || idx == 238) {
                y -= this.charYOffsets[(this.lastSpecialIndex << 1)+1];
            } else {
                y -= this.charYOffsets[this.lastSpecialIndex << 1];    
            }
        }
        graph.drawRegion(src, this.glyphOffsets[idx], 0, imageWidth, imageHeight, 0, this.drawX, y, 0);
    }    

     /**
      * Moves lineSpacings rows by one to follow a scroll. With linesPerPage 3, forward copies row
      * 1 to 0 and row 2 to 1, freeing the last row; backward copies row 1 to 2 and row 0 to 1,
      * freeing row 0. The caller refills the freed row.
      */
     private void shiftJustify(boolean forward)
     {
         int step = forward ? 1:-1;
         int linePtr = 1;

         if (!forward)
         {
             linePtr = this.linesPerPage -2;
         }

         for (int i=1; i <this.linesPerPage; ++i )
         {
             this.lineSpacings[linePtr -step][0] = this.lineSpacings[linePtr][0];
             this.lineSpacings[linePtr -step][1] = this.lineSpacings[linePtr][1];
             linePtr += step;
         }
     }

    public final boolean nextLine() {
        if (!this.endReached) {
            // Example: lineCount 12 and linesPerPage 10 allow two scrolls; the third sees 10 + 2 +
            // 1 = 13 > 12 and returns false.
            if (this.linesPerPage + this.pageCounter + 1 > this.lineCount) {
                return false;
            }
            ++this.pageCounter;
            // Moves pageStart past the break that ends the top line.
            int i = this.pageStart;
            while (this.text[i] != -32 && this.text[i] != -10) {
                ++i;
            }
            this.pageStart = i + 1;
            // The new bottom line runs from just after the old pageEnd to the next break or
            // endIndex.
            i = this.pageEnd + 1;
            while (this.text[i] != -32 && this.text[i] != -10 && i < this.endIndex) {
                ++i;
            }
            int[] lineVals = measureLine(this.text, this.pageEnd + 1, i);
            if (this.lineSpacings != null)
            {
                if(justifyEnabled)
                {
                    shiftJustify(true);
                    this.lineSpacings[this.linesPerPage - 1][0] = lineVals[0];
                    this.lineSpacings[this.linesPerPage - 1][1] = lineVals[1];
                }
            }
            // Reaching endIndex leaves the last row unjustified, as in the first layout.
            if ((this.pageEnd = i) == this.endIndex) {
                this.endReached = true;
                this.pageEnd = this.endIndex;
                if (this.justifyEnabled)
                {
                    this.lineSpacings[this.linesPerPage - 1][0] = 0;
                    this.lineSpacings[this.linesPerPage - 1][1] = 0;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false at the top, where pageCounter is 0.
     */
    public final boolean prevLine() {
        if (this.pageCounter != 0) {

            int j;
            --this.pageCounter;
            int lineEnd = this.pageStart;

            // When the byte before pageStart is a break and so is the byte before that (or
            // pageStart is 1), the line above is empty or starts at 0, so pageStart steps back one
            // byte. Otherwise it walks back to the break before that line.
            if (
                ((this.text[this.pageStart-1] != -32) && (this.text[this.pageStart-1] != -10))
                || (this.pageStart != 1 && (this.text[this.pageStart-2] != -32) && (this.text[this.pageStart-2] != -10))
                )
            {
                int i = this.pageStart-2;
                lineEnd = i+1;
                while (i > 0 && this.text[i] != -32 && this.text[i] != -10)
                {
                    i--;
                }

                this.pageStart=i+1;

                // Without this step, a first line with no break before it would start at byte 1
                // instead of byte 0.
                if ((i == 0)&&(!((this.text[i] == -32)||(this.text[i] == -10))))
                {
                     this.pageStart=i;
                }
            }
            else
            {
                --this.pageStart;
            }

            int []lineVals = this.measureLine(this.text, this.pageStart, lineEnd);
            // Drops the bottom line by moving pageEnd back to the break before its old position.
            for (j = this.pageEnd - 1; this.text[j] != -32 && this.text[j] != -10; --j) {}
            this.pageEnd = j;
            
            if (this.lineSpacings != null) {
                if (justifyEnabled)
                {
                    shiftJustify(false);

                    this.lineSpacings[0][0] = lineVals[0];
                    this.lineSpacings[0][1] = lineVals[1];
                }
                
            }
            if (this.endReached) {
                this.endReached =false;
            }
            return true;
        }
        return false;

    }

    /**
     * Only the count is reset; the rows keep their old values until they are overwritten.
     */
    public final void clearHighlights(int pendingMode) {
        this.highlightIndex =  -1;
    }

    /**
     * -1 maps to 0, the no-paging case in layoutLines; other values are cast to byte.
     */
    public final void setLinesPerPage(int value) {
        if (value != -1) {
            this.linesPerPage =(byte) value;
        } else {
            this.linesPerPage =0;
     }
    }

    public final void setLineWidth(int width) {
        this.lineWidth = width;
    }

    public final void setViewHeight(int height) {
        this.viewHeight = height;
    }

    public final int getPageStart() {
        return this.pageStart;
    }

    public final void setFontSize(byte size) {
        loadFontSet(size);
    }

    /**
     * Adds a range, or updates the row with the same start. That row is replaced only when the new
     * letter count is at least the stored one, so a shorter duplicate is dropped. Once all 1000
     * rows are used, further ranges are ignored.
     */
    public final void addHighlight(int startIdx, int endIdx, int pendingMode) {
        if (this.highlightIndex >= this.highlightRanges.length - 1) {
            return;
        }
        for (int found = 0; found <=  this.highlightIndex; ++found) {
            if (this.highlightRanges[found][0] != startIdx) {
                continue;
            }
            if (this.highlightRanges[found][2] <= pendingMode) {
                this.highlightRanges[found][0] = startIdx;
                this.highlightRanges[found][1] = endIdx;
                this.highlightRanges[found][2] = pendingMode;
            }
            return;
        }
        ++this.highlightIndex;
        this.highlightRanges[this.highlightIndex][0] = startIdx;
        this.highlightRanges[this.highlightIndex][1] = endIdx;
        this.highlightRanges[this.highlightIndex][2] = pendingMode;
    }

    /**
     * Returns 9999999 when the list is empty.
     */
    public final int getMinHighlightStart() {
        int min = 9999999;
        for (int i = 0; i <= this.highlightIndex; ++i) {
            if (this.highlightRanges[i][0] >= min) {
                continue;
            }
            min = this.highlightRanges[i][0];
        }
        return min;
    }

    /**
     * Collects the indices of -32 and -10 bytes, in ascending order, into an array of breakCount
     * entries; returns null when layout recorded no breaks.
     */
    public final short[] getBreakPositions() {
        short index = 0;
        short[] breaks = null;
        if (this.breakCount > 0) {
            breaks = new short[this.breakCount];
            for (int i = 0; i < this.text.length; ++i) {
                if (this.text[i] != -32 && this.text[i] != -10) {
                    continue;
                }
                breaks[index] =(short)i;
                ++index;
            }
        }
        return breaks;
    }

    public final boolean isLargeFont() {
        return this.useLargeFont;
    }

    /**
     * Starts a live selection in row 0 and drops any ranges added before it; drawCharHighlight
     * then shades each character from the start to the end set by extendHighlight.
     */
    public final void startHighlight(int startIdx) {
        this.highlighting = true;
        this.highlightIndex = 0;
        this.highlightRanges[this.highlightIndex][0] = startIdx;
        this.highlightRanges[this.highlightIndex][1] = startIdx;
    }

    /**
     * Updates the end of the current row; highlightIndex must be 0 or more, as startHighlight sets
     * it.
     */
    public final void extendHighlight(int endIdx) {
        this.highlightRanges[this.highlightIndex][1] = endIdx;
    }

    /**
     * Ends the live selection and empties the list.
     */
    public final void stopHighlight() {
        this.highlighting = false;
        
        this.highlightIndex =  -1;
    }

    /**
     * During a live selection, each character inside row highlightIndex gets its own box.
     * Otherwise, at the byte where a stored range starts, one box covers the number of letters in
     * that range's third column.
     */
    private void drawCharHighlight(Graphics graph,int i) {

            short chWidth;

            int boxHeight = this.smallLineHeights[AppConfig.fontSizeIndex]+6;

            int boxY = this.drawY;

            // With the large line height, the box uses the full glyph height at drawY; otherwise
            // it starts 6 pixels lower with the small height plus 6.
            if (this.useLargeFont)
            {
                boxHeight = this.largeLineHeights[AppConfig.fontSizeIndex];
            }
            else
            {
                boxY += 6;
            }


            if (this.highlighting)
            {
                if (
                 (this.highlightRanges[this.highlightIndex][0]<= i)&&
                 this.highlightRanges[this.highlightIndex][1]>= i
                 )
                {
                    graph.setColor(AppConfig.colorSelection);
                    // drawX is the right edge here in right-to-left mode, so the box extends left
                    // by the char width; left to right it is the left edge.
                    graph.fillRect(AppConfig.rightToLeft ? this.drawX-this.charWidth(this.text[i]) : this.drawX , boxY ,this.charWidth(this.text[i]) ,boxHeight  );
                }
            }
            else
            {
                for(short range=0; range <= this.highlightIndex; range++)
                {
                    if( this.highlightRanges[range][0] == i)
                    {
                        graph.setColor(AppConfig.colorSelection);

                        // advance over the given number of letters, diacritics not counted
                        int ch = 0;
                        int chPos = i;
                        while (ch < this.highlightRanges[range][2])
                        {
                            if ((this.text[chPos] < -23) ||(this.text[chPos] >= 0))
                            {
                                ch++;
                            }
                            chPos++;
                        }

                        chWidth = this.app.utils.measureWidth(text, i, chPos);

                        // In large-font or right-to-left mode, the box extends left from drawX;
                        // left to right at the small height, it uses the large glyph height.
                        if (this.useLargeFont)
                        {
                            graph.fillRect(this.drawX-chWidth , this.drawY ,
                              chWidth , this.largeLineHeights[AppConfig.fontSizeIndex] );
                        }
                        else if (!AppConfig.rightToLeft)
                        {
                            graph.fillRect(this.drawX , this.drawY ,
                            chWidth , this.largeLineHeights[AppConfig.fontSizeIndex]);
                        }
                        else
                        {
                           graph.fillRect(this.drawX-chWidth , this.drawY+6 ,
                             chWidth , this.smallLineHeights[AppConfig.fontSizeIndex]);
                        }
                    }
                }
            }
    }
}
