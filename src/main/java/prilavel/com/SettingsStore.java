/*
 * Keeps the settings in a record store named SettingDbMTH as four records: 1 holds four one-byte
 * settings (font size index, list selection, display mode, drive type), 2 the bookmarks, 3 the
 * history keys and 4 the history values. load creates them on first run and otherwise copies them
 * into AppConfig; save writes the AppConfig values back over them, so it relies on load having
 * created them. A null array is stored as the two-byte placeholder {0, 0}.
 */
package prilavel.com;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    private RecordStore store;
    private byte[] settings = new byte[]{0, 0, 0, 0};

    public SettingsStore(MBook book) {
        try {
            // The second argument creates the store when it does not exist; if opening fails,
            // store stays null and the later calls fail inside their own catch blocks.
            this.store = RecordStore.openRecordStore("SettingDbMTH", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean writeRecord(byte[] data, int recordId) {
        try {
            // setRecord replaces an existing record and throws if recordId does not exist; the
            // failure is printed and reported as false.
            this.store.setRecord(recordId, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the record cannot be read.
     */
    private byte[] readRecord(int recordId) {
        byte[] data = null;

        try {
            data = this.store.getRecord(recordId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public final void load() {
        byte[] record = new byte[]{0, 0};

        try {
            // A new store assigns record ids from 1 in the order records are added, so these four
            // adds give ids 1 to 4.
            if (this.store.getNumRecords() == 0) {
                // first run: write the current values as the initial records
                this.settings[0] = AppConfig.fontSizeIndex;
                this.settings[1] = AppConfig.listSelection;
                this.settings[2] = AppConfig.displayMode;
                this.settings[3] = AppConfig.driveType;
                this.store.addRecord(this.settings, 0, this.settings.length);
                // A null array is stored as the placeholder so the record still exists for later
                // setRecord calls.
                byte[] data = AppConfig.savedBookmarks == null ? record : AppConfig.savedBookmarks;
                this.store.addRecord(data, 0, data.length);
                data = AppConfig.savedHistoryKeys == null ? record : AppConfig.savedHistoryKeys;
                this.store.addRecord(data, 0, data.length);
                data = AppConfig.savedHistoryValues == null ? record : AppConfig.savedHistoryValues;
                this.store.addRecord(data, 0, data.length);
            } else {
                this.settings = this.readRecord(1);
                record = this.readRecord(2);
                // The two-byte placeholder or an unreadable record counts as no data and is read back as null.
                if (record != null && record.length != 2) {
                    // Real data of exactly two bytes is also read back as null, the same as the
                    // placeholder.
                    AppConfig.savedBookmarks = record;
                } else {
                    AppConfig.savedBookmarks = null;
                }

                record = this.readRecord(3);
                if (record != null && record.length != 2) {
                    AppConfig.savedHistoryKeys = record;
                } else {
                    AppConfig.savedHistoryKeys = null;
                }

                record = this.readRecord(4);
                if (record != null && record.length != 2) {
                    AppConfig.savedHistoryValues = record;
                } else {
                    AppConfig.savedHistoryValues = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches end by applying settings to AppConfig; on first run this writes back the
        // same values just stored.
        AppConfig.fontSizeIndex = this.settings[0];
        AppConfig.listSelection = this.settings[1];
        AppConfig.displayMode = this.settings[2];
        AppConfig.driveType = this.settings[3];
    }

    public final void save() {
        // Placeholder written for any null array, matching what load treats as absent.
        byte[] empty = new byte[]{0, 0};
        this.settings[0] = AppConfig.fontSizeIndex;
        this.settings[1] = AppConfig.listSelection;
        this.settings[2] = AppConfig.displayMode;
        this.settings[3] = AppConfig.driveType;
        // Results are not checked, so each later record is still written if an earlier one fails.
        this.writeRecord(this.settings, 1);
        byte[] data = AppConfig.savedBookmarks != null ? AppConfig.savedBookmarks : empty;
        this.writeRecord(data, 2);
        data = AppConfig.savedHistoryKeys == null ? empty : AppConfig.savedHistoryKeys;
        this.writeRecord(data, 3);
        data = AppConfig.savedHistoryValues == null ? empty : AppConfig.savedHistoryValues;
        this.writeRecord(data, 4);
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
