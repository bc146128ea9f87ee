/*
 * Keeps short keys in ascending order, each with a pair of short values stored at positions 2i and
 * 2i+1 of a parallel array. insertionIndex does a binary search and records the position it found
 * in foundIndex, which remove and getValuePair read right after containsKey. Both arrays can be
 * written to bytes as an int count followed by the shorts and then loaded back. Keys and values
 * are saved and loaded separately, so both must be loaded together for the pairs to line up.
 */
package prilavel.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SortedShortMap {
   private short[] keys = new short[0];
   private short[] values = new short[0];
   /**
    * Written by every insertionIndex call except on an empty map; read only right after
    * containsKey has returned true.
    */
   private int foundIndex;

   public SortedShortMap(MBook book) {
   }

   /**
    * A key already present is ignored and its values are kept. Example: keys {3, 9} and insert 5
    * give index 1, keys {3, 5, 9}, and the new pair at values 2 and 3.
    */
   public final void insert(short key, short first, short second) {
      int index;
      // insertionIndex returns -1 for a present key, so index + 1 is 0 only then.
      if((index = this.insertionIndex(key)) + 1 != 0) {
         int length;
         short[] newKeys = new short[(length = this.keys.length) + 1];

         try {
            System.arraycopy(this.keys, 0, newKeys, 0, index);
            System.arraycopy(this.keys, index, newKeys, index + 1, length - index);
            newKeys[index] = key;
            this.keys = newKeys;
            int valuesLength;
            short[] newValues = new short[(valuesLength = this.values.length) + 2];
            int valueIndex = index << 1;
            System.arraycopy(this.values, 0, newValues, 0, valueIndex);
            System.arraycopy(this.values, valueIndex, newValues, valueIndex + 2, valuesLength - valueIndex);
            newValues[valueIndex] = first;
            newValues[valueIndex + 1] = second;
            this.values = newValues;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public final void remove(short key) {
      // containsKey leaves the key's position in foundIndex.
      if(this.containsKey(key)) {
         int index = this.foundIndex;
         int length;
         if((length = this.keys.length) != 0) {
            short[] newKeys = new short[length - 1];

            try {
               System.arraycopy(this.keys, 0, newKeys, 0, index);
               System.arraycopy(this.keys, index + 1, newKeys, index, length - (index + 1));
               this.keys = newKeys;
               int valuesLength;
               short[] newValues = new short[(valuesLength = this.values.length) - 2];
               int valueIndex = index << 1;
               System.arraycopy(this.values, 0, newValues, 0, valueIndex);
               // The removed pair's two slots are closed by shifting the later pairs down by two.
               System.arraycopy(this.values, valueIndex + 2, newValues, valueIndex, valuesLength - (valueIndex + 2));
               this.values = newValues;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   public final boolean containsKey(short key) {
      // True exactly when insertionIndex returns -1.
      return (this.insertionIndex(key) + 1 != 0?0:1) != 0;
   }

   public final byte[] keysToBytes() {
      int length = this.keys.length;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // The layout is a 4-byte count, then each short in big-endian order, as DataOutputStream
         // writes them; loadKeys reads the same layout.
         out.writeInt(length);

         for(int i = 0; i < length; ++i) {
            out.writeShort(this.keys[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bytes.toByteArray();
   }

   public final byte[] valuesToBytes() {
      int length = this.values.length;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(length);

         for(int i = 0; i < length; ++i) {
            out.writeShort(this.values[i]);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bytes.toByteArray();
   }

   /**
    * keys is replaced only after every short is read, so truncated data leaves the old keys in
    * place and only prints the exception. The keys must have been saved sorted for the binary
    * search to work.
    */
   public final void loadKeys(byte[] data) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try {
         int count;
         short[] loaded = new short[count = in.readInt()];

         for(int i = 0; i < count; ++i) {
            loaded[i] = in.readShort();
         }

         this.keys = loaded;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadValues(byte[] data) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try {
         int count;
         short[] loaded = new short[count = in.readInt()];

         for(int i = 0; i < count; ++i) {
            loaded[i] = in.readShort();
         }

         this.values = loaded;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns {-1, -1} for a missing key, the same as a stored pair of -1 values.
    */
   public final short[] getValuePair(short key) {
      short[] pair = new short[]{-1, -1};
      if(this.containsKey(key)) {
         int index = this.foundIndex;
         pair[0] = this.values[index << 1];
         pair[1] = this.values[(index << 1) + 1];
      }

      return pair;
   }

   public final int size() {
      return this.keys.length;
   }

   // Binary search: returns -1 when the key is present, otherwise the index where it belongs.
   private int insertionIndex(short key) {
      short[] sorted = this.keys;
      int low = 0;
      int high = this.keys.length - 1;
      int result;
      // An empty map returns 0 without touching foundIndex.
      if(sorted != null && sorted.length != 0) {
         while(true) {
            // When the range closes, low is where the key would go. Example: keys {2, 4, 8} and
            // key 5: mid 1 holds 4, so low becomes 2; mid 2 holds 8, so high becomes 1; 2 is
            // returned.
            if(low > high) {
               this.foundIndex = low;
               result = this.foundIndex;
               break;
            }

            int mid = (low + high) / 2;
            if(key == sorted[mid]) {
               this.foundIndex = mid;
               result = -1;
               break;
            }

            if(key < sorted[mid]) {
               high = mid - 1;
            } else {
               low = mid + 1;
            }
         }
      } else {
         result = 0;
      }

      return result;
   }
}
