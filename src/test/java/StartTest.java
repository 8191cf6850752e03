import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
            assertEquals(i, Phone.num(c, "garageIndex"));
            assertEquals(banners[i], Phone.num(c, "screenId"));
            Phone.press(Phone.RIGHT);
        }
        assertEquals(0, Phone.num(c, "garageIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(7, Phone.num(c, "garageIndex"));
    }
}
