import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    /** Title -> story mode -> the continue / new game dialog. */
    static RaceCanvas storyDialog() {
        RaceCanvas c = Phone.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(12);
        return c;
    }

    @Test
    public void aFirstStartScrollsTheWholeIntroThenOpensTheCharacterChoice() throws Exception {
        Phone.wipe();
        RaceCanvas c = storyDialog();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", () -> Phone.screen() == GameData.SCREEN_INTRO, 5000);
        Phone.waitFor("the end of the scroll", () -> Phone.num(c, "textTick") > 0, 30000);
        // drawIntro puts 88 / charSpacing characters on a line, lineHeight + 1 apart
        int lines = (GameData.stageIntros[0].length() - 1) / (88 / SpriteCanvas.charSpacing) + 1;
        int lastLine = Phone.num(c, "textY") + (lines - 1) * (SpriteCanvas.lineHeight + 1);
        assertTrue("the last line " + lastLine + " stands above y = 140", lastLine + SpriteCanvas.lineHeight <= 140);
        assertTrue("the first line has left the top", Phone.num(c, "textY") < 20);
        Phone.waitScreen(GameData.SCREEN_TRACK_SELECT);
        assertEquals(true, Phone.get(c, "tutorialDone"));
    }
}
