/*
 * Finds a byte pattern in a byte text, comparing bytes through a lookup table so that bytes of the
 * same class match, and passing over text bytes from -23 to -11 both as match starts and between
 * matched bytes. Callers set the text and pattern, call resetPosition, then call indexOfPattern
 * repeatedly; the shared position field makes each call resume after the previous match.
 */
package prilavel.com;

public final class ByteSearcher {
   private byte[] text = null;
   private byte[] pattern = null;
   private byte patternLength;
   /**
    * Indexed by byte values 0 to 118, the same bounds that normalize checks before reading it.
    */
   private byte[] charMap = new byte[]{0, 0, 35, 38, 4, 4, 4, 7, 7, 56, 10, 10, 12, 12, 65, 65, 67, 82, 93, 108, 20, 20, 20, 23, 23, 23, 26, 26, 28, 28, 30, 30, 30, 30, 34, 35, 35, 35, 38, 38, 38, 4, 42, 42, 42, 42, 7, 7, 48, 48, 48, 48, 52, 52, 52, 52, 56, 56, 56, 59, 59, 61, 61, 63, 63, 65, 65, 67, 67, 67, 70, 70, 70, 70, 74, 74, 74, 74, 78, 78, 78, 78, 82, 82, 82, 85, 85, 85, 85, 89, 89, 89, 89, 93, 93, 93, 96, 96, 96, 96, 100, 100, 100, 100, 104, 104, 104, 104, 108, 108, 108, 20, 23, 28, 28, 115, 116, 116, 116};
   /**
    * setText always sets this to 0, so resetPosition moves the search back to the start of the
    * array.
    */
   private int textStart;
   private int textEnd;
   /**
    * Where the next indexOfPattern call begins.
    */
   private int position = 0;

   // Maps a character byte to its comparison class; bytes outside the table compare as themselves.
   private byte normalize(byte value) {
      if(value < 119 && value >= 0) {
         return this.charMap[value];
      }
      return value;
   }

   public final int indexOfPattern() {
      int start = this.position;
      int end = this.textEnd;
      if(this.text != null && this.pattern != null && this.text.length != 0 && this.pattern.length != 0) {
         for(int index = start; index < end - this.patternLength + 1; ++index) {
            boolean matched = true;
            // Bytes in the range -23..-11 are skipped while comparing
            if(this.text[index] < -23 || this.text[index] > -11) {
               int patternIndex = 0;
               int textIndex;
               // Example: text {a, -15, b} and pattern {a, b} match at 0, the -15 being passed
               // over, and position becomes 3.
               for(textIndex = index; textIndex < end && patternIndex < this.pattern.length; ++textIndex, ++patternIndex) {
                  while(textIndex < end && this.text[textIndex] >= -23 && this.text[textIndex] <= -11) {
                     // If skipping reaches the end, the index steps back to the last byte so the
                     // comparison below stays inside the text.
                     if(++textIndex >= end) {
                        --textIndex;
                        break;
                     }
                  }

                  if(this.normalize(this.text[textIndex]) != this.normalize(this.pattern[patternIndex])) {
                     matched = false;
                     break;
                  }
               }

               // Needs every pattern byte compared, so a match cut short by the text end is
               // rejected. The next search starts after the last byte compared.
               if(matched && patternIndex == this.pattern.length) {
                  this.position = textIndex;
                  return index;
               }
            }
         }

         return -1;
      }
      return -1;
   }

   public final void setPattern(byte[] pattern) {
      this.pattern = pattern;
      this.patternLength = (byte)this.pattern.length;
   }

   public final void setText(byte[] text, int offset, int end) {
      this.text = null;
      this.text = text;
      this.textStart = 0;
      this.textEnd = end;
   }

   public final void resetPosition() {
      this.position = this.textStart;
   }
}
