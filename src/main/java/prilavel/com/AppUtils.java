package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: image loading and tiling, glyph text widths and positions, and the byte
 * conversions of the resource formats.
 */
public final class AppUtils {

    private MBook book;

    public AppUtils(MBook book) {
        this.book = book;
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Cuts one strip into n equal parts, stacked from top to bottom when stacked is true,
     * otherwise side by side from left to right.
     */
    public final Image[] loadImages(String path, int n, boolean stacked) {
        Image strip = loadImage(path);
        Image[] parts = new Image[n];
        // Integer division: a width that is not a multiple of n loses the rest at the right, so
        // 100 pixels cut 3 ways gives three 33-pixel parts and drops the last column.
        int partWidth = stacked ? strip.getWidth() : strip.getWidth() / n;
        int partHeight = stacked ? strip.getHeight() / n : strip.getHeight();
        for (int i = 0; i < n; i++) {
            parts[i] = Image.createImage(strip, stacked ? 0 : i * partWidth,
                    stacked ? i * partHeight : 0, partWidth, partHeight, 0);
        }
        return parts;
    }

    /**
     * Width of b[start..end) in the title font; marks 233..240 take no width.
     */
    public final short textWidth(byte[] b, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            // Masking reads the byte as 0..255; without it codes above 127 would be negative and
            // would never fall in the 233..240 range.
            int tag = b[i] & 0xFF;
            if (tag < 233 || tag > 240) {
                width += book.titrFont.glyphWidth(tag);
            }
        }
        return (short) width;
    }

    /**
     * Width of b[start..end) in the body font; marks 233..240 take no width.
     */
    public final short measureWidth(byte[] b, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int tag = b[i] & 0xFF;
            if (tag < 233 || tag > 240) {
                width += book.nFont.charWidth(tag);
            }
        }
        return (short) width;
    }

    /**
     * Scrolls the body text so its page starts at the line holding byte offset: back to the first
     * line, then one line down per break before offset. An offset past the text end gives the
     * last page and a negative one the first.
     */
    public final void setPosition(int offset) {
        TextRenderer view = book.nFont;
        // Steps back until prevLine refuses, which leaves the view on its first line.
        while (view.prevLine()) {
        }
        byte[] text = view.getText();
        for (int i = 0; i < offset && i < text.length; i++) {
            // Each of the two break codes moves one line down. The loop stops early when nextLine
            // refuses, so a far offset settles on the last page.
            if ((text[i] == -32 || text[i] == -10) && !view.nextLine()) {
                break;
            }
        }
    }

    /**
     * First offset of b[start..end) in the body text, -1 if it does not occur.
     */
    public final short findOffset(byte[] b, int start, int end) {
        byte[] text = book.nFont.getText();
        int length = end - start;
        // The bound keeps text[i + j] inside the text. An empty pattern, where end equals start,
        // matches at 0.
        for (int i = 0; i + length <= text.length; i++) {
            int j = 0;
            while (j < length && text[i + j] == b[start + j]) {
                j++;
            }
            if (j == length) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * Each glyph code becomes the character with the same number; the word gap becomes a space and
     * both breaks a new line. The flag is not used.
     */
    public final String toText(byte[] glyphs, boolean flag) {
        StringBuffer text = new StringBuffer(glyphs.length);
        for (int i = 0; i < glyphs.length; i++) {
            if (glyphs[i] == -33) {
                text.append(' ');
            } else if (glyphs[i] == -32 || glyphs[i] == -10) {
                text.append('\n');
            } else {
                // Masking maps each code to a character from 0 to 255 rather than a negative one.
                text.append((char) (glyphs[i] & 0xFF));
            }
        }
        return text.toString();
    }

    /**
     * Big-endian: {0, 0, 1, 2} gives 258.
     */
    public static int bytesToInt(byte[] b) {
        // The masks stop sign extension: without them, b[3] of -1 would set all 32 bits instead of
        // giving 255.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    public static short decodeShort(byte hi, byte lo) {
        // Same as bytesToInt on two bytes: hi 1 and lo 2 give 258, and hi -1 and lo -1 give -1.
        return (short) ((hi & 0xFF) << 8 | lo & 0xFF);
    }

    /**
     * Tiles the rectangle (x, y, width, height) with tile; the clip is restored afterwards.
     */
    public static void fillWithImage(Graphics g, Image tile, int width, int height, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the last row and column of tiles are cut
        // at the rectangle edge and nothing is drawn outside the old clip.
        g.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += tile.getHeight()) {
            for (int tx = x; tx < x + width; tx += tile.getWidth()) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws img at (imgX, imgY), showing only what falls in the clip rectangle; the clip is
     * restored afterwards.
     */
    public static void drawCorner(Graphics g, Image img, int imgX, int imgY, int clipX, int clipY, int clipW, int clipH) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Returns a new mutable image, width and height swapped, holding src turned by transform (5
     * turns a quarter clockwise).
     */
    public static Image rotateImage(Image src, int transform) {
        int w = src.getWidth();
        int h = src.getHeight();
        // This is a mutable image h wide and w high, so a quarter turn fills it exactly.
        Image result = Image.createImage(h, w);
        result.getGraphics().drawRegion(src, 0, 0, w, h, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    /**
     * Decimal digits of n as glyphs, digit d being -85 + d, least significant digit first because
     * the renderers draw from right to left: 25 gives {-80, -83}.
     */
    public static byte[] numberToBytes(int n) {
        String digits = Integer.toString(n);
        int length = digits.length();
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // Reading the digits from the end reverses them: for "25", i = 0 takes '5' and gives
            // -85 + 5 = -80.
            result[i] = (byte) (-85 + digits.charAt(length - 1 - i) - '0');
        }
        return result;
    }
}
