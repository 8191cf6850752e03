/*
 * Plays the title menu's entries end to end through Phone, which runs CarMidlet in a headless
 * MicroEmulator and presses keys as a player would. Most tests go through entry, which wipes the
 * record stores, writes a save with chosen coins, cars and upgrade levels, restarts the MIDlet so
 * it loads that save, and opens one title menu entry. The tests then read the canvas's private
 * fields by reflection, and the saved record, to check results. The exit and more-games tests
 * collect the URLs the MIDlet hands on through a MicroEmulator message listener, then wait for the
 * MIDlet to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenusTest {
    /** Restarts on a save with these coins and cars, then opens the title menu entry. */
    static RaceCanvas entry(int index, int coins, int[] owned, int[][] upgrades) throws Exception {
        // Phone.start runs before saveGame so the emulator and its in-memory record stores exist;
        // menu then starts the MIDlet again, and that start is the one that loads this save.
        Phone.wipe();
        Phone.start();
        Phone.saveGame(true, 0, 0, 0, owned, upgrades, coins);
        return Phone.menu(index);
    }

    static RaceCanvas entry(int index) throws Exception {
        // A save with no coins, only car 0 owned, and one row of four zero upgrade levels for it.
        return entry(index, 0, new int[] { 0 }, new int[1][4]);
    }

    static void closes(RaceCanvas c) {
        // The right soft key should close whatever dialog is open; the assertion fails if it
        // stays.
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.dialogOpen());
    }

    @Test
    public void theShopSellsPricedCars() throws Exception {
        // 25000 coins and only car 0 owned; title entry 4 opens dialog 4, and FIRE on its first
        // line enters the shop.
        RaceCanvas c = entry(4, 25000, new int[] { 0 }, new int[1][4]);
        Phone.waitDialog(4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_SHOP);
        // The shop lists every one of the eight car types but 0 and 3, in order; car 0 is owned
        // here.
        assertArrayEquals(new byte[] { 1, 2, 4, 5, 6, 7 }, (byte[]) Phone.get(c, "unlockedIdx"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two DOWN presses put the cursor on row 2, car 4; with two rows shown at a time, the list
        // scrolls by one.
        assertEquals("two rows at a time", 1, Phone.num(c, "listScroll"));
        // The bars of car 4, which costs more than 25000, as the dialog after FIRE shows.
        assertArrayEquals(new int[] { 265, 245, 230, 240 }, (int[]) Phone.get(c, "barTargets"));
        Phone.press(Phone.FIRE);
        Phone.waitDialog(15);
        assertEquals(GameData.notEnoughCoinsText, Phone.get(c, "dialogText"));
        closes(c);
        Phone.press(Phone.UP);
        // UP moves back to row 1, car 2, whose bars differ.
        assertArrayEquals(new int[] { 220, 220, 240, 195 }, (int[]) Phone.get(c, "barTargets"));
        Phone.press(Phone.FIRE);
        // FIRE on an affordable car opens dialog 22; DOWN then FIRE picks its second choice, which
        // buys nothing.
        Phone.waitDialog(22);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("no buys nothing", 25000, Phone.num(c, "coins"));
        // The first choice buys: 25000 down to 5000 means car 2 cost 20000, and the coins are
        // already in the saved record.
        Phone.press(Phone.FIRE);
        Phone.waitDialog(22);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(15);
        assertEquals(GameData.purchaseSuccessText, Phone.get(c, "dialogText"));
        assertEquals(5000, Phone.savedCoins());
        assertTrue(((boolean[]) Phone.get(c, "unlocked"))[2]);
        closes(c);
        // Buying the same car again only reports that it is owned.
        Phone.press(Phone.FIRE);
        Phone.waitDialog(15);
        assertEquals(GameData.alreadyOwnedText, Phone.get(c, "dialogText"));
        closes(c);
        // Back on the title, the menu cursor is still on entry 4, so four LEFT presses reach entry
        // 0, the free race that RaceTest.freeRace opens.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(GameData.SCREEN_TITLE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_CHARACTER_SELECT);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_CAR_SELECT);
        // Car select offers owned cars only, so one RIGHT from car 0 lands on the bought car 2.
        Phone.press(Phone.RIGHT);
        assertEquals("the bought car can be picked", 2, Phone.num(c, "carCursor"));
    }

    @Test
    public void theShopUpgradesOwnedCarsUpToTheirLimit() throws Exception {
        // 700 coins, cars 0 and 2 owned, and car 0 already at level 5 on its first stat, which
        // this test treats as that stat's limit.
        RaceCanvas c = entry(4, 700, new int[] { 0, 2 }, new int[][] { { 5, 0, 0, 0 }, { 0, 0, 0, 0 } });
        Phone.waitDialog(4);
        // The second line of dialog 4 opens the upgrade garage, whose cursor skips the full stat.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_UPGRADE);
        assertEquals("the first stat below its limit", 1, Phone.num(c, "garageCursor"));
        // UP puts the cursor on the full first stat; FIRE there spends nothing.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("a full stat is not sold", 700, Phone.num(c, "coins"));
        Phone.press(Phone.DOWN);
        // Stat 1 of car 0 goes from 0 to 1 for 300 coins (700 down to 400), and the saved record
        // holds the new total too.
        Phone.press(Phone.FIRE);
        assertEquals(400, Phone.num(c, "coins"));
        assertEquals(400, Phone.savedCoins());
        assertEquals(1, ((byte[][]) Phone.get(c, "carUpgrades"))[0][1]);
        // RIGHT moves to the second owned car; with 400 coins left, buying for it opens the
        // not-enough-coins text.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num(c, "garageCar"));
        Phone.press(Phone.FIRE);
        Phone.waitDialog(15);
        assertEquals(GameData.notEnoughCoinsText, Phone.get(c, "dialogText"));
        closes(c);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(GameData.SCREEN_TITLE);
        // A one-lap race against one opponent, with character 0 and car 0, checks that the saved
        // levels reach the kart: five levels on the first stat and one on the second.
        RaceCanvas raced = RaceTest.freeRace(1, 1);
        assertArrayEquals("the race uses the raised stats", new short[] { 225, 195, 200, 200 },
                (short[]) Phone.get(RaceTest.cars(raced)[0], "baseStats"));
    }

    @Test
    public void theRankingsShowEachTrack() throws Exception {
        Phone.wipe();
        Phone.start();
        // Only the rankings are written: track 2 gets one time, 1234, named ab; every other slot
        // holds -1 and an empty name.
        Phone.saveRanks(2, new int[] { 1234 }, new String[] { "ab" });
        RaceCanvas c = Phone.menu(3);
        // Title entry 3 opens the rankings in dialog 5, on track 0.
        Phone.waitDialog(5);
        assertEquals(0, Phone.num(c, "trackSel"));
        // LEFT from track 0 wraps to 5, the last of the six tables saveRanks writes; then three
        // RIGHT presses go 5, 0, 1, 2.
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.num(c, "trackSel"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.num(c, "trackSel"));
        // Slots without a time read back as the -1 that saveRanks wrote.
        assertArrayEquals(new int[] { 1234, -1, -1, -1, -1 }, ((int[][]) Phone.get(c, "records"))[2]);
        assertEquals("ab", ((String[][]) Phone.get(c, "recordNames"))[2][0]);
        RaceTest.paint(c);
        // FIRE closes the rankings.
        Phone.press(Phone.FIRE);
        assertFalse(Phone.dialogOpen());
    }

    @Test
    public void theHelpHasTwoScrollingTabs() throws Exception {
        RaceCanvas c = entry(5);
        // Help opens in dialog 3 on tab 0; with two tabs, LEFT and RIGHT both switch to the other
        // one.
        Phone.waitDialog(3);
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.num(c, "subMenu"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.num(c, "subMenu"));
        Phone.press(Phone.RIGHT);
        // One DOWN press per line of tab 1 is more than enough to reach its end.
        int lines = ((String[][]) Phone.get(c, "listItems"))[1].length;
        for (int i = 0; i < lines; i++) {
            Phone.press(Phone.DOWN);
        }
        // The scroll stops once the last page is full: 112 pixels hold 112 / (lineHeight + 1)
        // rows. With a 13-pixel line, for example, 8 rows fit, and a 20-line tab stops at 12.
        int last = lines - 112 / (SpriteCanvas.lineHeight + 1);
        assertEquals("the last page is full", last, Phone.num(c, "menuScroll"));
        Phone.press(Phone.UP);
        assertEquals(last - 1, Phone.num(c, "menuScroll"));
        // Switching tabs resets the scroll.
        Phone.press(Phone.LEFT);
        assertEquals("a tab opens at its top", 0, Phone.num(c, "menuScroll"));
        closes(c);
    }

    @Test
    public void theAboutTextScrolls() throws Exception {
        RaceCanvas c = entry(6);
        // The about text opens in dialog 6; one DOWN press per item overshoots, so the offset
        // rests at its limit, items minus visibleItems.
        Phone.waitDialog(6);
        int items = Phone.num(c, "itemCount");
        for (int i = 0; i < items; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(items - Phone.num(c, "visibleItems"), Phone.num(c, "scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(items - Phone.num(c, "visibleItems") - 1, Phone.num(c, "scrollOffset"));
        closes(c);
    }

    /** The URLs the MIDlet hands to MicroEmulator, which only reports them. */
    static List<String> requests() {
        List<String> urls = new ArrayList<String>();
        // Each message whose text contains http is cut to start there, so the list holds the bare
        // URLs in the order they are reported. Nothing here removes the listener, so the same list
        // keeps collecting after the MIDlet restarts.
        Message.addListener((level, title, text, error) -> {
            if (text.contains("http")) {
                urls.add(text.substring(text.indexOf("http")));
            }
        });
        return urls;
    }

    static void exits(List<String> urls, int count) {
        // MIDletAccess goes null once the MIDlet has ended. The short sleep gives a late report
        // time to arrive before the count is checked; the count is the total the list has
        // collected so far.
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getMIDletAccess() == null, 3000);
        Phone.sleep(300);
        assertEquals(count, urls.size());
    }

    @Test
    public void exitAsksThenLeavesWithOrWithoutThePortal() throws Exception {
        List<String> urls = requests();
        // Title entry 7 opens the exit question in dialog 7. SOFT_RIGHT answers no and closes it,
        // and FIRE opens it again because the title cursor stays on entry 7.
        RaceCanvas c = entry(7);
        Phone.waitDialog(7);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse("no stays", Phone.dialogOpen());
        Phone.press(Phone.FIRE);
        Phone.waitDialog(7);
        // SOFT_LEFT answers yes and shows the exit screen; a second SOFT_LEFT leaves and hands on
        // the portal URL, the only one reported.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameData.SCREEN_EXIT_MORE, Phone.screen());
        Phone.press(Phone.SOFT_LEFT);
        exits(urls, 1);
        assertEquals("http://portal.example/go?cpId=CP_ID&contentID=CONTENT_ID", urls.get(0));

        // entry restarts the MIDlet after it ended; this time SOFT_RIGHT on the exit screen leaves
        // without a URL, so the count stays 1.
        entry(7);
        Phone.waitDialog(7);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        exits(urls, 1);
    }

    @Test
    public void moreGamesHandsOnThePortalOrGoesBack() throws Exception {
        List<String> urls = requests();
        // Title entry 1 goes straight to the more-games screen, without a dialog.
        entry(1);
        assertEquals(GameData.SCREEN_MORE_GAMES, Phone.screen());
        // SOFT_RIGHT goes back to the title, where one FIRE reaches the entry again, and SOFT_LEFT
        // then leaves with the portal URL.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameData.SCREEN_TITLE, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        exits(urls, 1);
    }

    @Test
    public void aHiddenGameWaitsForTheLeftSoftKey() throws Exception {
        Phone.wipe();
        RaceCanvas c = RaceTest.freeRace(1, 3);
        RaceTest.go(c);
        Phone.drive(c, "a second of driving", () -> Phone.player(c).getRaceTime() > 100, 5000);
        // pauseApp stands for the phone hiding the game; race time must not move while it is
        // hidden.
        MIDletBridge.getMIDletAccess().pauseApp();
        int time = Phone.player(c).getRaceTime();
        Phone.sleep(1500);
        assertEquals("a hidden race stands still", time, Phone.player(c).getRaceTime());
        MIDletBridge.getMIDletAccess().startApp();
        // After startApp the game stays inactive: FIRE does not wake it, and only the left soft
        // key brings it back, onto the race.
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get(c, "active"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get(c, "active"));
        assertEquals(GameData.SCREEN_RACE, Phone.screen());
        // Less than 60 of race time has passed since the pause, so the hidden 1.5 s and the key
        // presses were not driven.
        assertTrue("the hidden time is not driven", Phone.player(c).getRaceTime() - time < 60);
    }

    @Test
    public void savesAreReadBackOnTheNextStart() throws Exception {
        // 20300 coins: buying the first shop car and then one upgrade level spends all of it, as
        // the final 0 shows.
        RaceCanvas c = entry(4, 20300, new int[] { 0 }, new int[1][4]);
        Phone.waitDialog(4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_SHOP);
        // FIRE on the first shop row picks car 1, and FIRE on dialog 22 confirms the buy.
        Phone.press(Phone.FIRE);
        Phone.waitDialog(22);
        Phone.press(Phone.FIRE);
        Phone.waitDialog(15);
        closes(c);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(GameData.SCREEN_TITLE);
        // The title cursor is still on the shop entry, so FIRE reopens dialog 4. Its second line
        // leads to the garage, where FIRE buys a level of car 0's first stat, the first stat below
        // its limit.
        Phone.press(Phone.FIRE);
        Phone.waitDialog(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(GameData.SCREEN_UPGRADE);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.num(c, "coins"));

        // Phone.start restarts the MIDlet on the same in-memory stores, so this canvas reads
        // everything from the save: no coins, owned cars 0 and 1, one level on car 0's first stat,
        // and the tutorial flag that entry wrote.
        RaceCanvas again = Phone.start();
        assertEquals(0, Phone.num(again, "coins"));
        assertArrayEquals(new byte[] { 0, 1 }, (byte[]) Phone.get(again, "ownedCars"));
        assertTrue(((boolean[]) Phone.get(again, "unlocked"))[1]);
        assertArrayEquals(new byte[] { 1, 0, 0, 0 }, ((byte[][]) Phone.get(again, "carUpgrades"))[0]);
        assertEquals(true, Phone.get(again, "tutorialDone"));
    }
}
