/*
 * Draws strings as fixed 7x11 cells cut from one glyph strip image, placing each character 7 px to
 * the right of the one before. A character listed in GLYPH_MAPPINGS takes column 20 plus its slot,
 * and any other character is treated as a decimal digit at column 10 plus the digit. fontSize
 * selects the row, and measureText gives the matching width of 7 px per character.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapTextRenderer
{
    private static final int GLYPH_WIDTH = 7;
    private static final int GLYPH_HEIGHT = 11;
    private static final int LETTER_COLUMNS_START = 10;
    private static final int SYMBOL_COLUMNS_START = 20;
    // symbol slot and the character it stands for
    private final byte[][] GLYPH_MAPPINGS = {
        {0, 58},
        {1, 47}
    };
    private Image image;
    private int size;

    public BitmapTextRenderer(MBook book)
    {
        size = 0;
        image = null;
        // The strip is loaded once here; size is set afterwards from the mapping count and bounds
        // the lookup in findGlyphIndex.
        image = book.utils.loadImage("/mth.fo/mth.nuf/mth.nf");
        size = GLYPH_MAPPINGS.length;
    }

    public final void drawText(Graphics g, String text, int x, int y, byte style, byte fontSize)
    {
        int i = text.length();
        for(int j = 0; j < i; j++)
        {
            char c = text.charAt(j);
            // digits are always taken from the second digit set
            int digitSet = 1;
            int k = findGlyphIndex(c);
            int l = 0;
            switch(k)
            {
            case -1: 
                // Example: '5' gives column 15, so source x = 105. An unmapped non-digit gives -1
                // from Character.digit, which falls to column 9, source x = 63.
                int digit = Character.digit(c, 10);
                switch(digitSet)
                {
                case 0: 
                	l = digit * GLYPH_WIDTH;
                    break;

                case 1: 
                	l = (LETTER_COLUMNS_START + digit) * GLYPH_WIDTH;
                    break;

                default: 
                    break;

                }
                break;

            default: 
                // Example: mapping slot 1 gives column 21, so source x = 147.
                l = (SYMBOL_COLUMNS_START + k) * GLYPH_WIDTH;
                break;

            }
            // The source row is fontSize * 11, so fontSize 2 reads from y = 22.
            g.drawRegion(image, l, fontSize * GLYPH_HEIGHT, GLYPH_WIDTH, GLYPH_HEIGHT, 0, x + j * GLYPH_WIDTH, y, 0);
        }

    }

    /**
     * Linear scan that returns the first slot whose character matches, or -1 so that drawText uses
     * the digit path.
     */
    private int findGlyphIndex(char c)
    {
        for(int i = 0; i < size; i++)
            if(c == (char)GLYPH_MAPPINGS[i][1])
                return i;

        return -1;
    }

    public static int measureText(String text)
    {
        return text.length() * GLYPH_WIDTH;
    }
}
