import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs CarMidlet in MicroEmulator's headless phone and drives it with key codes, the way a player
 * does. One emulator serves the whole JVM; start() (re)starts the MIDlet on it, and the in-memory
 * record stores survive a restart, so saves are read back as on a phone.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean booted;

    /** Starts the MIDlet (again) and waits for the title screen. */
    static RaceCanvas start() {
        RaceCanvas old = booted ? canvas() : null;
        if (!booted) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "CarMidlet" });
            booted = true;
        } else {
            // the old canvas is paused first so that its game thread stays idle
            if (MIDletBridge.getMIDletAccess() != null) {
                MIDletBridge.getMIDletAccess().pauseApp();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the title screen", () -> canvas() != old && canvas() != null
                && screen() == GameData.SCREEN_TITLE, 20000);
        return canvas();
    }

    /** Starts the MIDlet, opens the title menu and picks its entry at this index. */
    static RaceCanvas menu(int index) {
        RaceCanvas c = start();
        press(FIRE);
        for (int i = 0; i < index; i++) {
            press(RIGHT);
        }
        press(FIRE);
        return c;
    }

    /** Deletes both record stores, as on a phone that never ran the game. */
    static void wipe() throws Exception {
        for (String name : new String[] { GameData.gameKeyName, GameData.rankKeyName }) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
        }
    }

    /**
     * Writes the game's save record in the layout loadSaveData reads: the owned cars are the
     * unlocked ones, and upgrades holds one row of four levels per owned car.
     */
    static void saveGame(boolean tutorialDone, int stage, int selectedCar, int selectedCharacter, int[] owned,
            int[][] upgrades, int coins) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(tutorialDone);
        for (int type = 0; type < 8; type++) {
            boolean own = false;
            for (int o : owned) {
                own |= o == type;
            }
            out.writeBoolean(own);
        }
        out.writeBoolean(false);
        out.writeByte(stage);
        out.writeByte(selectedCar);
        out.writeByte(selectedCharacter);
        out.writeInt(owned.length);
        for (int[] row : upgrades) {
            for (int level : row) {
                out.writeByte(level);
            }
        }
        for (int o : owned) {
            out.writeByte(o);
        }
        out.writeInt(coins);
        write(GameData.gameKeyName, bytes.toByteArray());
    }

    /** Writes the rankings record with these times and names at the top of one track's table. */
    static void saveRanks(int track, int[] times, String[] names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int t = 0; t < 6; t++) {
            for (int slot = 0; slot < 5; slot++) {
                boolean set = t == track && slot < times.length;
                out.writeInt(set ? times[slot] : -1);
                out.writeUTF(set ? names[slot] : "");
            }
        }
        write(GameData.rankKeyName, bytes.toByteArray());
    }

    static void write(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Record 1 of a store, as the game saved it. */
    static DataInputStream read(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The coins in the saved game record, its last field. */
    static int savedCoins() throws Exception {
        DataInputStream in = read(GameData.gameKeyName);
        in.skip(in.available() - 4);
        return in.readInt();
    }

    /** The pixels the phone's display shows now. */
    static int[] screenshot() {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        return screen.getRGB(0, 0, 128, 160, null, 0, 128);
    }

    static Snake player(RaceCanvas c) {
        return ((Snake[]) get(c, "cars"))[0];
    }

    /** Steers towards the middle of the road, as a player would, until the check passes. */
    static void drive(RaceCanvas c, String what, Check until, long ms) {
        long end = System.currentTimeMillis() + ms;
        int held = 0;
        try {
            while (!until.ok()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out driving until " + what);
                }
                int x = player(c).xOffset;
                int want = x > 30 ? LEFT : x < -30 ? RIGHT : 0;
                if (want != held) {
                    if (held != 0) {
                        display().keyReleased(held);
                    }
                    if (want != 0) {
                        display().keyPressed(want);
                    }
                    held = want;
                }
                sleep(50);
            }
        } finally {
            if (held != 0) {
                display().keyReleased(held);
            }
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static RaceCanvas canvas() {
        Displayable d = display() == null ? null : display().getCurrent();
        return d instanceof RaceCanvas ? (RaceCanvas) d : null;
    }

    static int screen() {
        return ((Integer) get(canvas(), "screen")).intValue();
    }

    /** Holds a key until the game loop has taken it (at most a second), so it acts once. */
    static void press(int key) {
        RaceCanvas c = canvas();
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        do {
            sleep(50);
        } while (c != null && num(c, "keyState") != 0 && System.currentTimeMillis() < end);
        sleep(50);
        if (display() != null) {
            display().keyReleased(key);
        }
        sleep(100);
    }

    static void hold(int key, long ms) {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
    }

    /** Waits until the loading bar has handed over to the given screen. */
    static void waitScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen, 20000);
        sleep(300);
    }

    static void waitDialog(int type) {
        waitFor("dialog " + type, () -> dialogOpen() && num(canvas(), "dialogType") == type, 20000);
        sleep(200);
    }

    static boolean dialogOpen() {
        return (num(canvas(), "dialogFlags") & 2) == 2;
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException notYet) {
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException next) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
