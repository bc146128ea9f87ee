/*
 * Holds the program's shared settings as mutable static fields and constant tables, with no
 * methods of its own. Screens read and overwrite these fields directly, so a value one screen
 * writes is what the next screen sees. ListCanvas flips landscape, stores listSelection and
 * derives its page layout from the screen, header, footer and margin sizes. PageIndex builds its
 * catalog file paths from catalogPath. Colors are 0xRRGGBB integers, so colorWhite's 16777215 is
 * 0xFFFFFF and colorBlack is 0.
 */
package prilavel.com;

import javax.microedition.lcdui.Image;

public final class AppConfig {
    public static byte startSection = 0;
    public static boolean firstLaunch = true;
    public static byte displayStyle = 1;
    /**
     * Indexes the renderer's largeLineHeights and smallLineHeights in ListCanvas.renderPage, so it
     * must stay below the length of both tables.
     */
    public static byte fontSizeIndex = 1;

    /**
     * Each of the three key maps has ten rows of differing lengths, so a lookup must bound its
     * column by that row's own length and not by a fixed width.
     */
    public static final byte[][] PERSIAN_KEY_MAP = {
        { -33, -85, -32 },
        { -37, -48, -50, -41, -58, -57, -52, -84, -64, -59, -65,
          -43, -54, -51, -47, -63, -62, -61, -60, -56, -55, -46,
          -45, -44, -42 },
        { 35, 38, 4, 42, -29, -83 },
        { 0, -27, -25, 34, -31, 116, 115, -82 },
        { 65, 67, 70, 74, -81 },
        { 10, 59, 12, 61, 63, -80 },
        { 7, 48, 52, 56, -79 },
        { 23, 26, 28, 30, -78 },
        { 93, 96, 100, 104, 108, 20, -77 },
        { 78, 82, 85, 89, -76 }
    };
    public static final byte[][] ALT_PERSIAN_KEY_MAP = {
        { -33, -85, -32 },
        { -51, -54, -52, -43, -65, -59, -41, -48, -47, -50, -58, -57, -37, -84 },
        { 7, 48, 52, 56, -83 },
        { 0, -27, -25, 34, 35, 38, 4, 42, -82 },
        { 78, 82, 85, 89, -81 },
        { 65, 67, 70, 74, -80 },
        { 10, 59, 12, 61, 63, -79 },
        { 26, 30, 116, 115, -31, -29, -78 },
        { 20, 23, 28, -77 },
        { 93, 96, 100, 104, 108, -76 }
    };
    public static final byte[][] LATIN_KEY_MAP = {
        { -33, -75, -32 },
        { -51, -53, -42, -65, -74, -41, -59, -52, -37, -58, -57, -48,
          -47, -60, -50, -61, -56, -63, -55, -46, -45, -44, -64, -62,
          -36, -35, -43 },
        { -111, -110, -109, -73 },
        { -108, -107, -106, -72 },
        { -105, -104, -103, -71 },
        { -102, -101, -100, -70 },
        { -99, -98, -97, -69 },
        { -96, -95, -94, -93, -68 },
        { -92, -91, -90, -67 },
        { -89, -88, -87, -86, -66 }
    };

    /**
     * Chosen row of the mode-7 list in ListCanvas. It is written when an item is picked and fed
     * back to setSelected when the menu is next set up, so the choice survives leaving and
     * reopening the screen.
     */
    public static byte listSelection = 0;
    public static boolean dataLoaded;
    public static Image imageMain = null;
    /**
     * Portrait display size. ListCanvas.sizeChanged treats a new size equal to these two values
     * swapped, here 320 by 240, as a rotation. Its landscape back buffer is created screenHeight
     * wide and screenWidth tall.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Header and footer are subtracted from screenHeight to size the text area: with the defaults,
     * 320 - 20 - 20 = 280 pixels.
     */
    public static int headerHeight = 20;
    public static int footerHeight = 20;
    /**
     * Applied on both sides, hence the shift by one: 240 - (5 << 1) - 4 gives a portrait line
     * width of 226 beside the 4-pixel scrollbar.
     */
    public static byte margin = 5;
    /**
     * While true, ListCanvas draws pages upright and then rotates them, and the up/down and
     * left/right keys swap roles.
     */
    public static boolean landscape = false;
    /**
     * True gives a 180-pixel option menu; false makes it span the screen minus both margins, 230
     * pixels with the defaults.
     */
    public static boolean fixedMenuWidth = true;
    public static byte themeIndex = 0;
    public static boolean pageNumberDefaultStyle = true;

