import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeyOnTheTitleOpensTheMenuWhoseEntriesWrap() throws Exception {
        Phone.wipe();
        RaceCanvas c = Phone.start();
        assertNotNull("the title art is loaded", Phone.get(c, "titleImage"));
        assertEquals("the title first asks for any key", 0, Phone.num(c, "transitionFlag"));
        Phone.press('0');
        assertEquals("the menu is shown", 1, Phone.num(c, "transitionFlag"));
        // the eight entries, each with its banner text, and right from the last comes back to the first
        int[] banners = { 0, -1, 1, 4, 3, 6, 7, 8 };
        for (int i = 0; i < 8; i++) {
            assertEquals(i, Phone.num(c, "titleMenuIndex"));
            assertEquals(banners[i], Phone.num(c, "bannerId"));
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, Phone.num(c, "titleMenuIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.num(c, "titleMenuIndex"));
    }

    @Test
    public void imagesLandWhereTheyAreDrawn() throws Exception {
        RaceCanvas c = Phone.start();
        // a 4x2 image, red on the left half and blue on the right
        Image two = Image.createImage(4, 2);
        Graphics g = two.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 2, 2);
        g.setColor(0x0000ff);
        g.fillRect(2, 0, 2, 2);
        Image screen = Image.createImage(10, 10);
        g = screen.getGraphics();
        SpriteCanvas.drawTransformedImage(g, two, 0, 5, 0);
        assertEquals("drawn at its y", 0xff0000, pixel(screen, 0, 5));
        assertEquals(0xffffff, pixel(screen, 0, 0));
        // the region starts left of the clip, so only its blue half shows
        g.setClip(3, 0, 7, 10);
        SpriteCanvas.drawClippedImage(g, two, 0, 0, 4, 2, 1, 0);
        assertEquals(0x0000ff, pixel(screen, 3, 0));
        assertEquals(0x0000ff, pixel(screen, 4, 0));
        assertEquals(0xffffff, pixel(screen, 5, 0));
        // an image is returned from the cache slot of its frame
        int[][] frames = (int[][]) Phone.get(c, "frameIndexes");
        int[] own = frames[31];
        frames[31] = frames[29];
        SpriteCanvas.initPngHeader();
        Image built = SpriteCanvas.buildImage(31);
        frames[31] = own;
        assertSame(SpriteCanvas.buildImage(29), built);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
