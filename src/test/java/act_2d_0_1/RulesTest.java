/*
 * Checks the GameCanvas and Enemy rules that the game tests rest on, calling their methods
 * straight from the test thread on the shared canvas. Before each test the loop is parked with
 * Handset.rest, every slot is emptied (state -1), level 0 and the full camera limits are restored,
 * and slot 0 becomes a pattern-0 player at (100, 20). Each test therefore starts from the same
 * state, whatever ran before it.
 */
package act_2d_0_1;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs rest on, checked while the game's loop rests. */
public class RulesTest {
    private GameCanvas canvas;
    private Enemy player;

    @Before
    public void restTheLoop() {
        canvas = Handset.canvas();
        Handset.rest();
        for (int i = 0; i < GameCanvas.entities.length; ++i) {
            // A slot can still be null if no level has filled it yet; an Enemy is put there so
            // every slot can be configured.
            if (GameCanvas.entities[i] == null) GameCanvas.entities[i] = new Enemy();
            GameCanvas.entities[i].state = -1;
        }
        GameCanvas.level = 0;
        GameCanvas.cameraMinX = 0;
        GameCanvas.cameraMaxX = GameCanvas.worldWidth - GameCanvas.screenWidth;
        player = GameCanvas.entities[0];
        player.configure(30, 40, 100, 0, 20, 1, 0, 0, 100, -2);
    }

    @Test
    public void keyCodesSetAndClearTheirBits() {
        // Each pair is {key code, bit}: a game key's negative and positive codes share a bit with
        // a digit's character code, so -20, 20 and 53 ('5') all set 32.
        int[][] bits = {{-22, 2048}, {22, 2048}, {-21, 8192}, {21, 8192}, {-20, 32}, {20, 32}, {53, 32},
            {-6, 8}, {6, 8}, {56, 8}, {-5, 2}, {5, 2}, {54, 2}, {-2, 1}, {2, 1}, {52, 1}, {-1, 4}, {1, 4}, {50, 4},
            {35, 128}, {42, 1024}, {48, 256}, {49, 16}, {51, 512}, {55, 64}, {57, 4096}};
        for (int[] bit : bits) {
            canvas.keyPressed(bit[0]);
            assertEquals("key " + bit[0], bit[1], GameCanvas.keyMask);
            canvas.keyReleased(bit[0]);
            assertEquals("key " + bit[0], 0, GameCanvas.keyMask);
        }
        canvas.keyPressed(-20);
        canvas.keyPressed(-1);
        // Unknown codes change nothing, so the mask stays 32 | 4 = 36; releasing -20 clears only
        // its own bit and leaves 4, and the last release empties the mask for later tests.
        for (int unknown : new int[] {-7, 0, 3, 99}) {
            canvas.keyPressed(unknown);
            canvas.keyReleased(unknown);
        }
        assertEquals(36, GameCanvas.keyMask);
        canvas.keyReleased(-20);
        assertEquals(4, GameCanvas.keyMask);
        canvas.keyReleased(-1);
    }