    public static String textPath = "/mth.da/1/";
    /**
     * PageIndex reads catalogPath + "info" for the per-file page counts, and catalogPath followed
     * by a 1-based file number for each data file.
     */
    public static String catalogPath = "/mth.da/mth.cat/";
    public static String extraPath = "/mth.da/2/1";
    public static String storePrefix = "MTH_";
    public static short recordTotal = 12;

    public static int colorDivider = 12037503;
    public static int colorSurface = 7564095;
    public static int colorHighlight = 13427902;
    public static int colorAccent = 14083323;
    public static int colorBorder = 14935174;
    public static int colorWhite = 16777215;
    public static int colorBlack = 0;
    public static int colorTeal = 280970;
    public static int colorMuted = 5786413;
    public static int colorPanel = 15924947;
    public static int colorTransparent = 0;
    public static int colorFrame = 8087579;
    public static int colorFrameAlt = 8087579;
    public static int colorTitle = 11061609;
    public static int colorSelection = 12772486;
    public static int colorHover = 10343799;
    public static int colorShadow = 8955468;
    public static int colorLight = 14277241;
    public static int colorGroup = 9284179;
    public static int colorGroupAlt = 9284179;
    public static int colorLightAlt = 14277241;
    public static int colorDark = 11654482;
    public static int colorSoft = 14937169;
    public static int colorSlotOne;
    public static int colorSlotTwo;
    public static int colorSlotThree;
    public static int colorSlotFour;
    public static int colorSlotFive;

    public static int adjustStep = -14;
    public static int colorRed = 255;
    public static int colorGreen = 204;
    public static int colorBlue = 204;

    public static byte[] savedBookmarks = {
      0, 0, 0, 0
    };

    public static byte[] savedHistoryKeys = {
      0, 0, 0, 0
    };

    public static byte[] savedHistoryValues = {
      0, 0, 0, 0
    };

    public static byte displayMode = 1;

    public static boolean rightToLeft = true;
    /** Set from hasPointerEvents() on the first StartupCanvas paint. */
    public static boolean touchScreen = false;
    /** The button beside an input field that shows or hides the virtual keypad. */
    public static Image keypadIcon = null;
    public static byte driveType = 0;
    /** Export folder; StartupCanvas appends the MIDlet name. */
    public static String folderName = "";
    public static byte screenId = 0;
    public static int autoPlaySeconds = 3;
    /** Where the passage form posts; a server on this machine answers it. */
    public static String shareUrl = "http://localhost:8585/share";

    public static int backgroundColor = 16777215;
    public static int listBackgroundColor = 15924947;
    public static int textColor = 0;
    public static int inputBackgroundColor = 16777215;
    public static int fieldBorder = 8087579;
    public static int headerColor = 11061609;
    public static int headerBorderColor = 8087579;
    public static int cellColor = 16777215;
    public static int cellBorderColor = 8087579;
    public static int popupBackColor = 16777215;
    public static int imageBackColor = 16777215;
    public static int barBackground = 14277241;
    public static int barFill = 8087579;
    public static boolean alignTextWithRow = false;
    public static boolean showLogo = false;
    public static Image logo = null;

    /** Read from /mth.mm/mth.sc by MBook; nothing else reads them. */
    public static boolean enabled;
    public static int value2, value3, value4, value5, value6, value8, value9, value10, value11, value12, value14, value15, value16, value17, value18, value19, value20, value21, value22, value23, value24, value25, value26, value27, value28, value29, value30, value31, value32, value33, value34;
}
