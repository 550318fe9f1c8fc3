/*
 * Moves on the main menu with 6, then chooses row 4 and waits up to five seconds for the Midlet's
 * screen field to become null. The emulator must then report a different current MIDlet, and the
 * Options record store must hold false, 70 and 0 in records 1 to 3. The game loop's running flag
 * must be off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: EXIT stores the settings and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitStoresSettingsAndEndsTheMidlet() throws Exception {
        GameDriver.start();
        Midlet midlet = Midlet.midlet;
        GameDriver.key(GameDriver.KEY_6);
        GameDriver.chooseMenuRow(4);
        GameDriver.await("the MIDlet to end", 5000, () -> GameDriver.get(midlet, "screen") == null);

        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(false, GameDriver.record(1).readBoolean());
        assertEquals(70, GameDriver.record(2).readInt());
        assertEquals(0, GameDriver.record(3).readInt());
        assertNull(GameDriver.get(midlet, "screen"));
        assertFalse(GameDriver.is("running"));
    }
}
