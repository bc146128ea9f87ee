package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads book pages 1 to AppConfig.recordTotal from the files under AppConfig.textPath, in the
 * layout PageIndex reads: an info file with one 4-byte count per file, and files 1, 2, ... that
 * each hold an int N, N int offsets counted from the end of that table, and the records.
 */
public final class DataReader {

    private int[] recordSizes = new int[0];
    private MBook book;

    public DataReader(MBook book) {
        this.book = book;
        loadIndex();
    }

    private void loadIndex() {
        try {
            InputStream stream = getClass().getResourceAsStream(
                    AppConfig.textPath + "info");

            if (stream == null) {
                return;
            }

            DataInputStream in = new DataInputStream(stream);
            // One size for each 4 bytes of the info file; a trailing partial int is ignored.
            recordSizes = new int[stream.available() / 4];
            for (int i = 0; i < recordSizes.length; i++) {
                recordSizes[i] = in.readInt();
            }

            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new array on every call, since the renderers write breaks into it; an unknown page, such
     * as 0, gives an empty one.
     */
    public final byte[] getPageData(short page) {
        int lastIndex = 0;
        for (int i = 0; i < recordSizes.length; i++) {
            // Sizes are summed as the loop goes. With sizes {10, 20}, page 15 passes file 1 and
            // becomes record 5 of file 2.
            if (page <= recordSizes[i] + lastIndex) {
                return read(page - lastIndex, AppConfig.textPath + (i + 1));
            }
            lastIndex += recordSizes[i];
        }
        return new byte[0];
    }

    /**
     * Record page (1 to N-1) of the file at path; empty when the file or the record is missing.
     */
    public final byte[] read(int page, String path) {
        byte[] data = new byte[0];
        try {
            InputStream stream = getClass().getResourceAsStream(path);

            if (stream == null) {
                return data;
            }

            DataInputStream in = new DataInputStream(stream);
            int recordCount = in.readInt();
            // Record page needs table entries page - 1 and page, so page must stay below N.
            if (page > 0 && page < recordCount) {
                // The shift binds after the subtraction, so this skips (page - 1) * 4 bytes. For
                // page 2 that is one entry, and entries 1 and 2 are then read.
                in.skipBytes(page - 1 << 2);
                int start = in.readInt();
                int end = in.readInt();
                // Skips the rest of the table, then start bytes into the records. The length is
                // end - start.
                in.skipBytes((recordCount - page - 1 << 2) + start);
                data = new byte[end - start];
                in.readFully(data);
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * The search reads pages one by one through readRecord; nothing is held open.
     */
    public final void open() {
    }

    public final byte[] readRecord(short index) {
        return getPageData(index);
    }

    public final void close() {
    }
}
