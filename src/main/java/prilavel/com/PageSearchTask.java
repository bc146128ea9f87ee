/*
 * Searches a range of records for the entered keys on a timer thread and lists the indexes of
 * matching records. run resets the match list, splits the entered text into keys and calls
 * scanPages, which walks the records with a progress bar and refreshes the option list while
 * results fit the visible rows. finish then removes the overlay and alert, rebuilds the full grid,
 * re-enables the list and shows either a count alert or a no-match alert. Apart from the match
 * list, all state lives on the shared TextInputCanvas and is reached through its static accessors.
 */
package prilavel.com;

import java.util.TimerTask;
import java.util.Vector;

final class PageSearchTask extends TimerTask {

    public final void run() {
        // A new Vector on each run keeps matches from an earlier search out of this one.
        matchedPages = new Vector();
        // Caps how many rows are pushed to the list while the scan is still running.
        limit = TextInputCanvas.getOptionList(reader).getVisibleRows();
        // Split the entered text into the search keys
        TextInputCanvas.setReviewData(reader, TextInputCanvas.splitWords(
                reader,
                TextInputCanvas.getTextBytes(
                        reader)));
        scanPages();
    }

    public PageSearchTask(TextInputCanvas reader) {
        this.reader = reader;
        // Stays null until run, so finish must not be reached before run has started.
        matchedPages = null;
    }


    private void scanPages() {
        // Records from the first record through the limit are scanned, both ends inclusive.
        short index = TextInputCanvas.getFirstRecord(reader);
        short endIndex = TextInputCanvas.getLimit(reader);
        byte[] alertData = {10, 12, -33, 54, 1, 108, -33, 8, 66, 6, 47, 27, -51, -51, -51};
        // display the start alert
        TextInputCanvas.showAlert(reader, (byte) 1, alertData);
        TextInputCanvas.redrawCommandBar(reader);

        // disable main control options
        TextInputCanvas.getOptionList(reader).setEnabled(false);
        // With one page per row and one column, each grid row holds exactly one matched index.
        TextInputCanvas.setPagesPerRow(reader, (byte) 1);
        TextInputCanvas.setColumnCount(reader, (byte) 1);
        TextInputCanvas.setOverlay(reader, new ProgressBar(TextInputCanvas.getBook(reader)));
        TextInputCanvas.getOverlay(reader).setSize((short) (TextInputCanvas.getAlert(reader).getWidth() - 20), (short) 10);
        // The bar is 20 pixels narrower than the alert, centred horizontally and placed 30 pixels
        // below mid-screen.
        TextInputCanvas.getOverlay(reader).setPosition((short) ((AppConfig.screenWidth - TextInputCanvas.getOverlay(reader).getFillWidth()) / 2), (short) (AppConfig.screenHeight / 2 + 30));
        TextInputCanvas.getBook(reader).dataReader.open();
        // The overlay flag is checked on each pass, so clearing it ends the scan after the current
        // record, before the reader is closed.
        for (;TextInputCanvas.isOverlayShown(reader) && index <= endIndex; index++) {
            byte[] record = TextInputCanvas.getBook(reader).dataReader.readRecord(index);
            // keep starts false for actions 0 and 2, where one found key is enough, and true for
            // action 1, where every key must be found.
            boolean keep = TextInputCanvas.getSelectedAction(reader) != 0 && TextInputCanvas.getSelectedAction(reader) != 2;
            for (int keyIndex = 0; keyIndex < TextInputCanvas.getReviewData(reader).length;
                 keyIndex++) {
                TextInputCanvas.getByteSearcher(reader).setPattern(TextInputCanvas.getReviewData(reader)[keyIndex]);
                TextInputCanvas.getByteSearcher(reader).setText(record, 0, record.length);
                TextInputCanvas.getByteSearcher(reader).resetPosition();
                short result = (short) TextInputCanvas.getByteSearcher(reader).indexOfPattern();
                // For actions 0 and 2, the first key found keeps the record and skips the
                // remaining keys.
                if ((TextInputCanvas.getSelectedAction(reader) == 0 || TextInputCanvas.getSelectedAction(reader) == 2) && result != -1) {
                    keep = true;
                    break;
                }
                // For action 1, the first key not found drops the record.
                if (TextInputCanvas.getSelectedAction(reader) == 1 && result == -1) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                matchedPages.addElement(new Short(index));
                // The list is refreshed live only while the rows fit the visible limit; later
                // matches show up when finish rebuilds the grid.
                if (matchedPages.size() / TextInputCanvas.getPagesPerRow(reader) <= limit) {
                    buildGrid();
                    // Display the options
                    TextInputCanvas.getOptionList(reader).setNumericItems(
                            TextInputCanvas.getOptionData(reader));
                    TextInputCanvas.redrawList(reader);
                }
            }
            // The percentage is measured against the end index: index 50 with an end of 200 gives
            // 25.
            byte percentValue = (byte) (index * 100 / endIndex);
            TextInputCanvas.getOverlay(reader).setPercent(percentValue);
            reader.repaint();
            reader.serviceRepaints();
        }
        TextInputCanvas.getBook(reader).dataReader.close();
        finish();
    }

