/*
 * Writes the content given to setContent into a new text file named
 * Page<pageIndex>_<timestamp>.txt in AppConfig.folderName on drive c or e, creating the folder
 * first if needed. export picks the drive from AppConfig.driveType: 0 probes c and then e and
 * stores the drive that worked (1 or 2) or -1, so later calls go straight to it, while -1 fails at
 * once. Results are 1 for drive c, 2 for drive e and -1 on any failure.
 */
package prilavel.com;

import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileExporter {

  private String content;
  private int pageIndex;

  /**
   * Must be called before export; the page index becomes part of the file name.
   */
  public final void setContent(String content, int pageIndex) {
    this.content = content;
    this.pageIndex = pageIndex;
  }

  public final byte export() {
    if (AppConfig.driveType == 0) {
      return this.exportToDefaultDrive();
    } else if (AppConfig.driveType != -1) {
      String drive = "";
      if (AppConfig.driveType == 1) {
        drive = "c";
      } else if (AppConfig.driveType == 2) {
        drive = "e";
      }

      FileConnection connection = null;

      byte result;
      try {
        // Mode 3 is Connector.READ_WRITE, needed so mkdir can create the folder; the folder
        // connection is closed before writeFile opens the file itself.
        connection = (FileConnection) Connector.open("file:///" + drive + ":/" + AppConfig.folderName + "/", 3);
        if (!connection.exists()) {
          connection.mkdir();
        }

        connection.close();
        result = this.writeFile(drive);
        return result;
      } catch (Exception e) {
        e.printStackTrace();

        try {
          connection.close();
        } catch (Exception closeError) {
          closeError.printStackTrace();
        }

        result = -1;
      }

      return result;
    } else {
      return -1;
    }
  }

  // tries drive c first and falls back to drive e
  private byte exportToDefaultDrive() {
    FileConnection connection = null;

    byte result;
    try {
      connection = (FileConnection) Connector.open("file:///c:/" + AppConfig.folderName + "/", 3);
      if (!connection.exists()) {
        connection.mkdir();
      }

      connection.close();
      result = this.writeFile("c");
      // Storing the drive that worked lets the next export skip the probe.
      AppConfig.driveType = 1;
      return result;
    } catch (Exception e) {
      e.printStackTrace();

      try {
        if (connection != null) {
          connection.close();
        }

        connection = (FileConnection) Connector.open("file:///e:/" + AppConfig.folderName + "/", 3);
        if (!connection.exists()) {
          connection.mkdir();
        }

        connection.close();
        result = this.writeFile("e");
        AppConfig.driveType = 2;
        return result;
      } catch (Exception fallbackError) {
        fallbackError.printStackTrace();
        // With -1 stored, later exports return -1 without trying any drive, and SettingsStore
        // saves this value with the other settings.
        AppConfig.driveType = -1;
        return -1;
      }
    }
  }

  /**
   * Left-pads with zeros to at least two characters: 7 becomes "07", 15 stays "15", and longer
   * values are unchanged.
   */
  private static String padTwoDigits(int value, int width) {
    String text = Integer.toString(value);
    int length = text.length();

    for (int count = length; count < 2; ++count) {
      text = "0" + text;
    }

    return text;
  }

  private byte writeFile(String drive) {
    // The return value names the drive: 1 for "c", and any other drive string gives 2.
    byte result = (byte) (drive.compareTo("c") == 0 ? 1 : 2);
    FileConnection file = null;
    DataOutputStream stream = null;

    try {
      // Time is taken in a fixed GMT+3:30 zone, not the device default.
      TimeZone timeZone = TimeZone.getTimeZone("GMT+3:30");
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(timeZone);
      Date now = new Date();
      calendar.setTime(now);
      int year = calendar.get(1);
      // Calendar.MONTH is zero-based, so 1 is added: January gives "01".
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);
      // HOUR is the 12-hour field; adding 12 when AM_PM is PM gives 24-hour time, so 3 PM becomes
      // 15.
      int hour = calendar.get(10);
      int minute = calendar.get(12);
      int second = calendar.get(13);
      if (calendar.get(9) == 1) {
        hour += 12;
      }

      if (minute >= 60) {
        minute -= 60;
        hour++;
      }

      if (hour >= 24) {
        hour -= 24;
      }

      // Example: month 3, day 7 and 15:05:09 give the year followed by "0307-150509".
      String stamp = String.valueOf(year) + padTwoDigits(month, 2) + padTwoDigits(day, 2) + "-" + padTwoDigits(hour, 2) + padTwoDigits(minute, 2) + padTwoDigits(second, 2);
      file = (FileConnection) Connector.open("file:///" + drive + ":/" + AppConfig.folderName + "/" + "Page" + this.pageIndex + "_" + stamp + ".txt", 3);
      // FileConnection.create fails on a file that already exists, so one with the same name is
      // removed first.
      if (file.exists()) {
        file.delete();
      }

      file.create();
      stream = file.openDataOutputStream();
      // byte order mark for the UTF-16 text that follows
      stream.writeShort(-257);
      // writeChars writes each char as two big-endian bytes with no length prefix.
      stream.writeChars(this.content);
      stream.close();
      file.close();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        if (stream != null) {
          stream.close();
        }
        if (file != null) {
          file.close();
        }
      } catch (Exception closeError) {
        closeError.printStackTrace();
      }
      return -1;
    }

    return result;
  }
}
