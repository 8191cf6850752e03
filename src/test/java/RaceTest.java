/*
 * Drives races from the title menus through the countdown, the driving and the result dialogs. It
 * uses Phone to press keys on the headless MIDlet and reflection to read RaceCanvas's fields.
 * freeRace walks the menus into a race with a given opponent and lap count; go waits out the
 * countdown, finish drives until the results, and name answers the record form, and the tests
 * chain these in that order. Other tests hold the race in its menu, or use no canvas, and call
 * Snake's advance, updateSpeed, limitOffset or RaceCanvas's private claimPrize directly. These
 * check lap counting, lap times, rankings, prizes, the road edge and the boost.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class RaceTest {
    /** Title -> free mode -> first character -> first car -> settings, then into the race. */
    static RaceCanvas freeRace(int opponents, int laps) throws Exception {
        // menu(0) opens free mode; FIRE then takes the first character and the first owned car.
        RaceCanvas c = Phone.menu(0);
        Phone.waitScreen(GameData.SCREEN_CHARACTER_SELECT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_CAR_SELECT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_SETTINGS);
        // DOWN moves from the track row to the opponents row; each press steps toward the wanted
        // count, so the loop ends once it matches.
        Phone.press(Phone.DOWN);
        while (Phone.num(c, "opponentSetting") != opponents) {
            Phone.press(Phone.num(c, "opponentSetting") < opponents ? Phone.RIGHT : Phone.LEFT);
        }
        // The lap count is the static RoadRenderer.lapCount. LEFT is pressed until it matches, so
        // the loop ends only once the lap setting comes round to the wanted count.
        Phone.press(Phone.DOWN);
        while (RoadRenderer.lapCount != laps) {
            Phone.press(Phone.LEFT);
        }
        // FIRE on the settings starts the race once the loading bar hands over.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_RACE);
        return c;
    }

    static Snake[] cars(RaceCanvas c) {
        return (Snake[]) Phone.get(c, "cars");
    }

    /** Paints the canvas on this thread, so that a fault in paint fails the test. */
    static void paint(RaceCanvas c) {
        // A fresh 128 by 160 image, the size Phone.screenshot reads, gives paint a Graphics the
        // size of the screen.
        c.paint(Image.createImage(128, 160).getGraphics());
    }

    static void go(RaceCanvas c) {
        // raceState 1 is the countdown, as the free-race test checks; 3 is the state this wait
        // calls GO.
        Phone.waitFor("GO", () -> Phone.num(c, "raceState") == 3, 10000);
    }

    /** Drives to the end and waits for the lap reveal of the results dialog. */
    static void finish(RaceCanvas c) {
        // dialogType 16 is the dialog the player's last lap opens, as the lap test checks. The
        // left soft text is compared by reference, so the wait ends only once the field holds
        // GameData.confirmLabel itself.
        Phone.drive(c, "the results", () -> Phone.dialogOpen() && Phone.num(c, "dialogType") == 16, 90000);
        Phone.waitFor("the lap reveal", () -> Phone.get(c, "leftSoftText") == GameData.confirmLabel, 5000);
    }

    /** Enters a name in the record form with its OK command, as the phone's soft key does. */
    static void name(RaceCanvas c, String name) {
        ((TextField) Phone.get(c, "nameField")).setString(name);
        // Calling commandAction directly does what the OK soft key does on a phone; the sleep lets
        // the answer switch the display.
        Phone.display().commandAction((Command) Phone.get(c, "okCommand"), Phone.display().getCurrent());
        Phone.sleep(300);
    }

    @Test
    public void theHudDrawsEighthPlace() throws Exception {
        Phone.wipe();
        RaceCanvas c = freeRace(7, 1);
        // Seven opponents make eight karts; tint holds a kart's place, so painting now draws the
        // HUD for 8th place.
        assertEquals(8, cars(c).length);
        assertEquals("the player starts last", 8, cars(c)[0].tint);
        paint(c);
    }

    @Test
    public void aFreeRaceRunsFromTheMenusToTheResultsMenu() throws Exception {
        Phone.wipe();
        // Phone.start boots the emulator so the stores can be written. menu then restarts the
        // MIDlet, which loads cars 0 and 4 and track 4's two ranked times, 100 by x and 9000 by y.
        Phone.start();
        Phone.saveGame(false, 0, 0, 0, new int[] { 0, 4 }, new int[][] { { 1, 0, 2, 0 }, { 0, 0, 0, 0 } }, 0);
        Phone.saveRanks(4, new int[] { 100, 9000 }, new String[] { "x", "y" });
        RaceCanvas c = Phone.menu(0);
        Phone.waitScreen(GameData.SCREEN_CHARACTER_SELECT);
        // Each of the eight portraits must be loaded; eight RIGHT presses wrap the cursor back to
        // 0, and two LEFT presses from 0 land on 6.
        for (int i = 0; i < 8; i++) {
            assertNotNull("portrait " + i, ((Image[]) Phone.get(c, "frameImages"))[i]);
            Phone.press(Phone.RIGHT);
        }
        assertEquals("the eight characters wrap", 0, Phone.num(c, "characterCursor"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.num(c, "characterCursor"));
        Phone.press(Phone.FIRE);

        Phone.waitScreen(GameData.SCREEN_CAR_SELECT);
        // Car 0's bars include its saved levels 1, 0, 2, 0.
        assertArrayEquals("bars of car 0 with its bought levels", new int[] { 205, 190, 210, 200 },
                (int[]) Phone.get(c, "barTargets"));
        // Only cars 0 and 4 are owned, so RIGHT jumps from 0 to 4 and then wraps back to 0.
        Phone.press(Phone.RIGHT);
        assertEquals("only owned cars are offered", 4, Phone.num(c, "carCursor"));
        assertArrayEquals(new int[] { 265, 245, 230, 240 }, (int[]) Phone.get(c, "barTargets"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num(c, "carCursor"));
        Phone.press(Phone.FIRE);

        Phone.waitScreen(GameData.SCREEN_SETTINGS);
        // Track 0 wraps under LEFT to 5; then five RIGHT presses go 0, 1, 2, 3, 4.
        Phone.press(Phone.LEFT);
        assertEquals("maps wrap", 5, Phone.num(c, "trackSetting"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(4, Phone.num(c, "trackSetting"));
        // The opponent and lap rows wrap too: three RIGHT presses end on 1 opponent, and one RIGHT
        // on 1 lap.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("opponents wrap", 1, Phone.num(c, "opponentSetting"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        assertEquals("laps wrap", 1, RoadRenderer.lapCount);
        Phone.press(Phone.FIRE);

        Phone.waitScreen(GameData.SCREEN_RACE);
        assertEquals(2, cars(c).length);
        // Track 4 is the chosen map, with 199 points, and the player's kart takes character 6.
        assertEquals("the chosen map", 4, c.track.theme);
        assertEquals(199, c.track.getPointCount());
        assertEquals("the chosen character", 6, cars(c)[0].type);
        assertEquals("the countdown", 1, Phone.num(c, "raceState"));
        go(c);
        finish(c);
        // With one lap, that lap's time is the whole race time.
        int[] laps = (int[]) Phone.get(c, "lapTimes");
        assertEquals(1, laps.length);
        assertTrue(laps[0] > 0);
        assertEquals("the lap ends the race", laps[0], cars(c)[0].getRaceTime());

        // The lap beats a ranked time, so FIRE opens the name form. abc is refused with an Alert
        // that returns to the form, while ab is taken and the canvas comes back.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name form", () -> Phone.display().getCurrent() instanceof Form, 3000);
        name(c, "abc");
        assertTrue("a long name is refused", Phone.display().getCurrent() instanceof Alert);
        Phone.waitFor("the form again", () -> Phone.display().getCurrent() instanceof Form, 3000);
        name(c, "ab");
        assertTrue(Phone.display().getCurrent() == c);
        Phone.waitDialog(5);
        assertEquals("the ranking of the raced track", 4, Phone.num(c, "trackSel"));
        // The lap time slots in between the ranked 100 and 9000 as row 1, which is the highlighted
        // row.
        assertArrayEquals(new int[] { 100, laps[0], 9000, -1, -1 }, ((int[][]) Phone.get(c, "records"))[4]);
        assertEquals("the new row is highlighted", 1, Phone.num(c, "highlightIndex"));
        DataInputStream saved = Phone.read(GameData.rankKeyName);
        // This skips tracks 0 to 3: twenty slots of a 4-byte time plus an empty UTF name, which is
        // just its 2-byte length. It then skips slot 0 of track 4: 4 bytes for 100 and 3 for the
        // name x. The next int is slot 1, the new time.
        saved.skip(20 * 4 + 20 * 2 + 4 + 3);
        assertEquals("the ranking is saved", laps[0], saved.readInt());

        // Setting tint to 1 puts the player first. FIRE opens dialog 20, which pays the prize down
        // to 0 into coins: 250 for first place with one opponent.
        cars(c)[0].tint = 1;
        Phone.press(Phone.FIRE);
        Phone.waitDialog(20);
        Phone.waitFor("the prize paid", () -> Phone.num(c, "prize") == 0, 3000);
        assertEquals(GameData.placeRewards[0][1], Phone.num(c, "coins"));
        // Once the prize is paid, FIRE moves on to dialog 24, and the coins are already saved.
        Phone.press(Phone.FIRE);
        Phone.waitDialog(24);
        assertEquals("the prize is saved", 250, Phone.savedCoins());

        // FIRE on the first line of dialog 24 races the same track again from lap 0, starting with
        // the countdown.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race again", () -> Phone.num(c, "raceState") == 1 && !Phone.dialogOpen(), 3000);
        assertEquals(0, cars(c)[0].lap);
        assertEquals(4, c.track.theme);
        go(c);
        finish(c);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name form", () -> Phone.display().getCurrent() instanceof Form, 3000);
        name(c, "cd");
        Phone.waitDialog(5);
        // Fourth place earns nothing, so the results go straight to dialog 24 and the coins stay
        // at 250.
        cars(c)[0].tint = 4;
        Phone.press(Phone.FIRE);
        Phone.waitDialog(24);
        assertEquals("no prize for 4th place", 250, Phone.num(c, "coins"));
        // The third line of dialog 24 opens dialog 17. Its second line returns to dialog 24, and
        // the second line of 24 leads back to character select.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(17);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(24);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_CHARACTER_SELECT);
    }

    @Test
    public void racingSteersBrakesBoostsAndRanksTheKarts() throws Exception {
        Phone.wipe();
        RaceCanvas c = freeRace(3, 3);
        Snake me = cars(c)[0];
        go(c);
        // The first crossing of the line starts lap 1, and the static highlightCar keeps that
        // lap's banner number.
        Phone.drive(c, "the line", () -> me.lap == 1, 10000);
        assertEquals("the banner of lap 1", 1, RaceCanvas.highlightCar);
        Phone.drive(c, "full speed", () -> me.speed >= 150, 10000);
        int x = me.xOffset;
        // Steering is checked as a change of xOffset while the key is held; drive lets go of its
        // own keys when it returns, so they do not interfere.
        Phone.hold(Phone.LEFT, 400);
        assertTrue("left steers left", me.xOffset < x);
        x = me.xOffset;
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("right steers right", me.xOffset > x);
        Phone.drive(c, "full speed", () -> me.speed >= 190, 10000);
        int speed = me.speed;
        // Holding DOWN for half a second must lower the speed.
        Phone.hold(Phone.DOWN, 500);
        assertTrue("down brakes", me.speed < speed);

        // The arrays let the lambda keep results between the samples that drive takes every 50 ms.
        boolean[] gauge = { false };
        int[] inside = new int[4];
        Phone.drive(c, "a full boost gauge", () -> {
            // Records whether the boost timer runs while the track's sideOf for the segment ten
            // ahead is nonzero.
            gauge[0] |= Phone.num(c, "boostTimer") > 0 && c.track.sideOf(me.segment + 10, 15) != 0;
            // Counts, per opponent, the samples spent within 60 of the middle of the road.
            for (int i = 1; i < 4; i++) {
                if (Math.abs(cars(c)[i].xOffset) < 60) {
                    inside[i]++;
                }
            }
            // The drive ends when the player's score, the boost gauge, reaches 100.
            return me.getScore() == 100;
        }, 40000);
        assertTrue("the curve gauge before a bend", gauge[0]);
        for (int i = 1; i < 4; i++) {
            assertTrue("opponent " + i + " keeps to the middle", inside[i] > 100);
        }
        // UP fires the boost, which spends the gauge and lifts the speed above
        // carLevelStats[0][0]; the boost then runs out on its own.
        Phone.press(Phone.UP);
        assertTrue("the boost is on", me.isBoosted());
        assertEquals("the gauge is spent", true, me.getScore() < 100);
        Phone.drive(c, "speed above the top speed", () -> me.speed > GameData.carLevelStats[0][0], 5000);
        Phone.drive(c, "the end of the boost", () -> !me.isBoosted(), 7000);
        int lap = me.lap + 1;
        Phone.drive(c, "the next lap", () -> me.lap == lap, 30000);
        assertEquals("the banner of the new lap", lap, RaceCanvas.highlightCar);

        // with the race held in its menu, the places follow laps, then segments
        Phone.press(Phone.SOFT_LEFT);
        // The race menu holds the karts, so their places can be compared at rest. Each kart with
        // more laps, or equal laps and a later segment, must have the lower tint.
        Phone.waitDialog(21);
        Snake[] karts = cars(c);
        for (Snake a : karts) {
            for (Snake b : karts) {
                if (a.lap > b.lap || a.lap == b.lap && a.segment > b.segment) {
                    assertTrue(a.tint < b.tint);
                }
            }
        }
    }

    @Test
    public void theRaceMenuAndThePauseStopTheClock() throws Exception {
        Phone.wipe();
        RaceCanvas c = freeRace(1, 3);
        Snake me = cars(c)[0];
        go(c);
        // Once race time passes 100, the race menu and the pause are tried in turn.
        Phone.drive(c, "a second of driving", () -> me.getRaceTime() > 100, 5000);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitDialog(21);
        // The race menu has three lines. While it stays open for 1.5 s, race time gains less than
        // 60, and FIRE on its first line continues.
        assertEquals(3, ((String[]) Phone.get(c, "dialogLines")).length);
        int time = me.getRaceTime();
        Phone.sleep(1500);
        Phone.press(Phone.FIRE);
        assertFalse("continue closes the menu", Phone.dialogOpen());
        Phone.sleep(200);
        assertTrue("the menu's time is not driven", me.getRaceTime() - time < 60);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitDialog(21);
        // The menu's second line opens the help, dialog 3, which SOFT_RIGHT closes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(3);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse("back closes the help", Phone.dialogOpen());

        // SOFT_RIGHT during the race pauses with pauseLabel shown. FIRE leaves the pause open and
        // only SOFT_RIGHT ends it; the paused 1.5 s are not driven.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitDialog(15);
        assertEquals(GameData.pauseLabel, Phone.get(c, "dialogText"));
        time = me.getRaceTime();
        Phone.sleep(1500);
        Phone.press(Phone.FIRE);
        assertTrue("only back resumes", Phone.dialogOpen());
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.dialogOpen());
        Phone.sleep(200);
        assertTrue("the pause is not driven", me.getRaceTime() - time < 60);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitDialog(21);
        // UP from the first line wraps to the last, which asks in dialog 28. The second line of
        // that question returns to the race menu, and its first line quits to the title.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(28);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(21);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(28);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_TITLE);
    }

    @Test
    public void lapsAreCountedAndSplitAndTheBestLapIsRanked() throws Exception {
        Phone.wipe();
        RaceCanvas c = freeRace(1, 3);
        go(c);
        // The race menu holds the race, as the menu test shows, so the karts below are moved only
        // by the test.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitDialog(21);
        int total = c.track.getPointCount();

        // An opponent kart, whose second argument is false. From the last segment, 155 * (total +
        // 1) + 1 passes total + 1 segments of 155 each, plus one. It lands on segment 0 after
        // crossing the line twice.
        Snake other = new Snake((byte) 0, false, null, (byte) 1, c);
        other.segment = total - 1;
        other.advance(155 * (total + 1) + 1, total);
        assertEquals("two lines crossed in one move", 2, other.lap);
        assertEquals(0, other.segment);
        // An opponent crossing lines leaves the race menu, dialog 21, open.
        assertEquals("an opponent does not end the race", 21, Phone.num(c, "dialogType"));

        int[][] records = (int[][]) Phone.get(c, "records");
        // A full ranked table for track 0, the one freeRace leaves selected, where 2900 is the
        // time a new lap must beat.
        records[0] = new int[] { 1000, 2000, 2900, 5000, 6000 };
        // The player's kart: 156 from the last segment is one more than a segment's 155, so it
        // crosses the line and starts lap 1, which also sets the banner.
        Snake me = new Snake((byte) 0, true, null, (byte) 0, c);
        me.segment = total - 1;
        me.advance(156, total);
        assertEquals("the first line crossing starts lap 1", 1, me.lap);
        assertEquals(1, RaceCanvas.highlightCar);
        // Each updateSpeed is followed by a full lap of 155 * total. Each lap time comes out as a
        // tenth of the time given: 30000 gives 3000.
        int[] splits = { 30000, 32000, 28000 };
        for (int split : splits) {
            me.updateSpeed(split);
            me.advance(155 * total, total);
        }
        assertArrayEquals(new int[] { 3000, 3200, 2800 }, (int[]) Phone.get(c, "lapTimes"));
        // 2800 is the best of the three, at index 2, and it beats the ranked 2900. The third lap
        // ends the race and opens the results, dialog 16.
        assertEquals(2, Phone.num(c, "bestLapIndex"));
        assertEquals("2800 beats a ranked time", true, Phone.get(c, "newRecord"));
        assertEquals("the last lap ends the race", 2, Phone.num(c, "raceState"));
        assertEquals(16, Phone.num(c, "dialogType"));

        // After the lap reveal, FIRE opens the name form. The best lap then enters the table at
        // row 2, pushing 2900 and 5000 down and 6000 out.
        Phone.waitFor("the lap reveal", () -> Phone.get(c, "leftSoftText") == GameData.confirmLabel, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name form", () -> Phone.display().getCurrent() instanceof Form, 3000);
        name(c, "ab");
        assertArrayEquals("a full table loses its last time", new int[] { 1000, 2000, 2800, 2900, 5000 }, records[0]);
        assertEquals(2, Phone.num(c, "highlightIndex"));

        // With every ranked time at 1000, a lap of 9000 makes no record.
        records[0] = new int[] { 1000, 1000, 1000, 1000, 1000 };
        c.onLapTime(9000, 2);
        assertEquals("no record when every ranked time is better", false, Phone.get(c, "newRecord"));
    }

    @Test
    public void thePlacePrizeFollowsTheOpponentCount() throws Exception {
        Phone.wipe();
        RaceCanvas c = Phone.start();
        // claimPrize is private, so it is called by reflection once each case's karts are in cars.
        java.lang.reflect.Method claim = RaceCanvas.class.getDeclaredMethod("claimPrize");
        claim.setAccessible(true);
        // opponents, place, prize
        int[][] cases = { { 1, 1, 250 }, { 1, 2, 0 }, { 4, 2, 350 }, { 7, 1, 1500 }, { 7, 3, 500 }, { 7, 4, 0 } };
        for (int[] k : cases) {
            Snake[] karts = new Snake[k[0] + 1];
            for (int i = 0; i < karts.length; i++) {
                // Kart 0 is the player, and its tint is set to the case's place.
                karts[i] = new Snake((byte) 0, i == 0, null, (byte) i, c);
            }
            karts[0].tint = (byte) k[1];
            Phone.set(c, "cars", karts);
            int coins = Phone.num(c, "coins");
            claim.invoke(c);
            // The prize is paid down to 0 over time, so the coin difference is read only after
            // that. A paying case shows dialog 20; a case that pays nothing shows dialog 24.
            Phone.waitFor("the payout", () -> Phone.num(c, "prize") == 0, 3000);
            assertEquals(k[0] + " opponents, place " + k[1], k[2], Phone.num(c, "coins") - coins);
            assertEquals(k[2] == 0 ? 24 : 20, Phone.num(c, "dialogType"));
        }
    }

    @Test
    public void theEdgeHoldsTheKartAndSlowsItToHalfItsTopSpeed() {
        // A kart with no canvas is enough to test the edge and speed code on its own.
        Snake kart = new Snake((byte) 0, false, null, (byte) 0, null);
        kart.speed = 200;
        // The expected offsets follow from subtracting the first argument from xOffset and holding
        // the result within 100 of the middle for a limit of 150. So 0 + 500 gives 100, 100 - 500
        // gives -100, and -100 + 60 gives -40, which is inside the edge.
        kart.limitOffset(-500, 150);
        assertEquals("one kart width inside the right edge", 100, kart.xOffset);
        // Forty updates held at the edge bring the speed from 200 to just under 100, between 96
        // and 99.
        for (int i = 0; i < 40; i++) {
            kart.updateSpeed(100);
        }
        assertTrue(kart.speed < 100 && kart.speed >= 96);
        kart.limitOffset(500, 150);
        assertEquals(-100, kart.xOffset);
        kart.limitOffset(-60, 150);
        assertEquals(-40, kart.xOffset);
        // Once the offset is back inside the edge, the next update raises the speed above 100
        // again.
        kart.updateSpeed(100);
        assertTrue("off the edge it speeds up again", kart.speed > 100);
    }

    @Test
    public void theBoostLastsFiveSecondsOrSevenForTheFourthCharacter() {
        // For each of the eight character types, addStatus(4) then resetScore starts a boost, and
        // each updateSpeed(100) is one tick of it.
        for (int type = 0; type < 8; type++) {
            Snake kart = new Snake((byte) 0, false, null, (byte) type, null);
            kart.addStatus((byte) 4);
            kart.resetScore();
            int top = 0;
            int ticks = 0;
            while (kart.isBoosted()) {
                kart.updateSpeed(100);
                top = Math.max(top, kart.speed);
                ticks++;
            }
            // The boost lasts 51 ticks for every type but 3, which gets 71, and it lifts the speed
            // above the first level's top speed along the way.
            assertEquals("character " + type, type == 3 ? 71 : 51, ticks);
            assertTrue("above the top speed", top > GameData.carLevelStats[0][0]);
        }
    }
}
