package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * On-screen keys for touch screens. The search canvas gets letters, digits or symbols from the
 * key maps, the page number and phone number screens a digit pad; a key released where it was
 * pressed is handed to the screen as the byte codes that screen reads.
 */
public final class VirtualKeypad
{

    /**
     * Each array has 48 slots, one per key of a single layout. addKey does not check the bound, so
     * a layout with more than 48 keys throws ArrayIndexOutOfBoundsException.
     */
    public VirtualKeypad(MBook book)
    {
        this.book = book;
        // Starts on the Persian map, so the symbol layout (-127) has a row 1 to read even before
        // any letter layout has been set.
        letterMap = AppConfig.PERSIAN_KEY_MAP;
        keyCode = new byte[48];
        keyPos = new byte[48];
        keyGlyph = new byte[48];
        keyText = new String[48];
        count = 0;
        pressed = -1;
    }

    /**
     * Screen ids as MBook.setCurrent gives them: 3 the search canvas (it starts in Persian
     * letters; the same one coming back from a result page keeps its layout), 8 the reader and
     * 9 the SMS screen (digits and delete); other screens get no keys.
     */
    public final void setScreen(Canvas screen, int screenId)
    {
        this.screen = screen;
        this.screenId = screenId;
        pressed = -1;
        count = 0;
        if(screenId == 3)
        {
            // A different canvas with id 3 always starts in Persian letters (2). Only the canvas
            // that was last shown keeps the mode it had.
            setMode(screen == searchScreen ? mode : 2);
            searchScreen = screen;
        } else
        if(screenId == 8 || screenId == 9)
        {
            // Running d from 1 to 10 and taking d % 10 lays the digits out as 1..9 then 0, the
            // order of a phone pad. The glyph of digit n is -75 + n.
            for(int d = 1; d <= 10; d++)
                addKey((byte)(d % 10), (byte)0, (byte)(-75 + d % 10), null);
            addKey((byte)-8, (byte)0, (byte)0, "Del");
        }
    }

    /**
     * Search canvas layouts: 0 Latin letters (map C), 2 Persian letters (map A), 1 digits, -127
     * the symbols of row 1 of the last letter map. Letters are rows 2..9 without their last entry,
     * which is the key's digit; each key sends {row, 1-based index}.
     */
    public final void setMode(byte mode)
    {
        this.mode = mode;
        count = 0;
        pressed = -1;
        if(mode == 0 || mode == 2)
        {
            letterMap = mode == 0 ? AppConfig.LATIN_KEY_MAP : AppConfig.PERSIAN_KEY_MAP;
            for(int d = 2; d <= 9; d++)
                for(int p = 0; p < letterMap[d].length - 1; p++)
                    addKey((byte)d, (byte)(p + 1), letterMap[d][p], null);
            addKey((byte)0, (byte)1, (byte)0, "_");
            addKey((byte)1, (byte)-1, (byte)0, "123");
            addKey((byte)35, (byte)0, (byte)0, mode == 0 ? "Fa" : "En");
            addKey((byte)-127, (byte)0, (byte)0, "#?");
        } else
        if(mode == -127)
        {
            for(int p = 0; p < letterMap[1].length; p++)
                addKey((byte)1, (byte)(p + 1), letterMap[1][p], null);
            addKey((byte)-127, (byte)0, (byte)0, "#?");
        } else
        if(mode == 1)
        {
            // The search canvas inserts keypad digits from the Latin map, where digit d is the
            // glyph -75 + d of row d.
            for(int d = 1; d <= 10; d++)
            {
                byte[] row = AppConfig.LATIN_KEY_MAP[d % 10];
                int p = 0;
                // Row d of the Latin map must hold the glyph -75 + d, because this scan has no
                // other stop.
                while(row[p] != -75 + d % 10)
                    p++;
                addKey((byte)(d % 10), (byte)(p + 1), row[p], null);
            }
            addKey((byte)1, (byte)-1, (byte)0, "123");
        }
        addKey((byte)-8, (byte)0, (byte)0, "Del");
    }

    private void addKey(byte code, byte pos, byte glyph, String text)
    {
        keyCode[count] = code;
        keyPos[count] = pos;
        keyGlyph[count] = glyph;
        keyText[count] = text;
        count++;
    }

