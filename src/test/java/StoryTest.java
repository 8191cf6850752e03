/*
 * Drives story mode end to end through the Phone harness. storyDialog opens the continue / new
 * game dialog, stageRace saves a game at a stage and continues into a race paused in its menu, and
 * claimPrize runs the canvas's prize step by reflection after putting a place in the first kart's
 * tint. The tests cover the intro scroll, briefing text, wins and losses per stage with their
 * rewards, the new game warning, and the ending that unlocks car 3, reading progress back from the
 * save record at fixed byte offsets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class StoryTest {
    /** Title -> story mode -> the continue / new game dialog. */
    static RaceCanvas storyDialog() {
        // Title entry 2 is story mode; waitDialog(12) blocks until dialog type 12, the continue /
        // new game choice, is shown.
        RaceCanvas c = Phone.menu(2);
        Phone.waitDialog(12);
        return c;
    }

    /** The saved story stage. */
    static int savedStage() throws Exception {
        DataInputStream in = Phone.read(GameData.gameKeyName);
        // The stage byte sits at offset 10 of the save record, so this reader must track the
        // layout the game writes.
        in.skip(10);
        return in.readByte();
    }


    @Test
    public void aFirstStartScrollsTheWholeIntroThenOpensTheCharacterChoice() throws Exception {
        Phone.wipe();
        RaceCanvas c = storyDialog();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", () -> Phone.screen() == GameData.SCREEN_INTRO, 5000);
        // textTick turning positive marks the end of the scroll, so textY then holds the final
        // position of the first line.
        Phone.waitFor("the end of the scroll", () -> Phone.num(c, "textTick") > 0, 30000);
        // drawIntro puts 88 / charSpacing characters on a line, lineHeight + 1 apart
        int lines = (GameData.stageIntros[0].length() - 1) / (88 / SpriteCanvas.charSpacing) + 1;
        // Each further line sits lineHeight + 1 below the one before; with 5 lines and lineHeight
        // 8, the last starts 36 below textY.
        int lastLine = Phone.num(c, "textY") + (lines - 1) * (SpriteCanvas.lineHeight + 1);
        assertTrue("the last line " + lastLine + " stands above y = 140", lastLine + SpriteCanvas.lineHeight <= 140);
        assertTrue("the first line has left the top", Phone.num(c, "textY") < 20);
        Phone.waitScreen(GameData.SCREEN_CHARACTER_SELECT);
        // The first boolean of the save record is the intro-seen flag, already set when character
        // select opens.
        assertEquals("the intro is seen once", true, Phone.read(GameData.gameKeyName).readBoolean());
    }

    @Test
    public void theStoryRunsFromContinueThroughAStageToTheNextBriefing() throws Exception {
        Phone.wipe();
        RaceCanvas c = storyDialog();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", () -> Phone.screen() == GameData.SCREEN_INTRO, 5000);
        // SOFT_LEFT skips the rest of the intro.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(GameData.SCREEN_CHARACTER_SELECT);
        // One step right picks character 1, which the race later checks as the first kart's type.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_CAR_SELECT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_STORY_BRIEF);
        Phone.waitDialog(8);
        // A first story start uses stageIntros[0] for the intro, so stage 0's briefing is
        // stageIntros[1].
        assertArrayEquals(SpriteCanvas.wrapText(GameData.stageIntros[1]), (String[]) Phone.get(c, "wrappedText"));
        Phone.press(Phone.DOWN);
        assertEquals("a briefing shorter than the box does not scroll", 0, Phone.num(c, "menuScroll"));
        RaceTest.paint(c);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_RACE);
        Snake[] karts = RaceTest.cars(c);
        assertEquals(8, karts.length);
        assertEquals(3, RoadRenderer.lapCount);
        assertEquals(GameData.storyTracks[0] % 6, c.track.theme);
        assertEquals("map 0", 229, c.track.getPointCount());
        assertEquals("the chosen character", 1, karts[0].type);
        RaceTest.go(c);
        RaceTest.finish(c);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name form", () -> Phone.display().getCurrent() instanceof javax.microedition.lcdui.Form, 3000);
        RaceTest.name(c, "ab");
        Phone.waitDialog(5);
        // trackLayouts[stage][9] is the worst place that still wins that stage, as the loop in
        // eachStageIsWon shows.
        karts[0].tint = (byte) GameData.trackLayouts[0][9];
        Phone.press(Phone.FIRE);
        Phone.waitDialog(20);
        // prize counts down to 0 as it is paid into coins, so coins is only final after this wait.
        Phone.waitFor("the reward paid", () -> Phone.num(c, "prize") == 0, 3000);
        assertEquals(GameData.rewardRanges[0][1], Phone.num(c, "coins"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_STORY_BRIEF);
        Phone.waitDialog(8);
        assertArrayEquals(SpriteCanvas.wrapText(GameData.stageIntros[2]), (String[]) Phone.get(c, "wrappedText"));
        assertEquals("the next stage is saved", 1, savedStage());
        assertEquals(GameData.rewardRanges[0][1], Phone.savedCoins());
    }

    /** Continue on a save at the stage, then from its briefing into the race, held in its menu. */
    static RaceCanvas stageRace(int stage, int... owned) throws Exception {
        Phone.wipe();
        Phone.start();
        // The save holds the stage and each given owned car with a row of four zeros.
        Phone.saveGame(true, stage, 0, 2, owned, new int[owned.length][4], 0);
        RaceCanvas c = storyDialog();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_STORY_BRIEF);
        Phone.waitDialog(8);
        // Stage s opens stageIntros[s + 1], one past the opening intro.
        assertArrayEquals("a later stage opens its briefing", SpriteCanvas.wrapText(GameData.stageIntros[stage + 1]),
                (String[]) Phone.get(c, "wrappedText"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_RACE);
        assertEquals(stage, Phone.num(c, "storyStage"));
        RaceTest.go(c);
        // SOFT_LEFT during the race opens dialog 21, the race menu, which keeps the race from
        // running on while tests set fields.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitDialog(21);
        return c;
    }

    static void claimPrize(RaceCanvas c, int place) throws Exception {
        RaceTest.cars(c)[0].tint = (byte) place;
        // Looked up with getDeclaredMethod and setAccessible so a result can be judged without
        // driving a full race.
        Method claim = RaceCanvas.class.getDeclaredMethod("claimPrize");
        claim.setAccessible(true);
        claim.invoke(c);
    }

    @Test
    public void eachStageIsWonWithinItsPlaceAndPaysItsReward() throws Exception {
        RaceCanvas c = stageRace(3, 0);
        // For each of the 8 stages, a place one worse than the limit gives dialog 25 and keeps the
        // stage, while the limit itself gives dialog 20 and advances it; waiting for prize to
        // reach 0 lets coins add up before the next stage.
        for (int stage = 0; stage < 8; stage++) {
            Phone.set(c, "storyStage", (byte) stage);
            claimPrize(c, GameData.trackLayouts[stage][9] + 1);
            assertEquals("stage " + stage + " lost", 25, Phone.num(c, "dialogType"));
            assertEquals(stage, Phone.num(c, "storyStage"));
            claimPrize(c, GameData.trackLayouts[stage][9]);
            assertEquals("stage " + stage + " won", 20, Phone.num(c, "dialogType"));
            assertEquals(stage + 1, Phone.num(c, "storyStage"));
            Phone.waitFor("the reward", () -> Phone.num(c, "prize") == 0, 3000);
        }
        // The expected total is the sum of the second entry of every reward range, the pay at each
        // stage limit.
        int reward = 0;
        for (short[] r : GameData.rewardRanges) {
            reward += r[1];
        }
        assertEquals(reward, Phone.num(c, "coins"));

        Phone.set(c, "storyStage", (byte) 3);
        // Place 8 loses stage 3; FIRE on the loss dialog takes its first choice, which restarts
        // the race.
        claimPrize(c, 8);
        Phone.press(Phone.FIRE);
        assertEquals("yes races again", 1, Phone.num(c, "raceState"));
        RaceTest.go(c);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitDialog(21);
        claimPrize(c, 8);
        // DOWN moves to the second choice, which leaves for the title instead.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_TITLE);
    }

    @Test
    public void aNewGameClearsTheStoryAfterItsWarning() throws Exception {
        Phone.wipe();
        Phone.start();
        Phone.saveGame(true, 5, 0, 0, new int[] { 0 }, new int[][] { { 0, 0, 0, 0 } }, 0);
        RaceCanvas c = storyDialog();
        // DOWN selects new game, whose FIRE brings warning dialog 29 rather than clearing the save
        // at once.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(29);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("no keeps the story", 5, savedStage());
        // RIGHT then LEFT returns the title menu to the story entry, so FIRE opens dialog 12
        // again.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(29);
        // FIRE on the warning accepts it, resets the saved stage to 0 and starts the intro.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", () -> Phone.screen() == GameData.SCREEN_INTRO, 3000);
        assertEquals(0, savedStage());
    }

    @Test
    public void winningTheLastStageGrantsCarThreeOnce() throws Exception {
        RaceCanvas c = stageRace(7, 0);
        assertEquals(GameData.storyTracks[7] % 6, c.track.theme);
        claimPrize(c, 1);
        Phone.waitFor("the reward", () -> Phone.num(c, "prize") == 0, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_STORY_END);
        // Winning stage 7 saves stage 8, past the last stage, before the ending plays.
        assertEquals(8, savedStage());
        Phone.waitFor("the first line at the top", () -> Phone.num(c, "textY") <= 20, 10000);
        int[] top = Phone.screenshot();
        Phone.waitFor("the end of the scroll", () -> Phone.num(c, "textTick") > 0, 10000);
        // A differing screenshot after the scroll ends shows the ending text moved on beyond its
        // first screen.
        assertFalse("the ending scrolls on to its last line", Arrays.equals(top, Phone.screenshot()));
        Phone.waitScreen(GameData.SCREEN_UNLOCK);
        // confirmIndex 3 names car 3 on the unlock screen.
        assertEquals(3, Phone.num(c, "confirmIndex"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(GameData.SCREEN_TITLE);
        DataInputStream in = Phone.read(GameData.gameKeyName);
        // Offsets read here: the unlock flag at 4, an int at 13 and a byte at 26.
        in.skip(4);
        assertEquals("car 3 unlocked", true, in.readBoolean());
        in.skip(8);
        assertEquals("and owned", 2, in.readInt());
        in.skip(9);
        assertEquals(3, in.readByte());
        assertEquals("the story starts again", 0, savedStage());

        // The second run already owns car 3, and SOFT_RIGHT leaves the ending straight for the
        // title; the stage still resets to 0.
        RaceCanvas again = stageRace(7, 0, 3);
        claimPrize(again, 1);
        Phone.waitFor("the reward", () -> Phone.num(again, "prize") == 0, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_STORY_END);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(GameData.SCREEN_TITLE);
        assertEquals("a second ending resets the story", 0, savedStage());
    }
}
