/*
 * Edits two text fields with phone-keypad multi-tap input and draws them on a canvas. resetFields
 * must run before setFieldRect, paint or handleKey, because it allocates the text and attribute
 * arrays for two fields. handleKey edits currentText, the working copy of the focused field, and
 * copies it back into fieldTexts. paint draws each visible field, showing only the tail of its
 * text that fits, and places the cursor after the focused field's visible text. startCursorBlink
 * and stopCursorBlink run a 500 ms timer task, and static accessors expose the cursor flag and the
 * canvas.
 */
package prilavel.com;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextField {
    private String currentText = "";
    private char lastCharacter = ' ';
    /**
     * Time of the last multi-tap press, compared against a 1000 ms window.
     */
    private long lastKeyTime;
    private boolean canvasFocused = false;
    private Font font;
    /**
     * Set by paint to the focused field's visible window: selStart is the first index shown and
     * selEnd the number of chars shown, a count rather than an end index.
     */
    private int selStart;
    private int selEnd;
    /**
     * Starts true so that the first paint computes padding; nothing shown sets it again, so
     * padding comes once from whichever field is focused then.
     */
    private boolean fontChanged;
    private int padding;
    private int clipWidth;
    /**
     * offsetY and boxHeight are the top and bottom y of the cursor line, inset from the focused
     * box by padding.
     */
    private int offsetY;
    private int boxHeight;
    private Timer timer;
    private TimerTask task;
    // per field: x, y, width, height, max length, edit type (1 = digits only)
    private int[][] fieldAttributes;
    private boolean[] isVisible;
    private String[] fieldTexts;
    private int focusedField = 0;
    private static int DEL = -8;
    /**
     * Letters per digit key, indexed by keyCode - 48; each multi-letter key ends with its digit,
     * so repeated taps cycle through the letters and then the digit.
     */
    private char[][] keyToChar = {{'0'}, {'.', '_', '1', '@'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    /**
     * Index, into the current key's list, of the char the next quick repeat yields.
     */
    private int charIndex;
    private Canvas canvas;
    private boolean cursorVisible = false;

    public MultiTapTextField(MBook app)
    {
        font = Font.getDefaultFont();
        fontChanged = true;
        selStart = 0;
        selEnd = 0;
    }

    public final void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Always builds two empty, visible fields and returns true; any earlier layout must be set
     * again with setFieldRect.
     */
    public final boolean resetFields(int startPos)
    {
        fieldAttributes = null;
        isVisible = null;
        fieldTexts = null;
        fieldTexts = new String[2];
        for(int i = 0; i < 2; i++)
        {
            fieldTexts[i] = "";
        }

        fieldAttributes = new int[2][6];
        isVisible = new boolean[2];
        for(int i = 0; i < 2; i++)
        {
            isVisible[i] = true;
        }
        return true;
    }

    public final void setFieldRect(int fieldIndex, int x, int y, int width, int height, int maxLength, int editType)
    {
        // Callers number fields from 1.
        fieldIndex--;
        fieldAttributes[fieldIndex][0] = x;
        fieldAttributes[fieldIndex][1] = y;
        fieldAttributes[fieldIndex][2] = width;
        fieldAttributes[fieldIndex][3] = height;
        fieldAttributes[fieldIndex][4] = maxLength;
        fieldAttributes[fieldIndex][5] = editType;
        // Keeps the cursor extents current when the focused field moves; padding is still 0 before
        // the first paint.
        if(fieldIndex == focusedField)
        {
            offsetY = fieldAttributes[focusedField][1] + padding;
            boxHeight = fieldAttributes[focusedField][1] + fieldAttributes[focusedField][3] - padding;
        }
    }


    final void paint(Graphics g)
    {
        font = Font.getDefaultFont();
        g.setFont(font);
        if(fontChanged)
        {
            int height = font.getHeight();
            // Centres the font vertically, and an odd box height adds one pixel: height 31 with
            // font 16 gives 15 / 2 = 7, then 8, while height 30 with font 16 gives 7.
            padding = (fieldAttributes[focusedField][3] - height) / 2;
            if(fieldAttributes[focusedField][3] % 2 == 1)
                padding++;
            clipWidth = fieldAttributes[focusedField][2] - (padding << 1);
            offsetY = fieldAttributes[focusedField][1] + padding;
            boxHeight = fieldAttributes[focusedField][1] + fieldAttributes[focusedField][3] - padding;
            fontChanged = false;
        }
        g.setFont(font);
        for(int i = 0; i < fieldAttributes.length; i++)
        {
            if(isVisible[i])
            {
                Graphics g2 = g;
                int fieldIndex = i;
                int x1 = fieldAttributes[fieldIndex][0];
                int y1 = fieldAttributes[fieldIndex][1];
                int w = fieldAttributes[fieldIndex][2];
                int h = fieldAttributes[fieldIndex][3];
                g2.setStrokeStyle(0);
                g2.setColor(AppConfig.inputBackgroundColor);
                g2.fillRect(x1, y1, w, h);
                g2.setColor(AppConfig.fieldBorder);
                g2.drawRect(x1, y1, w, h);

                int textLength = fieldTexts[i].length();
                clipWidth = fieldAttributes[i][2] - (padding << 1);
                int startOffset = 0;
                int charCount = textLength;
                // show only the tail of the text that fits into the box
                if(font.stringWidth(fieldTexts[i]) > clipWidth)
                {
                    for(charCount = 1; charCount <= textLength; charCount++)
                    {
                        String str = fieldTexts[i].substring(textLength - charCount);
                        if(font.stringWidth(str) > clipWidth)
                        {
                            break;
                        }
                    }

                    charCount--;
                    startOffset = textLength - charCount;
                }
                g.setColor(AppConfig.textColor);
                g.drawString(fieldTexts[i].substring(startOffset, startOffset + charCount), fieldAttributes[i][0] + padding, fieldAttributes[i][1] + padding, Graphics.LEFT | Graphics.TOP);
                if(i == focusedField)
                {
                    selStart = startOffset;
                    selEnd = charCount;
                }
            }
        }

        if(canvasFocused)
        {
            Graphics g2 = g;
            // The cursor x is measured over the visible part of currentText, with the count capped
            // at its length.
            int count = currentText.length() < selEnd ? currentText.length() : selEnd;
            int textWidth = font.stringWidth(currentText.substring(selStart, selStart + count));
            int i = fieldAttributes[focusedField][0] + textWidth + padding;
            int j = offsetY;
            int k = boxHeight;
            if(cursorVisible)
            {
                g2.setStrokeStyle(0);
                g2.setColor(AppConfig.textColor);
                g2.drawLine(i, j, i, k);
            }

        }
    }

    final void handleKey(int keyCode)
    {
        if(keyCode > 0)
        {
            if(keyCode >= 48 && keyCode <= 57)
            {
                // Edit type 1 takes the digit itself, up to the max length.
                if(fieldAttributes[focusedField][5] == 1)
                {
                    char toChar = (char)keyCode;
                    if(currentText.length() < fieldAttributes[focusedField][4])
                        currentText = currentText + toChar;
                }
                else
                {
                    char crtChar = keyToChar[keyCode - 48][0];
                    // The same key again within one second replaces the last char with the next
                    // entry in the cycle; key 2 tapped quickly gives a, b, c, 2, and the fifth tap
                    // wraps back to a.
                    if(crtChar == lastCharacter)
                    {
                        long timeDiff = System.currentTimeMillis() - lastKeyTime;
                        if(timeDiff < 1000L)
                        {
                            crtChar = keyToChar[keyCode - 48][charIndex];
                            currentText = currentText.substring(0, currentText.length() - 1);
                            charIndex = charIndex < keyToChar[keyCode - 48].length - 1 ? charIndex + 1 : 0;
                        }
                        else
                        {
                            // After the window, the same key starts a new char; at max length the
                            // last char is dropped first, so the new one replaces it.
                            if(currentText.length() == fieldAttributes[focusedField][4])
                            {
                                currentText = currentText.substring(0, currentText.length() - 1);
                            }
                            charIndex = keyToChar[keyCode - 48].length == 1 ? 0 : 1;
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                    else if(currentText.length() == fieldAttributes[focusedField][4])
                    {
                        // A new key at max length only saves the text, and lastCharacter is left
                        // unchanged.
                        fieldTexts[focusedField] = currentText;
                        return;
                    }
                    else
                    {
                        // A new key starts a cycle: its first entry is appended now, and charIndex
                        // points at the second entry, or at 0 for the single-entry key 0.
                        lastCharacter = crtChar;
                        lastKeyTime = System.currentTimeMillis();
                        charIndex = keyToChar[keyCode - 48].length == 1 ? 0 : 1;
                    }
                    if(currentText.length() < fieldAttributes[focusedField][4])
                        currentText = currentText + crtChar;
                }

            }
            else if(keyCode == '#') {
                deleteChar();
                // A deletion ends multi-tap, so the next tap starts a new character.
                lastCharacter = ' ';
            }
            // Every positive code, even one that changes nothing, copies currentText back into the
            // focused field.
            fieldTexts[focusedField] = currentText;
        }
        else
        {
            switch(keyCode)
            {
                // -2 and -4 move focus forward, wrapping from the last field to the first, and
                // load that field's text into currentText; -1 and -3 move back.
                case -4:
                case -2:
                    focusedField = focusedField < fieldAttributes.length - 1 ? focusedField + 1 : 0;
                    currentText = fieldTexts[focusedField];
                    offsetY = fieldAttributes[focusedField][1] + padding;
                    boxHeight = fieldAttributes[focusedField][1] + fieldAttributes[focusedField][3] - padding;
                    break;

                case -3:
                case -1:
                    focusedField = focusedField > 0 ? focusedField - 1 : fieldAttributes.length - 1;
                    currentText = fieldTexts[focusedField];
                    offsetY = fieldAttributes[focusedField][1] + padding;
                    boxHeight = fieldAttributes[focusedField][1] + fieldAttributes[focusedField][3] - padding;
                    break;

                default:
                    if(keyCode == DEL)
                    {
                        deleteChar();
                        fieldTexts[focusedField] = currentText;
                    }
            }

            // Any negative key ends the multi-tap cycle.
            lastCharacter = ' ';
        }
    }

    private void deleteChar()
    {
        int length = currentText.length();
        if(length > 0)
        {
            currentText = currentText.substring(0, length - 1);
        }
    }

    public final String getFieldText(int fieldIndex)
    {
        return fieldTexts[fieldIndex];
    }

    public final int getFontHeight()
    {
        return font.getHeight();
    }

    public final int getFocusIndex()
    {
        return focusedField;
    }

    public final void startCursorBlink()
    {
        // The flag lets paint draw the cursor; a Timer is created only when no task exists, so
        // repeated calls do not stack tasks.
        canvasFocused = true;
        if(task == null)
        {
            timer = new Timer();
            task = new BlinkTask(this);
            timer.schedule(task, 500L, 500L);
        }
    }

    public final void stopCursorBlink()
    {
        canvasFocused = false;
        // A cancelled Timer cannot schedule again, so task is cleared and the next start creates a
        // new Timer.
        if(task != null)
            timer.cancel();
        task = null;
    }

    public final void setFieldText(String text, int i)
    {
        fieldTexts[i] = text;
        // Keeps the working copy in step when the focused field is set from outside.
        if(i == focusedField) {
            currentText = text;
        }
    }

    static boolean setCursorOn(MultiTapTextField self, boolean cursorOn)
    {
        self.cursorVisible = cursorOn;
        return cursorOn;
    }

    static boolean isCursorOn(MultiTapTextField self)
    {
        return self.cursorVisible;
    }

    static Canvas getCanvas(MultiTapTextField self)
    {
        return self.canvas;
    }


}
