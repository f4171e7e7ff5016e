/*
 * Checks byte arrays for well-formed UTF-8 and can resume across buffer boundaries. Results share
 * one int: 0 means every byte formed a complete character, -1 means an invalid sequence, and any
 * other value packs an unfinished trailing sequence, lead byte in the low byte and each later byte
 * XORed in eight bits higher. validatePartialState takes such a state from the previous buffer,
 * finishes that character from the start of the next one, then hands the rest to validateUtf8.
 */
package app.core;

final class Utf8Validator {
   /**
    * offset is just past the lead byte and byteCount is the end index, so their difference counts
    * the 0 to 2 bytes left.
    */
   private static int validateTail(byte[] data, int offset, int byteCount) {
      byte byte1 = data[offset - 1];
      switch (byteCount - offset) {
         case 0 -> {
            return checkLeadByte(byte1);
         }
         case 1 -> {
            return checkTwoByteSequence(byte1, data[offset]);
         }
         case 2 -> {
            return checkThreeByteSequence(byte1, data[offset], data[offset + 1]);
         }
         default -> throw new AssertionError();
      }
   }

   public static int validatePartialState(int partialState, byte[] buffer, int offset, int end) {
      if (partialState != 0) {
         // With no new bytes, the unfinished state is returned unchanged.
         if (offset >= end) {
            return partialState;
         }

         byte b0 = (byte)partialState;
         // Leads below -32 start two-byte sequences needing one continuation; leads below -62
         // (0xC0, 0xC1) would be overlong.
         if (b0 < -32) {
            if (b0 < -62 || buffer[offset++] > -65) {
               return -1;
            }
         } else {
            if (b0 >= -16) {
               byte byte2 = 0;
               // A zero here means only the lead was saved: the XOR packing leaves ones above a
               // lone lead, which the complement clears.
               byte b1 = (byte)(~(partialState >> 8));
               if (b1 == 0) {
                  b1 = buffer[offset++];
                  if (offset >= end) {
                     return checkTwoByteSequence(b0, b1);
                  }
               } else {
                  byte2 = (byte)(partialState >> 16);
               }

               if (byte2 == 0) {
                  byte2 = buffer[offset++];
                  if (offset >= end) {
                     return checkThreeByteSequence(b0, b1, byte2);
                  }
               }

               // Continuations must be at most -65 (0xBF); the shifted sum rejects 0xF0 with a
               // second byte below 0x90, 0xF4 with one above 0x8F, and any lead above 0xF4.
               if (b1 > -65 || (b0 << 28) + (b1 + 112) >> 30 != 0 || byte2 > -65 || buffer[offset++] > -65) {
                  return -1;
               }
            } else {
               byte b2 = (byte)(~(partialState >> 8));
               if (b2 == 0) {
                  b2 = buffer[offset++];
                  if (offset >= end) {
                     return checkTwoByteSequence(b0, b2);
                  }
               }

               // For three-byte leads, 0xE0 needs a second byte of at least 0xA0 to avoid overlong
               // forms, and 0xED needs one below 0xA0 to exclude surrogates.
               if (b2 > -65 || b0 == -32 && b2 < -96 || b0 == -19 && b2 >= -96 || buffer[offset++] > -65) {
                  return -1;
               }
            }
         }
      }

      return validateUtf8(buffer, offset, end);
   }

   public static int validateUtf8(byte[] buffer, int offset, int end) {
      // ASCII bytes are non-negative as signed bytes and are skipped without deeper checks.
      while (offset < end && buffer[offset] >= 0) {
         ++offset;
      }

      return offset >= end ? 0 : scanUtf8(buffer, offset, end);
   }

   private static int scanUtf8(byte[] buffer, int offset, int end) {
      while (offset < end) {
         byte b0;
         if ((b0 = buffer[offset++]) < 0) {
            if (b0 < -32) {
               if (offset >= end) {
                  // A two-byte lead as the final byte is returned as the state itself, e.g. -62.
                  return b0;
               }

               if (b0 < -62 || buffer[offset++] > -65) {
                  return -1;
               }
            } else if (b0 < -16) {
               // Fewer than two bytes follow a three-byte lead, so the tail is packed into a state
               // instead of read.
               if (offset >= end - 1) {
                  return validateTail(buffer, offset, end);
               }

               byte b1;
               if ((b1 = buffer[offset++]) > -65 || b0 == -32 && b1 < -96 || b0 == -19 && b1 >= -96 || buffer[offset++] > -65) {
                  return -1;
               }
            } else {
               if (offset >= end - 2) {
                  return validateTail(buffer, offset, end);
               }

               byte b2;
               if ((b2 = buffer[offset++]) > -65 || (b0 << 28) + (b2 + 112) >> 30 != 0 || buffer[offset++] > -65 || buffer[offset++] > -65) {
                  return -1;
               }
            }
         }
      }

      return 0;
   }

   /**
    * Leads above -12 (0xF4) can never begin a valid sequence, so they fail even when incomplete.
    */
   private static int checkLeadByte(int b0) {
      return b0 > -12 ? -1 : b0;
   }

   private static int checkTwoByteSequence(int b0, int b1) {
      // Example: lead -30 and second byte -100 give -30 ^ (-100 << 8), and validatePartialState
      // recovers -100 as ~(state >> 8).
      return b0 > -12 || b1 > -65 ? -1 : b0 ^ b1 << 8;
   }

   private static int checkThreeByteSequence(int b0, int b1, int b2) {
      return b0 > -12 || b1 > -65 || b2 > -65 ? -1 : b0 ^ b1 << 8 ^ b2 << 16;
   }

   public static boolean isValidUtf8(byte[] data) {
      return isValidUtf8Range(data, 0, data.length);
   }

   public static boolean isValidUtf8Range(byte[] data, int offset, int length) {
      // A trailing incomplete sequence yields a nonzero state, so it counts as invalid here.
      return validateUtf8(data, offset, offset + length) == 0;
   }
}
