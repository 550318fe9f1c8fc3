/*
 * Turns sound on from the sound row, then sets the volume three ways, by KEY_6, KEY_4 and a drag
 * on the bar, checking the live setting, the music player's volume or state and the stored records
 * 1 and 2 after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 3: 5 on the sound row toggles the menu music; 4/6 or the bar set the volume; both stored. */
public class SoundTest {

    /**
     * Reads the Player held inside the menu music object so its real playback state can be
     * checked.
     */
    private static Player menuPlayer() throws Exception {
        return (Player) GameDriver.get(GameDriver.get("menuMusic"), "player");
    }

    @Test
    public void soundToggleAndVolumeAreAppliedAndStored() throws Exception {
        GameDriver.start();
        GameDriver.chooseMenuRow(1);
        assertTrue(GameDriver.is("soundOn"));
        assertEquals(Player.STARTED, menuPlayer().getState());
        assertTrue(GameDriver.record(1).readBoolean());

        // Four KEY_6 presses stop at 100 and ten KEY_4 presses stop at 10, so the volume is held
        // within 10 to 100.
        GameDriver.keys(GameDriver.KEY_6, GameDriver.KEY_6, GameDriver.KEY_6, GameDriver.KEY_6);
        assertEquals(100, GameDriver.getInt("soundVolume"));
        assertEquals(100, GameDriver.get(GameDriver.get("winMusic"), "volume"));
        for (int i = 0; i < 10; i++) {
            GameDriver.key(GameDriver.KEY_4);
        }
        assertEquals(10, GameDriver.getInt("soundVolume"));
        assertEquals(10, GameDriver.record(2).readInt());

        // Dragging to the middle of the 82 px bar under the highlighted sound row sets 7 + 50.
        Image row = ((Image[]) GameDriver.get("menuImages"))[1];
        int barLeft = GameDriver.getInt("menuX") + GameDriver.getInt("menuWidth") / 2 - row.getWidth() / 2 + 1;
        int barTop = GameDriver.getInt("menuY") + 20 + 19 + row.getHeight() + 1;
        GameDriver.canvas.pointerDragged(barLeft + 41 + GameDriver.getInt("offsetX"),
            barTop + 1 + GameDriver.getInt("offsetY"));
        GameDriver.await("the volume from the bar", 2000, () -> GameDriver.getInt("soundVolume") == 57);
        assertEquals(57, GameDriver.record(2).readInt());

        GameDriver.canvas.pointerDragged(-10, -10);
        GameDriver.key(GameDriver.KEY_5);
        assertFalse(GameDriver.is("soundOn"));
        // Turning sound off stops the player, which in MMAPI moves it from STARTED back to
        // PREFETCHED rather than closing it.
        assertEquals(Player.PREFETCHED, menuPlayer().getState());
        assertFalse(GameDriver.record(1).readBoolean());
    }
}
