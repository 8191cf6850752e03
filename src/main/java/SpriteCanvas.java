/*
 * Provides static drawing, image-building and small math helpers for canvas subclasses. Frame
 * images come from two resources: loadFrameTable reads which frame records make up each image, and
 * loadFrameData reads the fixed-size records plus a shared pixel pool. initPngHeader then sizes
 * the shared PNG buffer from frameSize, so all three must run before buildImage. buildImage writes
 * each record's fields into that buffer, decodes it and caches the image per frame.
 * getTransformedImage keeps a parallel per-frame cache of flipped copies for the draw helpers, and
 * all of this state is static and shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSpacedText(String text, Graphics g, int startIndex, int count, int x, int y) {
        // Every character advances by the fixed charSpacing whatever its real width, giving
        // monospaced output.
        for (int i = startIndex; i < startIndex + count; i++) {
            g.drawSubstring(text, i, 1, x, y, Graphics.TOP | Graphics.LEFT);
            x += charSpacing;
        }
    }

    // Assembles a PNG in memory for each frame record and caches the decoded images
    public static Image buildImage(int imgIndex) {
        // Decodes every frame record listed for imgIndex and returns the image of the first one;
        // frames already in cachedImages are kept rather than replaced.
        int poolOffset = 0;
        int i = 0;
        while (i < frameIndexes[imgIndex].length) {
            int recordBase = 0;
            int chunkLen = 0;
            recordBase = frameIndexes[imgIndex][i] * recordSize;

            // Each record supplies 16 bytes in order: 2, 4 and 4 bytes copied into the buffer at
            // offsets 18, 22 and 29, a 4-byte big-endian offset into pixelData, then a 2-byte
            // length.
            System.arraycopy(frameData, recordBase, pngBuffer, 18, 2);
            recordBase += 2;
            System.arraycopy(frameData, recordBase, pngBuffer, 22, 4);
            recordBase += 4;
            System.arraycopy(frameData, recordBase, pngBuffer, 29, 4);
            recordBase += 4;
            poolOffset = ((frameData[recordBase++] << 24) | ((frameData[recordBase++] << 16) & 0xff0000) | ((frameData[recordBase++] << 8) & 0xff00) | (frameData[recordBase++] & 0xff));
            chunkLen = ((frameData[recordBase++] << 8) & 0xff00) | (frameData[recordBase] & 0xff);

            // The chunk goes at offset 33 and the 12 bytes at trailerSize follow it, so the image
            // spans 33 + chunkLen + 12 = chunkLen + 45 bytes; chunkLen must not exceed frameSize,
            // or the copy overruns pngBuffer.
            System.arraycopy(pixelData, poolOffset, pngBuffer, 33, chunkLen);
            System.arraycopy(pixelData, trailerSize, pngBuffer, 33 + chunkLen, 12);

            if (cachedImages[frameIndexes[imgIndex][i]] == null) cachedImages[frameIndexes[imgIndex][i]] = Image.createImage(pngBuffer, 0, chunkLen + 45);
            i++;
        }
        return cachedImages[frameIndexes[imgIndex][0]];
    }

    public static Image loadImage(String resName) {
        try {
            return Image.createImage(resName);
        } catch (IOException e) {
            // Returns null on failure, so callers must check before drawing.
            System.err.println(resName + " is not find");
            return null;
        }
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTransformedImage(Graphics g, Image img, int x, int y, int trans) {
        g.drawImage(getTransformedImage(img, trans), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawClippedImage(Graphics g, Image img, int src_x, int src_y, int w, int h, int x, int y) {
        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_w = g.getClipWidth();
        int clip_h = g.getClipHeight();
        // An empty clip means nothing can show, so the method returns before any arithmetic.
        if (clip_w == 0 || clip_h == 0) return;
        // Trims the destination to the clip and shifts the source by the same amount, e.g. clip_x
        // 10, x 4, w 20, src_x 0 gives x 10, w 14, src_x 6.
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
        // Clipping to the target rectangle and drawing the whole image offset by the source origin
        // shows only the chosen region; the caller's clip is restored afterwards.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - src_x, y - src_y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clip_x, clip_y, clip_w, clip_h);
    }

    public static void drawFlippedRegion(Graphics g, Image img, int src_x, int src_y, int w, int h, int x, int y, int trans) {
        Image img2 = getTransformedImage(img, trans);
        // A flip moves the region inside the flipped image; for a horizontal flip (case 2) with
        // width 40, src_x 5 and w 10, the region starts at 40 - 15 = 25.
        switch (trans) {
            case 2:
                src_x = img2.getWidth() - (src_x + w);
                break;
            case 1:
                src_y = img2.getHeight() - (src_y + h);
                break;
        }
        // The bounds use the unflipped image, whose size both flips keep.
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
        g.drawImage(img2, x - src_x, y - src_y, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to a fixed 128 by 160 rectangle rather than to the caller's previous
        // clip.
        g.setClip(0, 0, 128, 160);
    }

    private static Image getTransformedImage(Image img, int trans) {
        if (trans == 0) {
            return img;
        }
        if (img == null) {
            return null;
        }
        // img must be one of the cached frame images; otherwise index stays -1 and the lookup
        // throws.
        int index = -1;
        for (int j = 0; j < cachedImages.length; j++) {
            if (cachedImages[j] == img) {
                index = j;
                break;
            }
        }
        // The cache slot belongs to the frame, not to the transform, so a frame keeps the first
        // flipped copy built for it until clearTransformedCache empties the array; trans values
        // other than 1 and 2 leave the slot null.
        if (transformedImages[index] == null) {
            switch (trans) {
                case 1:
                    transformedImages[index] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180);
                    break;
                case 2:
                    int width = img.getWidth();
                    int height = img.getHeight();
                    int[] pixels = new int[width * height];
                    img.getRGB(pixels, 0, width, 0, 0, width, height);
                    int pixel = 0;
                    for (int y = 0; y < height; y++) {
                        // Swapping pixel x with width - x - 1 across the left half mirrors each
                        // row; in an odd width the middle column stays put.
                        for (int x = 0; x < width / 2; x++) {
                            pixel = pixels[y * width + x];
                            pixels[y * width + x] = pixels[y * width + (width - x - 1)];
                            pixels[y * width + (width - x - 1)] = pixel;
                        }
                    }
                    // Passing true keeps the alpha channel read by getRGB.
                    transformedImages[index] = Image.createRGBImage(pixels, width, height, true);
                    break;
            }
        }
        return transformedImages[index];
    }

    public static void clearTransformedCache() {
        for (int i = 0; i < transformedImages.length; i++)
            transformedImages[i] = null;
    }

    public static final int absValue(int a) {
        return a < 0 ? -a : a;
    }

    public static int interpolate(int from, int to, int totalFrames, int elapsedFrames) {
        if (20 <= elapsedFrames) return to;
        // Moves 1/(20 - elapsedFrames) of the remaining distance, e.g. from 0 to 100 with 15
        // frames elapsed gives 0 + 100 / 5 = 20; totalFrames plays no part.
        return from + (to - from) / (20 - elapsedFrames);
    }

    public static int randomInt(int minValue, int maxValue) {
        if (0 >= maxValue) return 0;
        // The result lies from 0 to maxValue - 1, and any maxValue of zero or below returns 0.
        return (0 + Math.abs(random.nextInt()) % maxValue);
    }

    public static int indexOfThreshold(int v) {
        // Returns the index of the first threshold above v, or the array length when none is, e.g.
        // thresholds {10, 20} map 15 to 1 and 25 to 2.
        for (int i = 0; i < GameData.difficultyLevels.length; ++i)
            if (v < GameData.difficultyLevels[i]) return i;
        return GameData.difficultyLevels.length;
    }

    public static String[] wrapText(String text) {
        int n = 0;
        // The line width is 108 pixels in characters, e.g. charSpacing 6 allows 18 characters per
        // line.
        int maxLineLen = 108 / charSpacing;
        int lineCount = 1;
        int i = 0;
        // The first pass only counts lines so the array can be sized before the second pass fills
        // it.
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                lineCount++;
                n = i + 1;
            } else if (ch == '@') {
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
                // A line that starts with '@' also skips the next slot, leaving that entry null
                // for callers to handle.
                if (lines[v].length() > 0 && lines[v].charAt(0) == '@') {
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
        // Edges count as inside, so the tested area spans rw + 1 by rh + 1 pixels.
        if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) return true;
        return false;
    }

    protected final void loadFrameTable() {
        try {
            short i = 0;
            short totalImages = 0;
            int nFrameForImg = 0;
            // The table starts with a short image count and one ignored short; each image then has
            // a byte frame count, a short record index plus two ignored shorts per frame, and
            // three ignored trailing shorts.
            dataStream = new DataInputStream(getClass().getResourceAsStream("/hehe.fme"));
            totalImages = dataStream.readShort();
            dataStream.readShort();
            frameIndexes = new int[totalImages][];
            for (i = 0; i < totalImages; i++) {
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
            // The header gives the total data size, the image count, the record size and the
            // buffer frame size; the records fill the first totalImages * recordSize bytes and the
            // rest is the pixel pool.
            dataSize = dataStream.readInt();
            totalImages = dataStream.readShort();
            recordSize = dataStream.readByte();
            frameSize = dataStream.readShort();
            count = totalImages * recordSize;
            // trailerSize is where the final 12 bytes sit in pixelData, e.g. dataSize 1000 with 10
            // records of 16 bytes gives 1000 - 160 - 12 = 828 and a pool of 840 bytes.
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
        // Needs frameSize, so loadFrameData must run first; the 45 extra bytes match the fixed
        // part added to each chunk in buildImage.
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
        pngBuffer = null;
    }

    protected static void releaseImage(Image img) {
        if (img != null) {
            // Clearing the slot makes the next buildImage decode that frame again; its transformed
            // copy stays cached.
            for (int i = 0; i < cachedImages.length; i++)
                if (cachedImages[i] == img) {
                    cachedImages[i] = null;
                }
        }
    }

    public static final void fillTrapezoid(Graphics g, int left1, int right1, int y1, int left2, int right2, int y2) {
        int rowX = 0;
        int rowWidth = 0;
        for (int i = y1; i < y2; i++) {
            // Rows y1 through y2 - 1 are filled, and nothing is drawn when y2 <= y1.
            rowX = left1 + (i - y1) * (left2 - left1) / (y2 - y1);
            rowWidth = (right1 + (i - y1) * (right2 - right1) / (y2 - y1)) - rowX;
            g.fillRect(rowX, i, rowWidth, 1);
        }
    }
}
