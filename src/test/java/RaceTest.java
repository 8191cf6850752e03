import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {
    /** Title -> free mode -> first character -> first car -> settings, then into the race. */
    static RaceCanvas freeRace(int opponents, int laps) throws Exception {
        RaceCanvas c = Phone.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_TRACK_SELECT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_CAR_SELECT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_SETTINGS);
        Phone.press(Phone.DOWN);
        for (int n = Phone.num(c, "wheelSetting"); n != opponents; n = Phone.num(c, "wheelSetting")) {
            Phone.press(n < opponents ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.DOWN);
        while (RoadRenderer.mode != laps) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_RACE);
        return c;
    }

    static Snake[] cars(RaceCanvas c) {
        return (Snake[]) Phone.get(c, "cars");
    }

    /** Paints the canvas on this thread, so that a fault in paint fails the test. */
    static void paint(RaceCanvas c) {
        c.paint(Image.createImage(128, 160).getGraphics());
    }

    @Test
    public void theHudDrawsEighthPlace() throws Exception {
        Phone.wipe();
        RaceCanvas c = freeRace(7, 1);
        assertEquals(8, cars(c).length);
        assertEquals("the player starts last", 8, cars(c)[0].tint);
        paint(c);
    }
}
