import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game inside MicroEmulator's headless device, the way the host starts it, and plays it
 * through the canvas's own key and pointer handlers. Private state is only read.
 */
final class GameDriver {
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    static final int KEY_STAR = 42, KEY_POUND = 35;

    static FightCanvas canvas;
    /** Distinct splash images seen on screen while the game started. */
    static final Set<Object> splashes = new HashSet<Object>();

    private GameDriver() {
    }

    static FightCanvas start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
        return awaitRunning(null);
    }

    /** Closes the MIDlet the way the host does and starts it again; the record store stays. */
    static FightCanvas restart() throws Exception {
        FightCanvas old = canvas;
        MIDletBridge.getMIDletAccess(Midlet.midlet).destroyApp(true);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return awaitRunning(old);
    }

    private static FightCanvas awaitRunning(FightCanvas old) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object current = Midlet.display == null ? null : Midlet.display.getCurrent();
            if (current instanceof FightCanvas && current != old) {
                canvas = (FightCanvas) current;
                Object splash = get("splashImage");
                if (splash != null) {
                    splashes.add(splash);
                }
                if (Boolean.TRUE.equals(get("running"))) {
                    settle();
                    return canvas;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the game did not reach its loop");
    }

    static Object get(String field) throws Exception {
        return get(canvas, field);
    }

    static Object get(Object owner, String field) throws Exception {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    static boolean is(String flag) throws Exception {
        return ((Boolean) get(flag)).booleanValue();
    }

    static boolean inState(String stateField) throws Exception {
        return getInt("currentState") == getInt(stateField);
    }

    static Fighter player() throws Exception {
        return (Fighter) get("playerLeft");
    }

    static Fighter enemy() throws Exception {
        return (Fighter) get("playerRight");
    }

    /** Presses a key and waits until the game loop has taken it and drawn a frame after it. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 20000;
        while (getInt("pendingKey") == code && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        settle();
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Types a digit string such as "2131" on the number keys. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    static void tap(int x, int y) throws Exception {
        canvas.pointerReleased(x, y);
        long end = System.currentTimeMillis() + 5000;
        while (is("pointerReleased") && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        settle();
    }

    /** Lets the loop run a few frames (it sleeps 20 ms a frame). */
    static void settle() throws InterruptedException {
        Thread.sleep(80);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Main menu row: moves the highlight there with 8 and selects it with 5. */
    static void chooseMenuRow(int row) throws Exception {
        while (getInt("selection") != row) {
            key(KEY_8);
        }
        key(KEY_5);
    }

    /** From the main menu: NEW GAME, picks the carousel's first fighter, waits for the briefing's load. */
    static void newGame() throws Exception {
        chooseMenuRow(0);
        key(KEY_5);
        await("the briefing's load", 20000, () -> inState("stateBriefing") && is("loaded"));
    }

    /** From fight prep: row 0 fights, row 1 makes peace; steps through the talk to its end. */
    static void talk(int row) throws Exception {
        if (getInt("selection") != row) {
            key(KEY_8);
        }
        key(KEY_5);
        assertEquals(getInt("stateFight"), getInt("currentState"));
        while (getInt("currentSubState") != getInt("subIdle")) {
            key(KEY_5);
        }
    }

    /** From a briefing: fight prep, PEACE and its talk, then the next briefing's load. */
    static void makePeace() throws Exception {
        key(KEY_5);
        talk(1);
        await("the next briefing", 10000, () -> inState("stateLoadingNext") && is("loaded"));
    }

    /** Briefing to fight prep to the end of the fight talk. */
    static void toFight() throws Exception {
        key(KEY_5);
        talk(0);
    }

    /** Hits until the opponent is knocked out, using the combo once it is offered. */
    static void winFight() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!is("victoryShown")) {
            if (System.currentTimeMillis() > end) {
                fail("the fight was not won");
            }
            Fighter player = player();
            if (player.state == player.stateIdle) {
                if (player.blocking) {
                    type(player.combo);
                } else {
                    key(KEY_5);
                }
            }
            Thread.sleep(20);
        }
    }

    /** Waits, without hitting back, until the opponent knocks the player out. */
    static void loseFight() throws Exception {
        await("a defeat", 180000, () -> inState("stateDefeat"));
    }

    static DataInputStream record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Options", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }
}
