/*
 * MIDlet entry point that prepares shared state and shows the first screen. startApp creates
 * AppUtils, lets readSetting replace the middle theme colour, fills the static AppConfig fields
 * from a bundled binary resource, then shows a StartupCanvas built from three resource paths and
 * per-page modes. Later screens are shown through setCurrent, which stores a numeric id for the
 * canvas type in AppConfig.screenId and, on touch screens, passes it to the virtual keypad.
 * saveAndExit stores settings through SettingsStore before destroying the MIDlet.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBook extends MIDlet {

    private Display display;
    public AppUtils utils;

    public MenuRenderer mainMenu;
    public GlyphTextRenderer titrFont;
    public TextRenderer nFont;
    public BitmapTextRenderer numFont;
    public GestureDetector pointerManager;
    public VirtualKeypad virtualKeypad;
    public ScrollBar scrollbar;
    public LoadingSpinner loading;
    public DataReader dataReader;
    public ReaderCanvas review;
    public PagedListView selectOption;
    public SelectionCanvas category;
    

    /**
     * Three colours handed to StartupCanvas.setColors; readSetting can replace only index 1.
     */
    private int[] themeColors;

    public MBook() {
        themeColors = new int[3]; 
        themeColors[0] = 1301;
        themeColors[1] = 15857918;
        themeColors[2] = 14010771;

    }

    public void startApp() {
        display = Display.getDisplay(this);
        utils =  new AppUtils(this);

        // Runs before the StartupCanvas is built, so a colour read from the settings resource is
        // already in themeColors when setColors receives them.
        readSetting();

        
        DataInputStream istr;

        // Values are read in the resource's fixed order: a boolean, then 33 ints, of which one is
        // discarded. Inserting or reordering a read shifts every later field.
        try {

            InputStream fs = this.getClass().getResourceAsStream("/mth.mm/mth.sc");

            istr = new DataInputStream(fs);
            AppConfig.enabled = istr.readBoolean();
            AppConfig.value2 = istr.readInt();
            AppConfig.value3 = istr.readInt();
            AppConfig.value4 = istr.readInt();
            AppConfig.value5 = istr.readInt();
            AppConfig.value6 = istr.readInt();
            AppConfig.colorSelection = istr.readInt();
            AppConfig.value8 = istr.readInt();
            AppConfig.value9 = istr.readInt();
            AppConfig.value10 = istr.readInt();
            AppConfig.value11 = istr.readInt();
            AppConfig.value12 = istr.readInt();
            // this value is skipped
            istr.readInt();
            AppConfig.value14 = istr.readInt();
            AppConfig.value15 = istr.readInt();
            AppConfig.value16 = istr.readInt();
            AppConfig.value17 = istr.readInt();
            AppConfig.value18 = istr.readInt();
            AppConfig.value19 = istr.readInt();
            AppConfig.value20 = istr.readInt();
            AppConfig.value21 = istr.readInt();
            AppConfig.value22 = istr.readInt();
            AppConfig.value23 = istr.readInt();
            AppConfig.value24 = istr.readInt();
            AppConfig.value25 = istr.readInt();
            AppConfig.value26 = istr.readInt();
            AppConfig.value27 = istr.readInt();
            AppConfig.value28 = istr.readInt();
            AppConfig.value29 = istr.readInt();
            AppConfig.value30 = istr.readInt();
            AppConfig.value31 = istr.readInt();
            AppConfig.value32 = istr.readInt();
            AppConfig.value33 = istr.readInt();
            AppConfig.value34 = istr.readInt();

            fs.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        String[] files = {"/mth.sp/mth.sm", "/mth.sp/mth.sr", "/mth.sp/mth.st"};

        // Modes for the three pages, in the same order as files; the first and third come from
        // StartupCanvas statics.
        int[] values = {StartupCanvas.firstPageMode, StartupCanvas.secondPageMode, StartupCanvas.thirdPageMode};

        Random generator = new Random();
        // The second page's random mode is always in 1..10, because abs of (nextInt % 10) is 0..9.
        values[1] = Math.abs(generator.nextInt() % 10)+1;

        StartupCanvas startupCanvas = new StartupCanvas(this, files, 10, 60, values);
        startupCanvas.setColors(themeColors);
        
        display.setCurrent(startupCanvas);

    }

    public Display getDisplay() {
        return display;
    }

    public void pauseApp() {
    }
    
    /**
     * Switches the display first, then sets AppConfig.screenId from the canvas type. For example,
     * a ReaderCanvas gives 8 and a type not listed gives 0.
     */
    public void setCurrent(Canvas canvas)
    {
        display.setCurrent(canvas);
        if(canvas instanceof MenuRenderer)
        AppConfig.screenId = 1;
        else if(canvas instanceof ReaderCanvas)
            AppConfig.screenId = 8;
        else if(canvas instanceof ListCanvas)
            AppConfig.screenId = 2;
        else if(canvas instanceof TextInputCanvas)
            AppConfig.screenId = 3;
        else if(canvas instanceof SelectionCanvas)
            AppConfig.screenId = 4;
        else if(canvas instanceof MessageCanvas)
            AppConfig.screenId = 9;
        else if(canvas instanceof PassageForm)
            AppConfig.screenId = 10;
        else if(canvas instanceof BlinkingView)
            AppConfig.screenId = 11;
        else 
            AppConfig.screenId = 0;

        // virtualKeypad must be assigned before any setCurrent call made while
        // AppConfig.touchScreen is true.
        if(AppConfig.touchScreen)
        virtualKeypad.setScreen(canvas,AppConfig.screenId);
    }
    
    /**
     * Afterwards display is null, so getDisplay returns null and getCurrentDisplay cannot be used.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
        display = null;
    }

    /**
     * Settings are saved and the store is closed before destroyApp calls notifyDestroyed.
     */
    public void saveAndExit() {
        SettingsStore settingsStore = new SettingsStore(this);
        settingsStore.save();
        settingsStore.close();
        destroyApp(true);
    }

    /**
     * A missing resource returns early and leaves themeColors unchanged; read errors are printed
     * and also leave it unchanged.
     */
    public void readSetting() {

        try {
            InputStream is;
            is = this.getClass().getResourceAsStream("/mth.set");
            
            //keep defaults when there is no settings file
            if (is == null) {
                return;
            }

            //load settings
            byte[] buff = new byte[4];

            // The first four bytes are read and then overwritten, so only the second four-byte
            // group is decoded.
            is.read(buff, 0, buff.length);
            is.read(buff, 0, buff.length);

            int c = AppUtils.bytesToInt(buff);
            // A value of -1 in that slot keeps the constructor's default colour.
            if (c != -1) {
                themeColors[1] = c;
            }

            is.close();

        } catch (Exception e) {
           e.printStackTrace();
        }

    }

    public Displayable getCurrentDisplay()
    {
        return (display.getCurrent());
    }

   


}
