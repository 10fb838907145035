import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
   public static int sharedValue;
   public static int sharedCount;
   public static int sharedIndex;
   private static boolean internalFlag;
   public static int sharedState;
   private static int[] indices;
   private static Image image;
   private static int[] values;
   private static int[] extraValues;
   static final int[] constantValues;
   public static boolean publicFlag;
   static boolean statusFlag;
   public static int[] sharedValues;
   public static boolean optionFlag;
   private static int[][] valueGrid;
   public static boolean modeFlag;
   public static Actor entity;
   public static Actor[] entities;
   public static byte[] sharedBytes;
   static final int[] fixedValues;
   private static byte[][] byteRows;
   private static byte[][] byteTable;
   private static String currentPrefix;
   private static byte[][][] byteCube;
   private static short[] shortValues;
   public static final int[][] constantGrid;
   private static Image[] images;
   private static Graphics baseGraphics = null;
   private static Graphics activeGraphics = null;
   static boolean loadingFlag;
   private static int errorCode;
   private static long currentTimeMillis;
   private static boolean painting;
   static int frameDelta;
   private static long lastFrameTime2;
   private static int totalElapsed;
   private static int frameCount;
   private static byte[] inBuffer;
   private static byte[] outBuffer;
   private static int effectTimer;
   private static Hashtable keyActions;
   private static int bufferSize = 24;
   static final int angleScale;
   private static Random random;
   private static int[] lookupA;
   private static int[] lookupB;
   static final int angle90;
   static final int angle180;
   static final int angle270;
   static final int angle360;
   private static String resourceName;
   private static InputStream resourceStream;
   private static int sourceType;
   private static byte[] embeddedData;
   private static int dataOffset;
   private static int streamPosition;
   private static short firstChunkSize;
   private static int[] chunkIndex;
   private static short chunkCount;
   private static short[] chunkOffsets;
   private static int currentChunk;
   static int packedLength;
   private static boolean chunkPacked;
   private static byte[] skipBuffer;
   private static byte[][] cacheTables;
   private static byte[] levelData2;
   private static int rangeInputLength;
   private static long range;
   private static long code;
   private static byte[] decodedOutput;
   private static int rangeInputPos;
   private static short[] probabilities;
   private static int bytesRead;

   public final void paint(Graphics graphics) {
      if(!loadingFlag && !painting) {
         painting = true;

         int slot;
         for(slot = 0; slot < bufferSize; ++slot) {
            inBuffer[slot] = outBuffer[slot];
            // A snapshot goes to inBuffer before the update. Positive counters rise by one per
            // frame up to 126, and negative ones clear next frame.
            if(outBuffer[slot] != 0) {
               if(outBuffer[slot] < 0) {
                  outBuffer[slot] = 0;
               } else if(outBuffer[slot] < 126) {
                  ++outBuffer[slot];
                  // Slots 18 and up are negated as they rise, so they show for one frame and are
                  // then cleared.
                  if(slot >= 18) {
                     outBuffer[slot] = (byte)(-outBuffer[slot]);
                  }
               }
            }
         }

         if(effectTimer > 0) {
            // Integer.MAX_VALUE holds the timer indefinitely. While it is positive, all counters
            // are cleared every frame.
            if(effectTimer != Integer.MAX_VALUE) {
               effectTimer -= frameDelta;
            }

            clearLevels();
         }

         currentTimeMillis = System.currentTimeMillis();
         frameDelta = (int)(currentTimeMillis - lastFrameTime2);
         // Clamped to 0..1000 ms so a clock going backward or a long pause cannot produce a huge
         // step.
         if(frameDelta < 0) {
            frameDelta = 0;
         }

         if(frameDelta > 1000) {
            frameDelta = 1000;
         }

         lastFrameTime2 = currentTimeMillis;
         totalElapsed += frameDelta;
         ++frameCount;

         try {
            activeGraphics = graphics;
            baseGraphics = graphics;
            tick();
         } catch (Exception e) {
            // painting is still reset below, so a failing tick does not stop later frames.
            errorCode = -1;
         }

         painting = false;
      }
   }

   private static void putCachedValue(boolean flag, int key, int value) {
      Integer keyObject = new Integer(key);
      Hashtable table;
      // Any earlier value for the key is replaced; flag has no effect.
      if((Integer)(table = keyActions).get(keyObject) != null) {
         table.remove(keyObject);
      }

      table.put(keyObject, new Integer(value));
   }

   private static void clearLevels() {
      if(inBuffer != null && outBuffer != null) {
         for(int slot = 0; slot < bufferSize; ++slot) {
            inBuffer[slot] = 0;
            outBuffer[slot] = 0;
         }

      }
   }

   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         // With max above min the result is in [min, max): randomRange(3, 7) gives 3 to 6. Equal
         // bounds return max.
         min += value % (max - min);
      } else {
         min = max;
      }

      return min;
   }

   static int sine(int angle) {
      if(angle < 0) {
         angle = -angle;
      }

      int reduced;
      // The mask reduces the angle only if angle360 is a power of two. lookupA must hold angle90
      // + 1 entries; the other quadrants are mirrored from it.
      if((reduced = angle & angle360 - 1) <= angle90) {
         return lookupA[reduced];
      } else if(reduced < angle180) {
         angle = angle180 - reduced;
         return -lookupA[angle];
      } else if(reduced <= angle270) {
         angle = reduced - angle180;
         return -lookupA[angle];
      } else {
         angle = angle360 - reduced;
         return lookupA[angle];
      }
   }

   private static int cotangentScaled(int angle) {
      int sin;
      // Returns cosine * 256 / sine, with Integer.MAX_VALUE where the sine is zero.
      if((sin = sine(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int cos;
         return ((cos = sine(angle90 - angle)) << 8) / sin;
      }
   }

   private static int findAngleIndex(int start, int end, int ratio) {
      for(int angle = start; angle < end; ++angle) {
         if(cotangentScaled(angle) <= ratio && ratio < cotangentScaled(angle + 1)) {
            return angle;
         }
      }

      // If no step brackets the ratio, falls back to angle90 or angle270 when either bound is one
      // of them, otherwise 0.
      return start != angle90 && end != angle90?(start != angle270 && end != angle270?0:angle270):angle90;
   }

   static int angleIndexOf(int x, int y) {
      if(x > 0) {
         return y > 0?findAngleIndex(0, angle90, y * angleScale / x):(y == 0?0:findAngleIndex(angle270, angle360, y * angleScale / x));
      } else if(x == 0) {
         return y > 0?angle90:(y == 0?0:angle270);
      } else {
         return y > 0?findAngleIndex(angle90, angle180, y * angleScale / x):(y == 0?angle180:findAngleIndex(angle180, angle270, y * angleScale / x));
      }
   }

   static int angleOf(int x, int y) {
      int negX;
      // Built once with angleScale + 1 entries, mapping ratio t / angleScale in the first octant
      // to an angle.
      if(lookupB == null) {
         lookupB = new int[angleScale + 1];

         for(negX = 0; negX < angleScale + 1; ++negX) {
            lookupB[negX] = angleIndexOf(angleScale, negX);
         }
      }

      if(x == 0) {
         return y > 0?angle90:(y == 0?0:angle270);
      } else if(x > 0) {
         if(y >= 0) {
            // Dividing the smaller coordinate by the larger keeps the table index within
            // 0..angleScale; x equal to y reads the last entry. The other octants are reflections.
            if(x >= y) {
               x = y * angleScale / x;
               return lookupB[x];
            } else {
               y = x * angleScale / y;
               return angle90 - lookupB[y];
            }
         } else {
            y = -y;
            if(x >= y) {
               y = y * angleScale / x;
               return angle360 - lookupB[y];
            } else {
               y = x * angleScale / y;
               return angle270 + lookupB[y];
            }
         }
      } else {
         negX = -x;
         if(y >= 0) {
            if(negX >= y) {
               x = y * angleScale / negX;
               return angle180 - lookupB[x];
            } else {
               x = negX * angleScale / y;
               return angle90 + lookupB[x];
            }
         } else {
            y = -y;
            if(negX >= y) {
               x = y * angleScale / negX;
               return angle180 + lookupB[x];
            } else {
               x = negX * angleScale / y;
               return angle270 - lookupB[x];
            }
         }
      }
   }

   static int fixedMultiply(int a, int b) {
      long product;
      // Adds half of angleScale before the 8-bit shift so the product rounds.
      return (int)((product = (long)a * (long)b) + (long)(angleScale >> 1) >> 8);
   }

   static int fixedDivide(int a, int b) {
      // Computes a * 512 / b, adds one and halves, rounding a * 256 / b to nearest. For example, a
      // = 1 and b = 3 give 170, then 171, then 85.
      return (int)(((long)a << 8 << 1) / (long)b + 1L) >> 1;
   }

   static int sqrt(int value) {
      if(value != 0 && value != angleScale) {
         long remainder = value;
         long root = 0L;

         // Bit-by-bit integer square root, stopping at bit 256. Zero and angleScale are returned
         // unchanged.
         for(long bit = 1 << 30; bit >= 256L; bit >>= 1) {
            long trial = root + bit;
            if(remainder >= trial) {
               remainder -= trial;
               root = trial + bit;
            }

            remainder <<= 1;
         }

         return (int)(root >> 12);
      } else {
         return value;
      }
   }

   // Packed entries are LZMA streams: a property byte, four dictionary-size bytes,
   // eight bytes of unpacked size, then the range-coded data.
   private static byte[] readPackedBlock(int index) {
      int blockSize = seekChunk(index);
      byte[] block = null;
      if(chunkPacked) {
         try {
            byte[] packed = new byte[blockSize + 1];
            readFully(resourceStream, packed, 0, blockSize);
            int unpackedSize = 0;

            // Only the low four of the eight size bytes are read, little-endian, so the unpacked
            // size must fit in an int.
            for(int shift = 0; shift < 4; ++shift) {
               unpackedSize += (packed[shift + 5] & 255) << (shift << 3);
            }

            int properties = packed[0] & 255;
            int posBits = properties / 45;
            int remainder = properties % 45;
            int literalPosBits = remainder / 9;
            int literalContextBits = remainder % 9;
            // The properties byte packs three values as (posBits * 5 + literalPosBits) * 9 +
            // literalContextBits. For example, 93 gives posBits 2, literalPosBits 0 and
            // literalContextBits 3, so 1846 + (768 << 3) = 7990 probabilities.
            int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
            decodedOutput = new byte[unpackedSize];
            probabilities = new short[probabilityCount];
            int requiredCount = 1846 + (768 << literalContextBits + literalPosBits);
            int state = 0;
            boolean afterMatch = false;
            int previousByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posMask = (1 << posBits) - 1;
            int literalPosMask = (1 << literalPosBits) - 1;
            if(probabilityCount << 1 >= requiredCount << 1) {
               for(int i = 0; i < requiredCount; ++i) {
                  probabilities[i] = 1024;
               }

               levelData2 = packed;
               rangeInputLength = packed.length;
               // Starts after the 13-byte header and loads five bytes into code before the first
               // bit is decoded.
               rangeInputPos = 13;
               code = 0L;
               range = 4294967295L;
               packed[rangeInputLength - 1] = -1;

               for(int i = 0; i < 5; ++i) {
                  code = code << 8 | (long)(levelData2[rangeInputPos++] & 255);
               }

               while(outPos < unpackedSize) {
                  int posState = outPos & posMask;
                  if(decodeBit(0 + (state << 4) + posState) == 0) {
                     // literal
                     int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((previousByte & 255) >> 8 - literalContextBits));
                     // Literal state update: states 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and
                     // 11 drop by 6.
                     if(state < 4) {
                        state = 0;
                     } else if(state < 10) {
                        state -= 3;
                     } else {
                        state -= 6;
                     }

                     int symbol = 1;
                     // After a match, the literal is decoded using the byte at distance rep0 as
                     // context until a decoded bit differs from it; after that, the plain literal
                     // tree finishes the byte.
                     if(afterMatch) {
                        byte matchByte = decodedOutput[outPos - rep0];

                        do {
                           int matchBit = matchByte >> 7 & 1;
                           matchByte <<= 1;
                           int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                           symbol = symbol << 1 | bit;
                           if(matchBit != bit) {
                              while(symbol < 256) {
                                 symbol = symbol << 1 | decodeBit(literalBase + symbol);
                              }
                              break;
                           }
                        } while(symbol < 256);

                        previousByte = symbol & 255;
                        afterMatch = false;
                     } else {
                        while((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
                           ;
                        }

                        previousByte = symbol & 255;
                     }

                     decodedOutput[outPos++] = (byte)previousByte;
                     continue;
                  }

                  afterMatch = true;
                  int length;
                  if(decodeBit(state + 192) == 1) {
                     // repeated match
                     if(decodeBit(state + 204) == 0) {
                        if(decodeBit(240 + (state << 4) + posState) == 0) {
                           state = state < 7?9:11;
                           previousByte = decodedOutput[outPos - rep0] & 255;
                           decodedOutput[outPos++] = (byte)previousByte;
                           continue;
                        }
                     } else {
                        // Picking rep1, rep2 or rep3 moves that distance to the front and shifts
                        // the skipped ones down one place.
                        int distance;
                        if(decodeBit(state + 216) == 0) {
                           distance = rep1;
                        } else {
                           if(decodeBit(state + 228) == 0) {
                              distance = rep2;
                           } else {
                              distance = rep3;
                              rep3 = rep2;
                           }

                           rep2 = rep1;
                        }

                        rep1 = rep0;
                        rep0 = distance;
                     }

                     length = decodeLength(1332, posState);
                     state = state < 7?8:11;
                  } else {
                     // new match
                     rep3 = rep2;
                     rep2 = rep1;
                     rep1 = rep0;
                     state = state < 7?7:10;
                     length = decodeLength(818, posState);
                     int posSlot;
                     // The slot tree is chosen by length, capped at 3. Slots 0 to 3 are the
                     // distance itself.
                     if((posSlot = decodeDirectBits(432 + ((length < 4?length:3) << 6), 6)) >= 4) {
                        // For example, slot 9 gives 3 extra bits on a base of 24, covering
                        // distances 24 to 31.
                        int directBitCount = (posSlot >> 1) - 1;
                        int distanceBase = (2 | posSlot & 1) << directBitCount;
                        if(posSlot < 14) {
                           rep0 = distanceBase + decodeBitTree(distanceBase + 688 - posSlot - 1, directBitCount);
                        } else {
                           // From slot 14, the high bits are read at fixed even odds by halving
                           // the range. Only the low four bits use the tree at 802.
                           long localRange = range;
                           long localCode = code;
                           int directBits = 0;

                           for(int remaining = directBitCount - 4; remaining > 0; --remaining) {
                              localRange >>= 1;
                              directBits <<= 1;
                              if(localCode >= localRange) {
                                 localCode -= localRange;
                                 directBits |= 1;
                              }

                              if(localRange < 16777216L) {
                                 localRange <<= 8;
                                 localCode = localCode << 8 | (long)(levelData2[rangeInputPos++] & 255);
                              }
                           }

                           range = localRange;
                           code = localCode;
                           rep0 = distanceBase + (directBits << 4) + decodeBitTree(802, 4);
                        }
                     } else {
                        rep0 = posSlot;
                     }

                     // Distances are decoded zero-based and stored one-based, because copies read
                     // decodedOutput[outPos - rep0].
                     ++rep0;
                  }

                  length += 2;

                  // The copy stops at unpackedSize even if the match length runs past it.
                  do {
                     previousByte = decodedOutput[outPos - rep0] & 255;
                     decodedOutput[outPos++] = (byte)previousByte;
                  } while(--length > 0 && outPos < unpackedSize);
               }
            }

            // Drops the decoder tables before returning. Any exception during decoding leaves the
            // packed result null.
            probabilities = null;
            levelData2 = null;
            System.gc();
            // Keeps streamPosition equal to the bytes consumed, because seekChunk compares it with
            // entry offsets.
            streamPosition += blockSize;
            block = decodedOutput;
            decodedOutput = null;
         } catch (Exception e) {
            ;
         }
      } else {
         readFully(block = new byte[blockSize], 0, block.length);
      }

      return block;
   }

   private static void loadChunkTable() {
      int entryCount;
      if(currentChunk == chunkCount - 1) {
         entryCount = firstChunkSize - chunkOffsets[currentChunk];
      } else {
         entryCount = chunkOffsets[currentChunk + 1] - chunkOffsets[currentChunk];
      }

      // Holds entryCount + 1 little-endian offsets; each entry's length is the next offset minus
      // its own. For example, chunk offsets {0, 40} with 100 entries give the last chunk 60
      // entries and 61 offsets.
      chunkIndex = new int[entryCount + 1];

      for(int i = 0; i < entryCount + 1; ++i) {
         chunkIndex[i] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
      }

   }

   static final void openResource(String name) {
      sourceType = 1;
      String newName = name;
      // Reopening the same name does nothing, so the current stream and position stay as they are.
      if(resourceName == null || newName == null || newName.compareTo(resourceName) != 0) {
         closeAndCollect();
         resourceName = newName;
         embeddedData = null;
         dataOffset = 0;
         resourceStream = openStream(resourceName);
         int i = 0;
         // Header layout: total entry count, chunk count, each chunk's first entry index, all
         // 16-bit little-endian, then chunk 0's offset table.
         firstChunkSize = (short)readUnsignedShort();
         chunkOffsets = new short[chunkCount = (short)readUnsignedShort()];

         while(true) {
            if(i >= chunkCount) {
               currentChunk = 0;
               loadChunkTable();
               return;
            }

            chunkOffsets[i] = (short)readUnsignedShort();
            ++i;
         }
      }
   }

   private static InputStream openStream(String name) {
      InputStream stream = null;
      // Type 3 reads embeddedData from dataOffset, type 1 reads a class resource, and any other
      // type yields null.
      if(sourceType == 3) {
         stream = new ByteArrayInputStream(embeddedData, dataOffset, embeddedData.length - dataOffset);
      } else if(sourceType != 2 && sourceType == 1) {
         stream = "".getClass().getResourceAsStream(name);
      }

      return stream;
   }

   private static void closeAndCollect() {
      closeStream();
      if(sourceType == 3) {
         embeddedData = null;
      }

      System.gc();
   }

   private static final void closeStream() {
      if(resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = null;
      }

      streamPosition = 0;
   }

   // Moves the stream to the given entry and returns its data length;
   // an entry whose first byte is 127 or more is packed.
   private static int seekChunk(int index) {
      int chunk;
      // Finds the last chunk whose first entry index is not greater than index. Chunk 0 is the
      // named resource itself; chunk n is the name followed by "." and n.
      for(chunk = chunkCount - 1; chunk >= 0 && chunkOffsets[chunk] > index; --chunk) {
         ;
      }

      if(currentChunk != chunk) {
         currentChunk = chunk;
         closeAndCollect();
         if(currentChunk == 0) {
            String name = resourceName;
            // Clearing resourceName stops openResource from treating the name as already open, so
            // the header and offset table are reread.
            resourceName = null;
            openResource(name);
         } else {
            resourceStream = openStream(resourceName + "." + currentChunk);
            loadChunkTable();
         }
      } else if(resourceStream == null) {
         if(currentChunk == 0) {
            String name = resourceName;
            resourceName = null;
            openResource(name);
         } else {
            resourceStream = openStream(resourceName + "." + currentChunk);
         }
      }

      index -= chunkOffsets[currentChunk];
      int offset = chunkIndex[index];
      int length = chunkIndex[index + 1] - chunkIndex[index];
      int target = offset;
      if(streamPosition != target) {
         // The stream only moves forward, so seeking backward reopens it. Offsets are absolute
         // positions in the chunk file.
         if(streamPosition > target) {
            closeStream();
            if(currentChunk == 0) {
               resourceStream = openStream(resourceName);
            } else {
               resourceStream = openStream(resourceName + "." + currentChunk);
            }
         } else {
            target -= streamPosition;
         }

         skipBytes(target);
      }

      chunkPacked = false;
      if(length > 0) {
         // The first byte of every entry is a header counted in its length. Values of 127 and
         // above mark a packed entry, and packedLength keeps the remainder.
         int header = readUnsignedByte() & 255;
         packedLength = header;
         if(header >= 127) {
            packedLength -= 127;
            chunkPacked = true;
         }

         --length;
      }

      return length;
   }

   static final byte[] readBlock(int index) {
      return readPackedBlock(index);
   }

   private static void skipBytes(int count) {
      if(count != 0) {
         // Embedded data is skipped with skip() and counted up front. Other streams are read
         // through a 256-byte scratch buffer, and readFully does the counting there.
         if(sourceType == 3) {
            streamPosition += count;

            try {
               for(; count > 0; count = (int)((long)count - resourceStream.skip((long)count))) {
                  ;
               }

            } catch (Exception e) {
               ;
            }
         } else {
            if(skipBuffer == null) {
               skipBuffer = new byte[256];
            }

            while(count > 256) {
               readFully(skipBuffer, 0, 256);
               count -= 256;
            }

            if(count > 0) {
               readFully(skipBuffer, 0, count);
            }
         }
      }
   }

   private static int readUnsignedByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception e) {
         ;
      }

      // Counted even when the read fails. At end of stream, read() returns -1, which callers
      // masking with 255 see as 255.
      ++streamPosition;
      return value;
   }

   private static int readUnsignedShort() {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
   }

   // Reads into the buffer from its start; the offset argument is not used.
   private static int readFully(byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int count = resourceStream.read(buffer, position, remaining);
            remaining -= count;
            position += count;
         }
      } catch (Exception e) {
         ;
      }

      // Advances by the requested length, not by what was actually read.
      streamPosition += length;
      return length;
   }

   private static Object readObject(int index) {
      Object result;
      seekChunk(index);
      // Reset so that only the bytes recorded for this object are added to streamPosition.
      bytesRead = 0;
      if(chunkPacked) {
         byte[] block = readPackedBlock(index);
         result = readObject(new ByteArrayInputStream(block));
      } else {
         result = readObject(resourceStream);
         streamPosition += bytesRead;
      }

      return result;
   }

   private static void loadStringTable(String name) {
      if(cacheTables == null) {
         InputStream previous = resourceStream;
         resourceStream = openStream(name);
         int count;
         // A count byte, then each string as a length byte and that many UTF-8 bytes, so a string
         // is at most 255 bytes. The saved stream is restored so the open chunk stays usable.
         cacheTables = new byte[count = readUnsignedByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readUnsignedByte();
            cacheTables[i] = new byte[length];
            readFully(cacheTables[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = previous;
      }
   }

   static String getString(int index) {
      // An index past the table, or bytes that fail to decode, give an empty string.
      if(index >= cacheTables.length) {
         return "";
      }

      try {
         return new String(cacheTables[index], "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private static int decodeBit(int index) {
      // Probabilities are 11-bit, so 1024 in the setup loop means even odds. Each decoded bit
      // moves the used probability 1/32 of the way toward the observed value.
      long bound = (range >> 11) * (long)probabilities[index];
      if(code < bound) {
         range = bound;
         probabilities[index] += 2048 - probabilities[index] >> 5;
         // Renormalizes whenever range drops below 2^24, pulling in one more input byte so range
         // keeps its precision.
         if(range < 16777216L) {
            code = code << 8 | (long)(levelData2[rangeInputPos++] & 255);
            range <<= 8;
         }

         return 0;
      } else {
         range -= bound;
         code -= bound;
         probabilities[index] -= probabilities[index] >> 5;
         if(range < 16777216L) {
            code = code << 8 | (long)(levelData2[rangeInputPos++] & 255);
            range <<= 8;
         }

         return 1;
      }
   }

   private static int decodeDirectBits(int base, int bitCount) {
      int symbol = 1;

      for(int remaining = bitCount; remaining > 0; --remaining) {
         symbol = (symbol << 1) + decodeBit(base + symbol);
      }

      return symbol - (1 << bitCount);
   }

   private static int decodeLength(int base, int posState) {
      return decodeBit(base) == 0?decodeDirectBits(base + 2 + (posState << 3), 3):(decodeBit(base + 1) == 0?8 + decodeDirectBits(base + 130 + (posState << 3), 3):16 + decodeDirectBits(base + 258, 8));
   }

   /**
    * Builds the value least significant bit first, unlike decodeDirectBits, which reads most
    * significant bit first and drops the leading 1.
    */
   private static int decodeBitTree(int base, int bitCount) {
      int node = 1;
      int result = 0;

      for(int i = 0; i < bitCount; ++i) {
         int bit = decodeBit(base + node);
         node = (node << 1) + bit;
         result |= bit << i;
      }

      return result;
   }

   static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.clipRect(x, y, width, height);
   }

   static final void setClip(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   static final void drawRect(int x, int y, int width, int height) {
      baseGraphics.drawRect(x, y, width, height);
   }
}