    /**
     * The keys sit above the footer and below the caller's field: the search field is 27 high
     * at the top, the reader's page field and its keypad button end at screenHeight / 2 + 51,
     * the SMS field and button at (screenHeight - 21) / 2 + 25.
     */
    private void place()
    {
        // The search canvas gets 8 columns and the digit pads get 6. The row count rounds up, so
        // 37 keys in 8 columns make 5 rows.
        columns = screenId == 3 ? 8 : 6;
        int rows = (count + columns - 1) / columns;
        int bottom = AppConfig.screenHeight - AppConfig.footerHeight - 1;
        // limit is the first free row below the caller's field, one past its last row. That is 28
        // for the 27-high search field.
        int limit = screenId == 3 ? 28 : screenId == 8 ? AppConfig.screenHeight / 2 + 52 : (AppConfig.screenHeight - 21) / 2 + 26;
        keyWidth = Math.min(AppConfig.screenWidth / columns, 50);
        // A key is one title-font glyph row plus 2 pixels high, shrunk when all rows would not fit
        // between limit and bottom. It is 0 when there are no keys.
        keyHeight = rows == 0 ? 0 : Math.min(book.titrFont.glyphRowHeight[0] + 2, (bottom - limit) / rows);
        // Centres the grid. At 240 wide, 8 keys of 30 or 6 keys of 40 leave no margin; at 176
        // wide, 6 keys of 29 leave 2, so left is 1.
        left = (AppConfig.screenWidth - keyWidth * columns) / 2;
        // The grid is anchored to bottom and grows upwards.
        top = bottom - rows * keyHeight;
    }

    public final void paint(Graphics g)
    {
        place();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        for(int i = 0; i < count; i++)
        {
            int x = left + i % columns * keyWidth;
            int y = top + i / columns * keyHeight;
            g.setColor(i == pressed ? AppConfig.colorSelection : AppConfig.cellColor);
            g.fillRect(x, y, keyWidth, keyHeight);
            g.setColor(AppConfig.cellBorderColor);
            g.drawRect(x, y, keyWidth, keyHeight);
            // clipRect only narrows the clip, so the label is cut at the key's edge. The
            // full-screen setClip below reopens the clip for the next key.
            g.clipRect(x, y, keyWidth, keyHeight);
            if(keyText[i] != null)
            {
                g.setColor(AppConfig.textColor);
                g.drawString(keyText[i], x + keyWidth / 2, y + (keyHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                // one glyph of the title font, centred in its key
                byte[] glyph = { keyGlyph[i] };
                int w = book.titrFont.glyphWidth(keyGlyph[i]);
                book.titrFont.setGraphics(g);
                book.titrFont.setTextBuffer(glyph, 0, 1);
                book.titrFont.reset();
                book.titrFont.setLineWidth(w);
                // Centres the glyph using the font's row height, not the glyph's own height.
                book.titrFont.setOrigin(x + (keyWidth - w) / 2, y + (keyHeight - book.titrFont.glyphRowHeight[0]) / 2);
                book.titrFont.drawText();
            }
            g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        }
    }

    private int keyAt(int x, int y)
    {
        // Layout is recomputed on every hit test, because count and screen size can change between
        // paints.
        place();
        // The count check must come first: with no keys keyHeight is 0, and the division below
        // would fail.
        if(count == 0 || x < left || y < top || x >= left + columns * keyWidth)
            return -1;
        int i = (y - top) / keyHeight * columns + (x - left) / keyWidth;
        // A point in the last row's empty cells, or below the grid, falls on an index of count or
        // more and is no key.
        return i < count ? i : -1;
    }

    public final void pointerPressed(int x, int y)
    {
        pressed = keyAt(x, y);
        if(pressed != -1)
            screen.repaint();
    }

    /**
     * Search canvas: {row, index}, {1, -1} digits on or off, {35, 0} Persian or Latin, {-127, 0}
     * symbols, {-8, 0} delete. Reader and SMS screens: {digit} or {-8}.
     */
    public final void pointerReleased(int x, int y)
    {
        int i = keyAt(x, y);
        // A tap counts only when released on the key it was pressed on; sliding off cancels it.
        boolean hit = i != -1 && i == pressed;
        // The highlight is cleared before the key is handed on, so the next paint shows the key
        // released.
        if(pressed != -1)
        {
            pressed = -1;
            screen.repaint();
        }
        if(hit)
            switch(screenId)
            {
                case 3:
                    ((TextInputCanvas)screen).onVirtualKey(new byte[] { keyCode[i], keyPos[i] });
                    break;
                case 8:
                    ((ReaderCanvas)screen).handleInput(new byte[] { keyCode[i] });
                    break;
                case 9:
                    ((MessageCanvas)screen).onRemoteKey(new byte[] { keyCode[i] });
                    break;
            }
    }

    private MBook book;
    private Canvas screen;
    private int screenId;
    private Canvas searchScreen;
    private byte mode;
    private byte[][] letterMap;
    private byte[] keyCode;
    private byte[] keyPos;
    private byte[] keyGlyph;
    private String[] keyText;
    private int count;
    private int pressed;
    private int columns;
    private int keyWidth;
    private int keyHeight;
    private int left;
    private int top;
}
