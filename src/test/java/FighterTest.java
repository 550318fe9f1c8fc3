/*
 * Tests Fighter on its own, without the game loop. Each fighter is built with light damage 10 and
 * heavy damage 50. play sets a state, then calls update every 10 ms until the attacker stands idle
 * again, and returns update's last result. The hit test expects 0 after a plain hit and 2 after a
 * knockout, and the idle test waits for update to return 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fighter's rules: hits and their damage, knockouts, the idle count, counters, combos and the state roll. */
public class FighterTest {

    /** Runs the attacker's current sequence to its end; returns what update gave at the end. */
    private static int play(Fighter attacker, Fighter target, int state) throws Exception {
        attacker.setState(state);
        // A sequence that never returns to idle fails with an AssertionError after five seconds
        // instead of hanging the test run.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            int result = attacker.update(target, false, null, false);
            if (attacker.state == attacker.stateIdle) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the sequence did not end");
    }

    private static Fighter fighter(String name) {
        Fighter f = new Fighter(name);
        f.lightDamage = 10;
        f.heavyDamage = 50;
        return f;
    }

    @Test
    public void hitsDealLightOrHeavyDamageAndAKnockoutGivesTwo() throws Exception {
        Fighter player = fighter("Gopnik");
        Fighter enemy = fighter("Metal");
        // From 100 health, the attack takes 10 and leaves 90, and the block state deals the heavy
        // 50 and leaves 40. At 30 health the heavy hit leaves 0 rather than going below it, and
        // update returns 2.
        assertEquals(0, play(player, enemy, player.stateAttack));
        assertEquals(90, enemy.health);
        assertEquals(0, play(player, enemy, player.stateBlock));
        assertEquals(40, enemy.health);
        enemy.health = 30;
        assertEquals(2, play(player, enemy, player.stateBlock));
        assertEquals(0, enemy.health);
    }

    @Test
    public void idleCountRunsOutAfterSixteenTicks() throws Exception {
        Fighter enemy = fighter("Soldat");
        Fighter player = fighter("Anime");
        long start = System.currentTimeMillis();
        // With true as its second argument update runs the idle count; the 1 must come no sooner
        // than 1.5 s and no later than 4 s after the start.
        while (enemy.update(player, true, null, false) != 1) {
            assertTrue(System.currentTimeMillis() - start < 4000);
            Thread.sleep(10);
        }
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void countersRaiseBlockingFromTheSecondTurn() throws Exception {
        Fighter enemy = fighter("Komper");
        // Health of 1000 absorbs the 150 damage of the seven sequences below, so no knockout
        // interferes with the blocking checks.
        enemy.health = 1000;
        Fighter left = fighter("Footfan");
        // With canCounter set, the left-facing fighter blocks only after its second attack. The
        // right-facing one blocks after a block and then an attack, and a further block turns
        // blocking off. A fighter without canCounter never starts blocking.
        left.canCounter = true;
        play(left, enemy, left.stateAttack);
        assertFalse(left.blocking);
        play(left, enemy, left.stateAttack);
        assertTrue(left.blocking);

        Fighter right = fighter("Emogirl");
        right.canCounter = true;
        right.setFacingRight(true);
        play(right, enemy, right.stateBlock);
        play(right, enemy, right.stateAttack);
        assertTrue(right.blocking);
        play(right, enemy, right.stateBlock);
        assertFalse(right.blocking);

        Fighter plain = fighter("Raper");
        play(plain, enemy, plain.stateAttack);
        play(plain, enemy, plain.stateAttack);
        assertFalse(plain.blocking);
    }

    @Test
    public void combosNeverRepeatADigit() {
        // Each of 500 random combos of length 7 must use only the digits 1 to 3, with no digit
        // equal to the one before it. Given a fighter, buildCombo also stores the combo in that
        // fighter's combo field.
        for (int n = 0; n < 500; n++) {
            String combo = Fighter.buildCombo(7, null);
            assertEquals(7, combo.length());
            for (int i = 0; i < combo.length(); i++) {
                assertTrue(combo.charAt(i) >= '1' && combo.charAt(i) <= '3');
                assertTrue(i == 0 || combo.charAt(i) != combo.charAt(i - 1));
            }
        }
        Fighter f = fighter("Gopnik");
        String combo = Fighter.buildCombo(5, f);
        assertEquals(combo, f.combo);
    }

    @Test
    public void stateRollBlocksUpToItsThreshold() {
        Fighter f = fighter("Metal");
        // At threshold 0 every roll must give attack and at 100 every roll must give block,
        // checked over 300 rolls each.
        for (int n = 0; n < 300; n++) {
            f.rollState(0);
            assertEquals(f.stateAttack, f.state);
            f.rollState(100);
            assertEquals(f.stateBlock, f.state);
        }
    }
}
