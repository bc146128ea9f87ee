package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Bookmarked pages, at most 10, kept in ascending order and saved as a 4-byte count followed by
 * each page as a big-endian short.
 */
public final class BookmarkStore {
   private short[] pages = new short[0];

   /**
    * The book argument is not used.
    */
   public BookmarkStore(MBook book) {
   }

   /**
    * Takes getState output; null, the 2-byte placeholder and other short buffers leave the list
    * empty.
    */
   public final void load(byte[] state) {
      // The list is cleared first, so a failed read leaves it empty and never keeps the pages from
      // before.
      this.pages = new short[0];

      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
         int count;
         // A negative count throws and is caught below. A count larger than the shorts present
         // ends in EOF before the assignment.
         short[] loaded = new short[count = in.readInt()];

         for(int i = 0; i < count; ++i) {
            loaded[i] = in.readShort();
         }

         // The list is replaced only after every short has been read, so a list is never half
         // loaded.
         this.pages = loaded;
      } catch (Exception e) {
      }

   }

   /**
    * Inserts page in sorted position unless it is already there or 10 pages are kept.
    */
   public final void add(short page) {
      if(!this.contains(page) && this.pages.length < 10) {
         int index = 0;
         // The loop stops at the first page not below the new one, which keeps the order
         // ascending.
         while(index < this.pages.length && this.pages[index] < page) {
            ++index;
         }

         short[] newPages = new short[this.pages.length + 1];
         System.arraycopy(this.pages, 0, newPages, 0, index);
         // Shifts the tail one slot right to free the index.
         System.arraycopy(this.pages, index, newPages, index + 1, this.pages.length - index);
         newPages[index] = page;
         this.pages = newPages;
      }
   }

   public final void remove(short page) {
      for(int index = 0; index < this.pages.length; ++index) {
         if(this.pages[index] == page) {
            short[] newPages = new short[this.pages.length - 1];
            System.arraycopy(this.pages, 0, newPages, 0, index);
            // Only the first match is removed; add never stores a page twice.
            System.arraycopy(this.pages, index + 1, newPages, index, newPages.length - index);
            this.pages = newPages;
            return;
         }
      }
   }

   public final boolean contains(short page) {
      for(int index = 0; index < this.pages.length; ++index) {
         if(this.pages[index] == page) {
            return true;
         }
      }

      return false;
   }

   public final int size() {
      return this.pages.length;
   }

   /**
    * Position i counts from 1; out of range gives page 0.
    */
   public final short getAt(int i) {
      return i >= 1 && i <= this.pages.length ? this.pages[i - 1] : 0;
   }

   /**
    * An empty list gives {0, 0, 0, 0}.
    */
   public final byte[] getState() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // Three pages give 4 + 3 * 2 = 10 bytes, the layout load reads back.
         out.writeInt(this.pages.length);

         for(int i = 0; i < this.pages.length; ++i) {
            out.writeShort(this.pages[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bytes.toByteArray();
   }
}
