import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public static Image[] images;
    public boolean soundOn;
    public boolean soundOn2;
    public static Image[] arrowIcons;
    public static byte colorMode;
    public static int energy;
    public static int scrollOffset;
    public static Image background;
    public static int cursorX;
    public static int cameraTargetX;
    public static String[][] stringTable;
    public boolean pendingRedraw;
    public boolean hidden;
    private int initialState;
    public Thread gameThread;
    public Object threadLock;
    public boolean running;
    public int frameCounter;
    public boolean exitRequested;
    private static int[] crcTable;
    public int currentScreen2;
    public MainMidlet audio;
    private Graphics canvasGraphics;
    public int viewX;
    public int viewY;
    
    public final void hideNotify() {
        // Repeated hide calls stop sounds only once.
        if (hidden) return;
        hidden = true;
        stopSounds();
        pendingRedraw = true;
    }

    private void startThread(int initialState) {
        synchronized (threadLock) {
            if (exitRequested) return;
            this.initialState = initialState;
            frameCounter = 0;
            setStateFlags(1 << 28);
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.NORM_PRIORITY);
            running = true;
        }
    }

    private void stopThread() {
        synchronized (threadLock) {
            if (isThreadAlive()) exitRequested = true;
            running = false;
        }
    }

    private boolean isThreadAlive() {
        if (gameThread == null || !gameThread.isAlive()) return false;
        return true;
    }

    public final String getString(int i) {
        return audio.getString(i);
    }

    // CRC-32 over the length bytes that end at offset end
    private static int crc32(byte[] data, int end, int length) {
   int crc = -1;
   if(crcTable == null) {
      crcTable = new int[256];

      for(int n = 0; n < 256; ++n) {
         int c = n;

         for(int k = 0; k < 8; ++k) {
            if((c & 1) == 1) {
               // Reflected CRC-32 polynomial; the table is built on the first call and kept.
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }
         }

         crcTable[n] = c;
      }
   }

   for(int i = end - length; i < end; ++i) {
      crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
   }

   return ~crc;
}

    // writes value big-endian and returns the offset after it
    private static int writeInt(byte[] buffer, int offset, int value) {
   int next = offset + 1;
   buffer[offset] = (byte)(value >> 24);
   offset = next + 1;
   buffer[next] = (byte)(value >> 16);
   buffer[offset++] = (byte)(value >> 8);
   buffer[offset++] = (byte)value;
   return offset;
}

    public final int getHeight() {
        return 240;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private void renderFrame() {
        try {
            paintScreen(canvasGraphics, currentScreen2);
            flushGraphics();
        } catch (Exception e) {
            // A failed frame is dropped and the graphics context is fetched again.
            canvasGraphics = getGraphics();
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setViewport(int x, int y, int w, int h) {
        viewX = w;
        viewY = h;
    }

    // builds an indexed PNG; bit 1 of options means pixels already hold the zlib stream,
    // otherwise the scanlines are wrapped in stored deflate blocks
    public static Image encodePng(int width, int height, int bitDepth, byte[] pixels, int pixelLength, byte[] palette, int alpha, int options) {
   // Bytes per packed row, rounded up; width 10 at 4 bits gives 5.
   int rowBytes = width * bitDepth + 7 >> 3;
   int dataLength = (options & 1) != 0?pixelLength:(rowBytes + 1) * height;
   // each stored block holds whole scanlines only
   int blockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
   int paletteSize = palette.length / 3;
   // Sizes: signature plus IHDR is 33 bytes, PLTE and tRNS each add 12 bytes of chunk overhead,
   // and IDAT adds 12 overhead, 2 zlib header, 4 Adler-32 and 5 per block, then a 12-byte closing
   // chunk.
   byte[] png = new byte[33 + (12 + palette.length) + (12 + paletteSize) + (18 + 5 * ((dataLength + blockSize - 1) / blockSize) + dataLength) + 12];
   System.arraycopy(PNG_TEMPLATE, 0, png, 0, 29);
   // Only the low 16 bits of width and height are written, so both must stay below 65536.
   png[18] = (byte)(width >> 8);
   png[19] = (byte)width;
   png[22] = (byte)(height >> 8);
   png[23] = (byte)height;
   png[24] = (byte)bitDepth;
   // CRC over the IHDR type and its 13 data bytes.
   int pos = writeInt(png, 29, crc32(png, 29, 17));
   pos = writeInt(png, pos, palette.length);
   pos = writeInt(png, pos, 1347179589); // "PLTE"
   System.arraycopy(palette, 0, png, pos, palette.length);
   pos += palette.length;
   pos = writeInt(png, pos, crc32(png, pos, palette.length + 4));
   pos = writeInt(png, pos, paletteSize);
   pos = writeInt(png, pos, 1951551059); // "tRNS"
   // Option value 4 makes palette index 0 fully transparent.
   if((options & 4) != 0) {
      png[pos++] = 0;
   } else {
      png[pos++] = (byte)alpha;
   }

   for(int i = 1; i < paletteSize; ++i) {
      png[pos++] = (byte)alpha;
   }

   pos = writeInt(png, pos, crc32(png, pos, paletteSize + 4));
   if((options & 1) != 0) {
      pos = writeInt(png, pos, pixelLength);
      pos = writeInt(png, pos, 1229209940); // "IDAT"
      System.arraycopy(pixels, 0, png, pos, pixelLength);
      pos += pixelLength;
      pos = writeInt(png, pos, crc32(png, pos, dataLength + 8));
   } else {
      // Chunk length is the scanlines plus the 2 header bytes, 4 Adler-32 bytes and 5 bytes per
      // stored block.
      pos = writeInt(png, pos, dataLength + 6 + 5 * ((dataLength + blockSize - 1) / blockSize));
      pos = writeInt(png, pos, 1229209940); // "IDAT"
      png[pos++] = 120;
      png[pos++] = -38;

      for(int blockStart = 0; blockStart < dataLength; blockStart += blockSize) {
         int blockLength;
         if((blockLength = dataLength - blockStart) > blockSize) {
            blockLength = blockSize;
         }

         // Only the last block is marked final; the type bits stay 0 for stored data.
         png[pos++] = (byte)((blockStart + blockLength == dataLength)?1:0);
         // LEN little-endian, then its one's complement.
         png[pos++] = (byte)blockLength;
         png[pos++] = (byte)(blockLength >> 8);
         png[pos++] = (byte)(~blockLength);
         png[pos++] = (byte)(~blockLength >> 8);

         for(int row = blockStart / (rowBytes + 1); row < (blockStart + blockLength) / (rowBytes + 1); ++row) {
            // Filter type 0 per row; pixels holds the rows back to back with no filter bytes.
            png[pos++] = 0;
            System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
            pos += rowBytes;
         }
      }

      // Adler-32 over the scanline bytes, skipping the block headers
      int adlerPos = pos;
      // Each block header but the first falls inside the checked range, one per extra block; the
      // first header sits before the range starts.
      int checkedLength = dataLength + 5 * ((dataLength - 1) / blockSize);
      int sum1 = 1;
      int sum2 = 0;
      int untilHeader = blockSize;

      for(int i = pos - checkedLength; i < pos; ++i) {
         sum1 = (sum1 + (png[i] & 255)) % 65521;
         sum2 = (sum2 + sum1) % 65521;
         // After each full block the next five header bytes are skipped, so only scanline bytes
         // enter the sum.
         if(--untilHeader == 0) {
            i += 5;
            untilHeader = blockSize;
         }
      }

      pos = writeInt(png, adlerPos, (sum2 << 16) + sum1);
      // The CRC covers type, zlib header, the first block header and the Adler-32 (4 + 2 + 5 + 4 =
      // 15), plus the data and the other block headers.
      pos = writeInt(png, pos, crc32(png, pos, 15 + dataLength + 5 * ((dataLength - 1) / blockSize)));
   }

   System.arraycopy(PNG_TEMPLATE, 29, png, pos, 12);
   return Image.createImage(png, 0, png.length);
}
}
