/*
 * Turns a global page number into a 1-based catalog file and a local entry index, then loads that
 * entry's byte strings. loadIndex runs once in the constructor and reads catalogPath + "info" as a
 * run of 4-byte page counts, one per data file. getPage walks their running totals to locate the
 * file, and readEntries parses it. Results are kept in the entries and offsets fields, so
 * getOffsets returns whatever the last successful read stored. A lookup that fails leaves the
 * previous values in place.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PageIndex {

    /**
     * Page count of each data file, in file order; null when the info resource is absent.
     */
    private int[] recordSizes;
    private byte[][] entries;
    private int[] offsets = null;
    private MBook book;

    public PageIndex(MBook book) {
        this.book = book;
        loadIndex();
    }

    private void loadIndex() {
        String catalogFile = new StringBuffer()
                .append(AppConfig.catalogPath).append("info").toString();

        try {
            InputStream stream = getClass().getResourceAsStream(catalogFile);

            if (stream == null) {
                recordSizes = null;
                return;
            }

            // Every count takes four bytes, so the array length is the resource size divided by 4.
            recordSizes = new int[stream.available() / 4];

            byte[] buffer = new byte[4];
            for (int i = 0; i < recordSizes.length; i++) {
                stream.read(buffer);
                recordSizes[i] = AppUtils.bytesToInt(buffer);
            }

            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts {5, 3} and pageNumber 6 give pageOffset 7. That is past the first file (7 > 5,
     * running total 5) but within the second (7 <= 8), so file 2 and local index 7 - 5 = 2. A page
     * past every file keeps file -1 and skips the read.
     */
    public final byte[][] getPage(int pageNumber) {
        int fileNumber;
        int index;
        int[] databaseId = new int[2];
        databaseId[0] = -1;
        databaseId[1] = 1;
        int lastIndex = 0;
        int pageOffset = pageNumber + 1;
        for (int i = 0; i < recordSizes.length; i++) {
            if (pageOffset <= recordSizes[i] + lastIndex) {
                databaseId[0] = i + 1;
                break;
            }
            lastIndex += recordSizes[i];
        }
        databaseId[1] = (index = pageOffset - lastIndex);
        fileNumber = databaseId[0];
        if (index > 0 && fileNumber != -1) {
        	String recordUri = new StringBuffer()
              .append(AppConfig.catalogPath).append(fileNumber).toString();
            readEntries(index, recordUri);
        }

        return entries;
    }

    public final int[] getOffsets() {
        return offsets;
    }

    /**
     * Layout: a 4-byte count, a table of 4-byte offsets into the data area after the table, then
     * the data. Entry index lies between table slots index - 1 and index, so only 1 through count
     * - 1 are accepted.
     */
    private void readEntries(int index, String uri) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(uri);
            DataInputStream in = new DataInputStream(stream);
            if (stream == null) {
                return;
            }
            byte[] countBytes = new byte[4];
            in.readFully(countBytes);
            int recordCount = AppUtils.bytesToInt(countBytes);
            if (index > recordCount - 1 || index <= 0) {
                stream.close();
                return;
            }
            // (index - 1) << 2 steps over the earlier table slots, since the shift binds looser
            // than the minus.
            in.skip(index - 1 << 2);
            byte[] offsetBytes = new byte[4];
            in.readFully(offsetBytes);
            int entryStart = AppUtils.bytesToInt(offsetBytes);
            in.readFully(offsetBytes);
            int entryLength = AppUtils.bytesToInt(offsetBytes) - entryStart;
            // Skips the rest of the table, which lands at the start of the data area, then the
            // entry's own offset within it.
            in.skip((recordCount - index - 1 << 2) + entryStart);
            int entryCount = in.readInt();
            offsets = new int[entryCount];
            entries = new byte[entryCount][];
            for (int slot = 0; slot < entryCount; slot++) {
                byte[] infoBuf = new byte[4];
                in.readFully(infoBuf);
                offsets[slot] = AppUtils.bytesToInt(infoBuf);
            }
            // Whatever the entry holds after its 4-byte count and entryCount offsets is text: for
            // an entry 100 bytes long with 3 entries, 84 bytes.
            byte[] allPages = new byte[entryLength - (entryCount + 1 << 2)];
            in.readFully(allPages);
            // Entries are separated by the byte -32; two separators in a row end the list
            int j = -1;
            int i = 0;
            while (i < allPages.length && allPages[i] != -32) {
                int start = i;
                for (; i < allPages.length && allPages[i] != -32; i++) {
                    ;
                }
                entries[++j] = null;
                entries[j] = new byte[i - start];
                System.arraycopy(allPages, start, entries[j], 0,
                        entries[j].length);
                // Steps past the separator, so the outer test sees the next entry's first byte.
                i++;
                if (i >= allPages.length) {
                    break;
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                stream.close();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }
    }
}