    /**
     * Rows are the matches divided by pages per row, so a partial last row is dropped; with one
     * page per row, 3 matches give a 3 by 1 grid.
     */
    private void buildGrid() {
        // Count the pages
        int rows = matchedPages.size() / TextInputCanvas.getPagesPerRow(reader);
        // Create a new grid
        TextInputCanvas.setOptionData(reader, new short[rows][TextInputCanvas.getColumnCount(reader)]);
        // Populate the grid with the pages
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            for (int colIndex = 0; colIndex < TextInputCanvas.getColumnCount(reader);
                 colIndex++) {
                // Matches are read row by row: row r, column c takes element r times pages per row
                // plus c.
                TextInputCanvas.getOptionData(reader)[rowIndex][colIndex] = (Short) matchedPages.elementAt(
                        rowIndex * TextInputCanvas.getPagesPerRow(reader) + colIndex);
            }
        }
    }


    // Finish the search processing
    private void finish() {
        // Count the result rows
        int rows = matchedPages.size() / TextInputCanvas.getPagesPerRow(reader);
        // Clear the busy flag
        TextInputCanvas.setOverlayShown(reader, false);

        // Destroy the loading window
        TextInputCanvas.setOverlay(reader, null);

        // Destroy the last alert message
        TextInputCanvas.getAlert(reader).stop();
        // Removes the last progress alert before the result alert replaces it.
        reader.dismissAlert();


        // Display the options
        buildGrid();
        // The grid is rebuilt without the live limit here, so the list now holds every match.
        TextInputCanvas.getOptionList(reader).setEnabled(true);
        TextInputCanvas.getOptionList(reader).setNumericItems(TextInputCanvas.getOptionData(reader));
        TextInputCanvas.redrawList(reader);

        TextInputCanvas.getOptionList(reader).resetSelection();

        reader.serviceRepaints();

        if (rows > 0) {
            // Build the result message around the count
            byte[] prefix = {5, 88, 11, 0, 10, -33, -33};
            byte[] suffix = {-33, -33, 21, 27, 12, 10, -33, 32, 1, 18, 41, -33, 106, 13, 10, 32, 11};

            // The message is the prefix, then the count bytes, then the suffix, copied in that
            // order into one array sized to hold all three.
            byte[] countBytes = AppUtils.numberToBytes(rows);
            byte[] payload = new byte[prefix.length + suffix.length + countBytes.length];
            System.arraycopy(prefix, 0, payload, 0, prefix.length);
            System.arraycopy(countBytes, 0, payload, prefix.length, countBytes.length);
            System.arraycopy(suffix, 0, payload, prefix.length + countBytes.length, suffix.length);

            // Display the search result message
            TextInputCanvas.showAlert(reader, (byte) 2, payload);
        }
          else {
            // Alert for no match result
                         byte[] payload = {
                             29,33,49,-33,
                             21,27,12,10,
                        30,-33,3,33,11,0,-33,
                        24,107,13,10,32,11,-51
            };


            // Alert kind 3 is shown when no rows matched; kind 2 carries the count.
            TextInputCanvas.showAlert(reader, (byte) 3, payload);
        }
    }

    // Lets other classes finish a search
    static void finish(PageSearchTask task) {
        // The instance finish is private, so code outside the class ends a search through this
        // static method.
        task.finish();
    }

    // Matched page indexes
    private Vector matchedPages;
    // Visible row limit
    private short limit;
    /**
     * The canvas whose state every step of the search reads and writes.
     */
    private final TextInputCanvas reader;
}
