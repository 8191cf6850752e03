import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteCanvas extends Canvas {
    private static byte[] frameData;
    private static byte[] pixelData;
    private static Random random = new Random();
    private static int trailerSize;
    private static int[][] frameIndexes;
    private static int frameSize;
    private static byte[] pngBuffer;
    private static DataInputStream dataStream;
    private static Image[] cachedImages;
    private static int recordSize;
    private static Image[] transformedImages;
    public static int charSpacing;
    public static int lineHeight;

    public static void drawText(String text, Graphics g, int color, int x, int y) {
        if (text == null) return;
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    public static void drawSpacedText(String text, Graphics g, int startIndex, int count, int x, int y) {
        for (int i = startIndex; i < startIndex + count; i++) {
            g.drawSubstring(text, i, 1, x, y, 20);
            x += charSpacing;
        }
    }

    // Assembles a PNG in memory for each frame record and caches the decoded images
    public static Image buildImage(int imgIndex1) {
        int poolOffset = 0;
        int crc = 0;
        int i = 0;
        while (i < frameIndexes[imgIndex1].length) {
            int recordBase = 0;
            int chunkLen = 0;
            // A record holds 2, 4 and 4 bytes copied into the header at offsets 18, 22 and 29,
            // then a 4-byte big-endian pool offset and a 2-byte chunk length.
            recordBase = frameIndexes[imgIndex1][i] * recordSize;

            System.arraycopy(frameData, recordBase, pngBuffer, 18, 2);
            recordBase += 2;
            System.arraycopy(frameData, recordBase, pngBuffer, 22, 4);
            recordBase += 4;
            System.arraycopy(frameData, recordBase, pngBuffer, 29, 4);
            recordBase += 4;
            // The lower bytes are masked because Java bytes are signed; the top byte needs no mask
            // since shifting by 24 drops the sign bits.
            poolOffset = ((frameData[recordBase++] << 24) | ((frameData[recordBase++] << 16) & 0xff0000) | ((frameData[recordBase++] << 8) & 0xff00) | (frameData[recordBase++] & 0xff));
            chunkLen = ((frameData[recordBase++] << 8) & 0xff00) | (frameData[recordBase] & 0xff);

            // Chunk bytes start at offset 33 and the shared 12-byte trailer follows, giving
            // chunkLen + 45 bytes; chunkLen must not exceed frameSize or pngBuffer overflows.
            System.arraycopy(pixelData, poolOffset, pngBuffer, 33, chunkLen);
            System.arraycopy(pixelData, trailerSize, pngBuffer, 33 + chunkLen, 12);
            crc = chunkLen;

            // Only the first decode of a frame is kept; later calls still rebuild pngBuffer but
            // reuse the cached image.
            if (cachedImages[frameIndexes[imgIndex1][i]] == null) cachedImages[frameIndexes[imgIndex1][i]] = Image.createImage(pngBuffer, 0, crc + 45);
            i++;
        }
        return cachedImages[frameIndexes[imgIndex1][0]];
    }

    public static Image loadImage(String resName) {
        Image img = null;
        try {
            img = Image.createImage(resName);
            return img;
        } catch (IOException e) {
            System.err.println(resName + " is not find");
            // Callers get null when the resource cannot be read.
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, 20);
    }

    public static void drawTransformedImage(Graphics g, Image img, int x, int y, int trans) {
        g.drawImage(getTransformedImage(img, trans), x, y, 20);
    }

    public static void drawClippedImage(Graphics g, Image img, int src_x, int src_y, int w, int h, int x, int y) {
        int clip_x = 0;
        int clip_y = 0;
        int clip_w = 0;
        int clip_h = 0;
        clip_x = g.getClipX();
        clip_y = g.getClipY();
        clip_w = g.getClipWidth();
        clip_h = g.getClipHeight();
        // A zero-sized clip means nothing can be visible.
        if (clip_w == 0 || clip_h == 0) return;
        if (clip_x > x) {
            w -= clip_x - x;
            src_x += clip_x - x;
            x = clip_x;
        }
        if (clip_y > y) {
            h -= clip_y - y;
            src_y += clip_y - y;
            y = clip_y;
        }
        if (clip_x + clip_w < x + w) w = clip_x + clip_w - x;
        if (clip_y + clip_h < y + h) h = clip_y + clip_h - y;
        if (src_x + w > img.getWidth()) w = img.getWidth() - src_x;
        if (src_y + h > img.getHeight()) h = img.getHeight() - src_y;
        if (w <= 0 || h <= 0) return;
        // The whole image is drawn offset so that (src_x, src_y) lands at (x, y), e.g. src_x 16
        // and x 40 draw it at 24; the clip limits it to the region and is then restored.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - src_x, y - src_y, 20);
        g.setClip(clip_x, clip_y, clip_w, clip_h);
    }

    public static void drawFlippedRegion(Graphics g, Image img, int src_x, int src_y, int w, int h, int x, int y, int trans) {
        Image img2 = getTransformedImage(img, trans);
        // The source region is mirrored with the image: width 64, src_x 0, w 16 becomes src_x 48.
        switch (trans) {
            case 2:
                src_x = img2.getWidth() - (src_x + w);
                break;
            case 1:
                src_y = img2.getHeight() - (src_y + h);
                break;
        }
        if (src_x + w > img.getWidth()) {
            w = img.getWidth() - src_x;
        }
        if (src_y + h > img.getHeight()) {
            h = img.getHeight() - src_y;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img2, x - src_x, y - src_y, 20);
        // The clip is reset to the full 128x160 screen, not to the previous clip.
        g.setClip(0, 0, 128, 160);
    }

    private static Image getTransformedImage(Image img, int trans) {
        Image key1 = null;
        int[] _imgData = null;
        if (trans == 0) {
            return img;
        }
        if (img == null) {
            return null;
        }
        // img must be one of the cached frame images; otherwise temp_index stays -1 and the lookup
        // throws.
        int temp_index = -1;
        for (int j = 0; j < cachedImages.length; j++) {
            if (cachedImages[j] == img) {
                temp_index = j;
                break;
            }
        }
        // One transformed copy is kept per frame, so the first trans requested is returned until
        // clearTransformedCache runs; trans values other than 1 and 2 return null.
        if (transformedImages[temp_index] == null) {
            switch (trans) {
                case 1:
                    // Transform 1 is the MIDP mirror with 180-degree rotation, which flips the
                    // image vertically.
                    transformedImages[temp_index] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 1);
                    break;
                case 2:
                    key1 = img;
                    int _width = key1.getWidth();
                    int _height = 0;
                    _height = key1.getHeight();
                    _imgData = new int[_width * _height];
                    key1.getRGB(_imgData, 0, _width, 0, 0, _width, _height);
                    int _flipImagePixel = 0;
                    for (int y = 0; y < _height; y++) {
                        // Swaps across each row; for width 5 columns 0 and 4 and 1 and 3 swap, and
                        // the middle column stays.
                        for (int x = 0; x < _width / 2; x++) {
                            _flipImagePixel = _imgData[y * _width + x];
                            _imgData[y * _width + x] = _imgData[y * _width + (_width - x - 1)];
                            _imgData[y * _width + (_width - x - 1)] = _flipImagePixel;
                        }
                    }
                    transformedImages[temp_index] = Image.createRGBImage(_imgData, _width, _height, true);
                    break;
            }
        }
        return transformedImages[temp_index];
    }

    public static void clearTransformedCache() {
        for (int i = 0; i < transformedImages.length; i++)
            transformedImages[i] = null;
    }

    public static final int absValue(int a) {
        return a < 0 ? -a : a;
    }

    public static int interpolate(int from, int to, int totalFrames, int elapsedFrames) {
        // Moves 1/(20 - elapsedFrames) of the remaining gap per call: from 0 to 100 at elapsed 10
        // gives 10; totalFrames is not used.
        if (20 <= elapsedFrames) return to;
        return from + (to - from) / (20 - elapsedFrames);
    }

    public static int randomInt(int minValue, int maxValue) {
        // Result lies in 0..maxValue-1, or is 0 when maxValue is not positive; minValue is not
        // used.
        if (0 >= maxValue) return 0;
        return (0 + Math.abs(random.nextInt()) % maxValue);
    }

    public static int indexOfThreshold(int v) {
        for (int i = 0; i < GameData.difficultyLevels.length; ++i)
            if (v < GameData.difficultyLevels[i]) return i;
        return GameData.difficultyLevels.length;
    }

    public static String[] wrapText(String text) {
        int n = 0;
        // Lines fit 108 pixels; with charSpacing 6 that is 18 characters, and charSpacing must not
        // be zero.
        int maxLineLen = 108 / charSpacing;
        int lineCount = 1;
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lineCount++;
                n = i + 1;
            } else if (ch == 64) {
                lineCount++;
                n = i;
            } else if (i - n >= maxLineLen) {
                lineCount++;
                n = i;
            }
            i++;
        }
        String[] lines = new String[lineCount];
        int s = 0;
        int v = 0;
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            if (ch == '\n') {
                lines[v] = text.substring(s, k);
                k++;
                s = k;
                // A line starting with '@' skips one extra slot, which stays null, so callers must
                // allow null entries.
                if (lines[v].length() > 0 && lines[v].charAt(0) == 64) {
                    v++;
                }
                v++;
            } else if (k - s >= maxLineLen) {
                lines[v] = text.substring(s, k);
                s = k;
                v++;
            } else if (k == text.length() - 1) {
                lines[v] = text.substring(s, text.length());
            }
        }
        return lines;
    }

    protected static boolean isInside(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges are inclusive, so the rectangle spans rw + 1 by rh + 1 points.
        if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) return true;
        return false;
    }

    protected final void loadFrameTable() {
        try {
            short i = 0;
            short totalImages = 0;
            int nFrameForImg = 0;
            dataStream = new DataInputStream(getClass().getResourceAsStream("/hehe.fme"));
            totalImages = dataStream.readShort();
            dataStream.readShort();
            frameIndexes = new int[totalImages][];
            for (i = 0; i < totalImages; i++) {
                // The count is a signed byte; values above 127 read as negative and the array
                // allocation throws.
                nFrameForImg = dataStream.readByte();
                frameIndexes[i] = new int[nFrameForImg];
                for (int j = 0; j < nFrameForImg; j++) {
                    frameIndexes[i][j] = dataStream.readShort();
                    dataStream.readShort();
                    dataStream.readShort();
                }
                dataStream.readShort();
                dataStream.readShort();
                dataStream.readShort();
            }
            dataStream.close();
        } catch (IOException e) {
            // On failure frameIndexes may be null or partly filled.
            e.printStackTrace();
        }
    }

    protected final void loadFrameData() {
        try {
            int dataSize = 0;
            int frameTableSize = 0;
            short totalImages = 0;
            int count = 0;
            dataStream = new DataInputStream(getClass().getResourceAsStream("/hehe.boq"));
            dataSize = dataStream.readInt();
            totalImages = dataStream.readShort();
            recordSize = dataStream.readByte();
            frameSize = dataStream.readShort();
            count = totalImages * recordSize;
            // The last 12 bytes of pixelData, starting at trailerSize, are the trailer that
            // buildImage appends; e.g. dataSize 1000 with 20 records of 16 bytes gives trailerSize
            // 668.
            trailerSize = dataSize - count - 12;
            frameData = new byte[count];
            pixelData = new byte[trailerSize + 12];
            cachedImages = new Image[totalImages];
            transformedImages = new Image[totalImages];
            dataStream.readFully(frameData);
            dataStream.readFully(pixelData);
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // PNG signature followed by the IHDR chunk length and tag
    protected static void initPngHeader() {
        // Must run after loadFrameData because the size uses frameSize; 45 covers the 33 header
        // bytes plus the 12-byte trailer.
        pngBuffer = new byte[frameSize + 45];
        pngBuffer[0] = -119;
        pngBuffer[1] = 80;
        pngBuffer[2] = 78;
        pngBuffer[3] = 71;
        pngBuffer[4] = 13;
        pngBuffer[5] = 10;
        pngBuffer[6] = 26;
        pngBuffer[7] = 10;
        pngBuffer[8] = 0;
        pngBuffer[9] = 0;
        pngBuffer[10] = 0;
        pngBuffer[11] = 13;
        pngBuffer[12] = 73;
        pngBuffer[13] = 72;
        pngBuffer[14] = 68;
        pngBuffer[15] = 82;
    }

    protected static void releasePngBuffer() {
        // buildImage must not run again until initPngHeader recreates the buffer.
        pngBuffer = null;
    }

    protected static void releasePngBuffer(Image img) {
        if (img != null) {
            for (int i = 0; i < cachedImages.length; i++)
                if (cachedImages[i] == img) {
                    img = null;
                    // Only the cache slot is cleared; the matching transformedImages entry is
                    // kept.
                    cachedImages[i] = null;
                }
        }
    }

    public static final void fillTrapezoid(Graphics g, int x1, int w1, int y1, int x2, int w2, int y2) {
        int s_x = 0;
        int s_w = 0;
        for (int i = y1; i < y2; i++) {
            // w1 and w2 act as right-edge x values, not widths; rows y1 through y2 - 1 are filled,
            // and nothing is drawn when y2 <= y1.
            s_x = x1 + (i - y1) * (x2 - x1) / (y2 - y1);
            s_w = (w1 + (i - y1) * (w2 - w1) / (y2 - y1)) - s_x;
            g.fillRect(s_x, i, s_w, 1);
        }
    }
}