    @Test
    public void rectanglesOverlapButDoNotMerelyTouch() {
        // Rectangles are {x, y, width, height}; overlap works in either order and counts
        // containment, but edges that only meet at 10 do not overlap.
        assertTrue(GameCanvas.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {5, 5, 10, 10}));
        assertTrue(GameCanvas.rectsOverlap(new int[] {5, 5, 10, 10}, new int[] {0, 0, 10, 10}));
        assertTrue(GameCanvas.rectsOverlap(new int[] {0, 0, 100, 100}, new int[] {40, 40, 10, 10}));
        assertFalse(GameCanvas.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {10, 0, 10, 10}));
        assertFalse(GameCanvas.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {0, 10, 10, 10}));
    }

    @Test
    public void hitboxIsMirroredWhenFacingLeft() {
        // Facing right from x 100, the blow reaches the foe at 130 for 10 and misses the one at
        // 70; facing left, it reaches 70 instead, which becomes hurt (state 2) and turns to
        // direction 1, toward the attacker.
        Enemy ahead = foe(1, 130);
        Enemy behind = foe(2, 70);
        assertTrue(GameCanvas.applyHitbox(player, 0));
        assertEquals(90, ahead.health);
        assertEquals(100, behind.health);
        player.direction = 0;
        assertTrue(GameCanvas.applyHitbox(player, 0));
        assertEquals(90, behind.health);
        assertEquals(2, behind.state);
        assertEquals(1, behind.direction);
        assertEquals(90, ahead.health);
    }

    @Test
    public void hitboxSkipsTargetsOutOfPlay() {
        // Each case must miss: an absent target (-1), one off the ground (y -5), one down (3), one
        // in state 11, and one 10 away in depth; a target 9 away in depth is still hit.
        Enemy target = foe(1, 130);
        target.state = -1;
        assertFalse(GameCanvas.applyHitbox(player, 0));
        target.state = 0;
        target.y = -5;
        assertFalse(GameCanvas.applyHitbox(player, 0));
        target.y = 0;
        target.state = 3;
        assertFalse(GameCanvas.applyHitbox(player, 0));
        target.state = 11;
        assertFalse(GameCanvas.applyHitbox(player, 0));
        target.state = 0;
        target.z = 30;
        assertFalse(GameCanvas.applyHitbox(player, 0));
        target.z = 29;
        assertTrue(GameCanvas.applyHitbox(player, 0));
        // A target that shares the attacker's pattern is never hit, so the last attacker, a
        // pattern-1 foe, passes over the other pattern-1 foe, and with the player absent nothing
        // is hit.
        Enemy ally = foe(1, 130);
        ally.pattern = 0;
        assertFalse(GameCanvas.applyHitbox(player, 0));
        player.state = -1;
        Enemy attacker = foe(2, 100);
        attacker.direction = 1;
        foe(1, 130);
        assertFalse(GameCanvas.applyHitbox(attacker, 0));
    }

    @Test
    public void ordinaryBlowStopsAtTheFirstTargetAndTheSpecialGoesThroughAll() {
        // An ordinary blow (hitbox 0) returns true at the first foe it hits and leaves the second
        // at 100; the special (state 11, hitbox 3) takes 25 from both foes and returns false.
        Enemy first = foe(1, 130);
        Enemy second = foe(2, 130);
        assertTrue(GameCanvas.applyHitbox(player, 0));
        assertEquals(90, first.health);
        assertEquals(100, second.health);
        player.state = 11;
        assertFalse(GameCanvas.applyHitbox(player, 3));
        assertEquals(65, first.health);
        assertEquals(75, second.health);
    }

    @Test
    public void walkableBandOfEachLevel() {
        // Each row is {level, low, high}: on that level isFreeSpace returns false at both listed
        // depths and true one step beyond each, so level 2 gives false at 36 and 75 and true at 35
        // and 76.
        int[][] bands = {{0, 0, 44}, {1, 0, 84}, {2, 36, 75}};
        for (int[] band : bands) {
            GameCanvas.level = (byte) band[0];
            assertFalse(GameCanvas.isFreeSpace(100, 0, band[1], 30, 40));
            assertFalse(GameCanvas.isFreeSpace(100, 0, band[2], 30, 40));
            assertTrue(GameCanvas.isFreeSpace(100, 0, band[1] - 1, 30, 40));
            assertTrue(GameCanvas.isFreeSpace(100, 0, band[2] + 1, 30, 40));
        }
        GameCanvas.level = 0;
        // Across the level, with width 30, x 49 below a cameraMinX of 50 returns true; cameraMaxX
        // - 29 also returns true, because its right edge passes cameraMaxX, while cameraMaxX - 30
        // returns false.
        GameCanvas.cameraMinX = 50;
        assertTrue(GameCanvas.isFreeSpace(49, 0, 20, 30, 40));
        assertTrue(GameCanvas.isFreeSpace(GameCanvas.cameraMaxX - 29, 0, 20, 30, 40));
        assertFalse(GameCanvas.isFreeSpace(GameCanvas.cameraMaxX - 30, 0, 20, 30, 40));
    }

    @Test
    public void levelThreeHasSlantedWalls() {
        // At depth 10, x 511 and 1173 are blocked while 512 and 1172 are not; at x 800, depth 79
        // is not blocked, but 80 and -1 are.
        assertFalse(GameCanvas.isBlockedAhead(512, 0, 10, 30, 40));
        assertTrue(GameCanvas.isBlockedAhead(511, 0, 10, 30, 40));
        assertFalse(GameCanvas.isBlockedAhead(1172, 0, 10, 30, 40));
        assertTrue(GameCanvas.isBlockedAhead(1173, 0, 10, 30, 40));
        assertFalse(GameCanvas.isBlockedAhead(800, 0, 79, 30, 40));
        assertTrue(GameCanvas.isBlockedAhead(800, 0, 80, 30, 40));
        assertTrue(GameCanvas.isBlockedAhead(800, 0, -1, 30, 40));
    }

    @Test
    public void damageKnocksBackOnceAndDownAtTwentyOrNoHealth() {
        // An enemy hurt with a countdown of 15 is pushed from 100 to 105 by the first update and
        // no further by the next, and it stays hurt. A countdown of 20, or no health, puts it down
        // (3); a countdown of 0 with health left returns it to state 0.
        Enemy hit = hitEnemy(15, 50);
        hit.update();
        assertEquals(105, hit.x);
        hit.update();
        assertEquals(105, hit.x);
        assertEquals(2, hit.state);
        assertEquals(3, stateAfterUpdate(hitEnemy(20, 50)));
        assertEquals(3, stateAfterUpdate(hitEnemy(5, 0)));
        assertEquals(0, stateAfterUpdate(hitEnemy(0, 50)));
    }

    @Test
    public void knockedDownEnemyGetsUpOrVanishesWhenDefeated() {
        // Once down, the enemy's y dips to -20 and comes back to 0 before the state changes; it
        // then stands (0) if it has health or is removed (-1) if not. The cap of 100 updates
        // bounds the wait.
        for (int health : new int[] {50, 0}) {
            Enemy down = hitEnemy(20, health);
            down.update();
            int lowest = 0;
            for (int i = 0; i < 100 && down.state == 3; ++i) {
                down.update();
                lowest = Math.min(lowest, down.y);
            }
            assertEquals(-20, lowest);
            assertEquals(0, down.y);
            assertEquals(health > 0 ? 0 : -1, down.state);
        }
    }

    @Test
    public void cameraTrailsAndFreezesWhileThreeEnemiesAreActive() {
        // From camera 300 with the player at 400, one update moves 6 toward player.x - 50,
        // reaching 306; cameraMinX becomes 200, and the zeroed cameraMaxX is restored to the
        // world's right limit.
        player.x = 400;
        GameCanvas.cameraX = 300;
        GameCanvas.cameraMaxX = 0;
        canvas.updateCamera(6);
        assertEquals(200, GameCanvas.cameraMinX);
        assertEquals(GameCanvas.worldWidth - GameCanvas.screenWidth, GameCanvas.cameraMaxX);
        assertEquals(306, GameCanvas.cameraX);
        // Moving the camera back to 250 leaves cameraMinX at 200.
        GameCanvas.cameraX = 250;
        canvas.updateCamera(6);
        assertEquals(200, GameCanvas.cameraMinX);
        // Three active enemies lock cameraMaxX at the current cameraX plus the screen width, and
        // further updates keep it there; once one goes inactive, the lock is released.
        for (int i = 1; i <= 3; ++i) GameCanvas.entities[i].active = true;
        int frozenAt = GameCanvas.cameraX;
        canvas.updateCamera(6);
        assertEquals(frozenAt + GameCanvas.screenWidth, GameCanvas.cameraMaxX);
        canvas.updateCamera(6);
        assertEquals(frozenAt + GameCanvas.screenWidth, GameCanvas.cameraMaxX);
        GameCanvas.entities[3].active = false;
        canvas.updateCamera(6);
        assertEquals(GameCanvas.worldWidth - GameCanvas.screenWidth, GameCanvas.cameraMaxX);
        // The setup resets state but not active, so active is cleared here for the tests that
        // follow.
        for (int i = 1; i <= 3; ++i) GameCanvas.entities[i].active = false;
    }

    @Test
    public void pagedTextTellsWhetherMoreRemains() {
        Graphics graphics = Image.createImage(176, 204).getGraphics();
        int[] box = {10, 10, 156, 184};
        StringBuffer lines = new StringBuffer();
        StringBuffer wide = new StringBuffer();
        for (int i = 0; i < 40; ++i) {
            lines.append("line&");
            wide.append("wide text ");
        }
        assertFalse(canvas.drawPagedText(graphics, box, "one&two& ", GameCanvas.MENU_FONT, 0));
        assertTrue(canvas.drawPagedText(graphics, box, lines.toString(), GameCanvas.MENU_FONT, 0));
        assertFalse(canvas.drawPagedText(graphics, box, lines.toString(), GameCanvas.MENU_FONT, 39));
        assertTrue(canvas.drawPagedText(graphics, box, wide.toString(), GameCanvas.MENU_FONT, 0));
    }

    /** A level-1 fighter in a slot, facing the player across the same depth. */
    private static Enemy foe(int slot, int x) {
        GameCanvas.entities[slot].configure(30, 49, x, 0, 20, 0, 0, 1, 100, -1);
        return GameCanvas.entities[slot];
    }

    private static int stateAfterUpdate(Enemy enemy) {
        enemy.update();
        return enemy.state;
    }

    /**
     * A separate Enemy, never placed in entities, hurt (state 2) at x 100 with the given countdown
     * and health, so that update can be stepped by hand.
     */
    private static Enemy hitEnemy(int countdown, int health) {
        Enemy enemy = new Enemy();
        enemy.configure(30, 49, 100, 0, 20, 0, 0, 1, 100, -1);
        enemy.state = 2;
        enemy.countdown = countdown;
        enemy.health = health;
        return enemy;
    }
}
