/*
 * Drives the running game end to end through Handset, which boots one emulated handset for the
 * whole JVM, so the canvas, GameCanvas's static fields and the loop thread carry over from test to
 * test. Most tests first park the loop with rest, enter or alone, then edit the static state and
 * the Enemy slots from the test thread. They hand control back with play and poll with waitFor
 * until the loop shows the expected result. The two-digit prefixes set the run order under
 * NAME_ASCENDING.
 */
package act_2d_0_1;

import static act_2d_0_1.Handset.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test for each job of the game, driven through the handset's keys. Exit ends the run, so it goes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Added to each frame number from FRAME_MAP[kind] to index actorImages, one base per actor
     * kind, so j14 can check the frames a new level needs.
     */
    private static final int[] FRAME_BASE = {0, 19, 27, 38, 46};

    @Test
    public void j01_startShowsBothLogosThenTheSplash() {
        // canvas() records each distinct backdrop shown while the state is 4, and the state that
        // follows; two different logos, then state 5, are expected, with the splash loading after.
        GameCanvas canvas = canvas();
        assertEquals(2, logos.size());
        assertNotSame(logos.get(0), logos.get(1));
        assertEquals(5, afterLogos);
        waitFor(() -> canvas.splash != null, "the splash is loaded");
    }

    @Test
    public void j02_anyKeyOnTheSplashOpensTheMenu() {
        // From the splash (5), a direction key is enough to reach the menu (6).
        enter(5, 0);
        press(DOWN);
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    public void j03_menuCyclesBothWaysAndConfirmsWithFireFiveOrSoftKey() {
        enter(6, 0);
        // The menu has four items: LEFT from item 0 wraps to 3, and RIGHT from 3 wraps back to 0.
        press(LEFT);
        assertEquals(3, GameCanvas.menuIndex);
        press(RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, GameCanvas.menuIndex);
        // Each row is {key, item, expected state}: FIRE on item 1 opens 8, FIVE on item 2 opens 9,
        // and SOFT2 also confirms item 1; enter rebuilds the menu before each, since a confirm
        // leaves it.
        int[][] confirms = {{FIRE, 1, 8}, {FIVE, 2, 9}, {SOFT2, 1, 8}};
        for (int[] confirm : confirms) {
            enter(6, confirm[1]);
            press(confirm[0]);
            assertEquals(confirm[2], GameCanvas.gameState);
        }
    }

    @Test
    public void j04_aboutAndHelpScrollToTheEndAndBack() {
        // Items 1 and 2 open text screens that reuse menuIndex as the scroll position.
        for (int item = 1; item <= 2; ++item) {
            enter(6, item);
            press(FIRE);
            int last = -1;
            // DOWN is pressed until the position stops moving; each press may add one line at
            // most, the end must lie past 0, and moreText must be false there.
            while (GameCanvas.menuIndex != last) {
                last = GameCanvas.menuIndex;
                press(DOWN);
                assertTrue(GameCanvas.menuIndex - last <= 1);
            }
            assertTrue(last > 0);
            assertFalse(GameCanvas.moreText);
            // UP steps back exactly one line, and SOFT1 returns to the menu (6).
            press(UP);
            assertEquals(last - 1, GameCanvas.menuIndex);
            press(SOFT1);
            assertEquals(6, GameCanvas.gameState);
        }
    }

    @Test
    public void j06_newGameLoadsLevelOne() {
        // Confirming the first item sets up level 0: loading stops at 50, and the player starts at
        // (15, 41) with 100 health, 2 lives and 99 on the clock.
        newGame();
        Enemy player = GameCanvas.entities[0];
        assertEquals(50, GameCanvas.loadProgress);
        assertEquals(0, GameCanvas.level);
        assertEquals(15, player.x);
        assertEquals(41, player.z);
        assertEquals(100, player.health);
        assertEquals(2, GameCanvas.lives);
        assertEquals(99, GameCanvas.timeLeft);
        // Slots from 1 follow the level-0 rows of SPAWN_TABLE in order: row[3] and row[4] give x
        // and z, row[6] % 100 gives the pattern, a row[6] over 100 marks a boss (102 is a boss of
        // pattern 2), and row[7] gives the health.
        int slot = 1;
        for (int[] row : GameCanvas.SPAWN_TABLE) {
            if (row[0] != 0) continue;
            Enemy actor = GameCanvas.entities[slot++];
            assertEquals(row[3], actor.x);
            assertEquals(row[4], actor.z);
            assertEquals(row[6] % 100, actor.pattern);
            assertEquals(row[6] > 100, actor.boss);
            assertEquals(row[7], actor.health);
        }
        // The slot after the last fighter holds a crate (pattern -5) at the first x of
        // EXTRA_SPAWNS.
        assertEquals(-5, GameCanvas.entities[slot].pattern);
        assertEquals(GameCanvas.EXTRA_SPAWNS[0][1], GameCanvas.entities[slot].x);
    }

    @Test
    public void j07_directionKeysWalkTheBandAndTheCameraFollows() {
        // Walking right moves x from 100 in steps of 4, and the camera settles at player.x - 50.
        Enemy player = alone(100, 41)[0];
        play();
        hold(RIGHT);
        waitFor(() -> player.x >= 160, "the player walks right");
        release(RIGHT);
        assertEquals(0, (player.x - 100) % 4);
        waitFor(() -> GameCanvas.cameraX == player.x - 50, "the camera catches up");
        int x = player.x;
        hold(LEFT);
        waitFor(() -> player.x < x, "the player walks left");
        release(LEFT);
        // Walking left turns the player to direction 0.
        assertEquals(0, player.direction);
        assertEquals(0, (x - player.x) % 4);
        // Depth moves 2 per tick, from 41 to 43; on level 0 a further DOWN leaves z at 43.
        hold(DOWN);
        waitFor(() -> player.z == 43, "the player steps 2 down");
        release(DOWN);
        press(DOWN);
        assertEquals(43, player.z);
        // With the loop resting, frame 1 is drawn facing each way. The row at z + y + 164 is read,
        // and the first pixel matching frame 1's top-left colour must sit at toScreenX(x) + sway +
        // OFFSET_X[1] both times, so a mirrored frame keeps its left edge.
        rest();
        player.frame = 1;
        int[] colour = new int[1], row = new int[GameCanvas.screenWidth];
        canvas().actorImages[1].getRGB(colour, 0, 1, 0, 0, 1, 1);
        for (player.direction = 0; player.direction < 2; ++player.direction) {
            Image screen = Image.createImage(GameCanvas.screenWidth, 240);
            canvas().drawEntities(screen.getGraphics());
            screen.getRGB(row, 0, row.length, 0, player.z + player.y + 164, row.length, 1);
            int left = 0;
            while (row[left] != colour[0]) ++left;
            assertEquals(canvas().toScreenX(player.x) + player.sway + GameCanvas.OFFSET_X[1], left);
        }
    }

    @Test
    public void j08_comboChainsThreeBlowsThatKnockBackDownAndDefeat() {
        Enemy player = alone(100, 20)[0];
        Enemy foe = place(1, 130, 20, 1, 45, -1);
        play();
        // By the second blow (state 5), the foe has gone from 45 to 35 health and been pushed from
        // 130 to 135; the third blow (state 6) puts it down (3) at 0 health, and it is then
        // removed (-1).
        press(FIVE);
        press(FIVE);
        waitFor(() -> player.state == 5, "the second blow");
        assertEquals(35, foe.health);
        assertEquals(135, foe.x);
        press(FIVE);
        waitFor(() -> player.state == 6, "the third blow");
        waitFor(() -> foe.state == 3, "the foe goes down");
        assertEquals(0, foe.health);
        waitFor(() -> foe.state == -1, "the defeated foe vanishes");
    }

    @Test
    public void j09_specialAttackCostsHealthAndHitsEveryoneInReach() {
        Enemy player = alone(100, 20)[0];
        player.health = 10;
        play();
        // NINE with only 10 health is refused: the state stays 0 and no health is spent.
        press(NINE);
        assertEquals(0, player.state);
        assertEquals(10, player.health);
        rest();
        // With 50 health the special starts (state 11) and costs 10; it takes 25 from each of two
        // foes at x 70, both behind a player facing right, so it reaches past the first target and
        // behind the player.
        player.health = 50;
        Enemy first = place(1, 70, 20, 1, 100, -1);
        Enemy second = place(2, 70, 20, 1, 100, -1);
        play();
        press(NINE);
        assertEquals(11, player.state);
        assertEquals(40, player.health);
        waitFor(() -> first.health < 100 && second.health < 100, "both foes are hit");
        assertEquals(75, first.health);
        assertEquals(75, second.health);
    }

    @Test
    public void j10_enemyWakesOnScreenClosesInAndHurts() {
        // The foe at 400 lies beyond a camera at 50, so a tick run with ZERO leaves it inactive;
        // walking right brings it in, and it wakes only once its right edge is inside the screen.
        Enemy player = alone(100, 20)[0];
        Enemy foe = place(1, 400, 20, 1, 100, -1);
        foe.direction = 1;
        play();
        press(ZERO);
        assertFalse(foe.active);
        hold(RIGHT);
        waitFor(() -> foe.active, "the foe wakes");
        release(RIGHT);
        assertTrue(foe.x + foe.width < GameCanvas.cameraX + GameCanvas.screenWidth);
        // The foe then closes the gap, lands a blow of 15 (100 to 85) and ends up facing direction
        // 0, toward the player.
        int gap = foe.x - player.x;
        waitFor(() -> foe.x - player.x < gap, "the foe closes in");
        waitFor(() -> player.health < 100, "the foe's blow lands");
        assertEquals(85, player.health);
        assertEquals(0, foe.direction);
    }

    @Test
    public void j11_brokenCrateLeavesAPickupThatHeals() {
        Enemy[] all = alone(100, 20);
        // The crate that drops item 0 is picked; the player stands 30 to its left at its depth
        // with 90 health, and the camera starts 80 left of the crate.
        Enemy crate = null;
        for (Enemy actor : all) {
            if (actor.pattern == -5 && actor.dropIndex == 0) crate = actor;
        }
        Enemy box = crate;
        all[0].x = box.x - 30;
        all[0].z = box.z;
        all[0].health = 90;
        GameCanvas.cameraX = box.x - 80;
        play();
        // One blow turns the crate into a pickup (pattern -6); walking into it removes it (state
        // -1) and brings health from 90 to 100.
        press(FIVE);
        waitFor(() -> box.pattern == -6, "the crate breaks into a pickup");
        hold(RIGHT);
        waitFor(() -> box.state == -1, "the pickup is taken");
        release(RIGHT);
        assertEquals(100, all[0].health);
    }

    @Test
    public void j12_clockRunningOutCostsALife() {
        // With the clock at 0, the loop takes a life (2 to 1) and restarts the player idle at full
        // health, with 90 on the clock rather than the 99 seen at the level's start.
        Enemy player = alone(100, 41)[0];
        player.health = 60;
        GameCanvas.timeLeft = 0;
        play();
        waitFor(() -> GameCanvas.lives == 1, "the player comes back");
        assertEquals(100, player.health);
        assertEquals(90, GameCanvas.timeLeft);
        assertEquals(0, player.state);
    }

    @Test
    public void j13_dyingWithNoLifeLeftShowsDefeatThenTheMenu() {
        // A player already hurt (state 2), at 0 health and with no lives left, leads to the defeat
        // screen (11) and then to the menu at item 0.
        Enemy player = alone(100, 41)[0];
        GameCanvas.lives = 0;
        player.health = 0;
        player.state = 2;
        play();
        waitFor(() -> GameCanvas.gameState == 11, "the defeat screen");
        waitFor(() -> GameCanvas.gameState == 6, "the menu");
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void j14_bossBringsReinforcementsAndItsDefeatClearsTheLevel() {
        // A boss is pattern 102 in slot 1; once the loop runs, bosses[0] becomes 1, and pattern-1
        // fighters come in active from beyond the screen's edges.
        alone(100, 41);
        Enemy boss = place(1, 140, 41, 102, 400, -2);
        play();
        waitFor(() -> GameCanvas.bosses[0] == 1, "the boss is tracked for the HUD");
        waitFor(() -> {
            for (int i = 2; i < GameCanvas.entities.length; ++i) {
                Enemy actor = GameCanvas.entities[i];
                if (actor.state != -1 && actor.pattern == 1 && actor.active
                        && (actor.x < GameCanvas.cameraX || actor.x > GameCanvas.cameraX + GameCanvas.screenWidth)) return true;
            }
            return false;
        }, "a reinforcement comes in from an edge");
        // The boss's defeat clears the level, and after the clear screen level index 1 plays with
        // its own tiles: 12 is dropped, while 6, 7, 13 and 15 are loaded.
        defeat(boss);
        waitFor(() -> GameCanvas.gameState == 1, "level 2 plays");
        assertEquals(1, GameCanvas.level);
        GameCanvas canvas = canvas();
        assertNull(canvas.tileImages[12]);
        for (int tile : new int[] {6, 7, 13, 15}) assertNotNull(canvas.tileImages[tile]);
        boolean bossLoaded = false;
        // For every spawn row of the new level, each frame of that kind must be loaded at
        // FRAME_BASE[kind] + frame, and at least one slot must hold a boss whose kind and
        // maxHealth match some row.
        for (int[] row : GameCanvas.SPAWN_TABLE) {
            if (row[0] != 1) continue;
            int kind = row[6] % 100;
            for (int frame : GameCanvas.FRAME_MAP[kind]) assertNotNull(canvas.actorImages[frame + FRAME_BASE[kind]]);
            for (Enemy actor : GameCanvas.entities) bossLoaded |= actor.boss && actor.pattern == kind && actor.maxHealth == row[7];
        }
        assertTrue(bossLoaded);
    }

    @Test
    public void j15_clearingLevelThreeShowsVictoryThenTheMenu() {
        // The loop is put on the clear screen (2) with stateTimer at 121 after level index 1, so
        // it moves on to level index 2; a boss defeated there leads to victory (12) and then the
        // menu.
        alone(100, 41);
        GameCanvas.level = 1;
        GameCanvas.stateTimer = 121;
        GameCanvas.gameState = 2;
        waitFor(() -> GameCanvas.gameState == 1, "level 3 plays");
        assertEquals(2, GameCanvas.level);
        rest();
        defeat(place(1, 140, 41, 104, 600, -2));
        waitFor(() -> GameCanvas.gameState == 12, "the victory screen");
        waitFor(() -> GameCanvas.gameState == 6, "the menu");
    }

    @Test
    public void j16_softKeyPausesAndThePauseMenuResumesOrQuits() {
        alone(100, 41);
        play();
        // SOFT2 pauses (10), and FIRE on the first pause item resumes (1); RIGHT moves to the
        // second item, and FIVE there quits to the menu at item 0.
        press(SOFT2);
        assertEquals(10, GameCanvas.gameState);
        press(FIRE);
        assertEquals(1, GameCanvas.gameState);
        press(SOFT2);
        press(RIGHT);
        assertEquals(1, GameCanvas.menuIndex);
        press(FIVE);
        assertEquals(6, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void j17_losingFocusPausesAndClearsTheKeys() {
        // Showing another screen while RIGHT is held pauses the game and clears both the mask and
        // the held keys, so play never resumes with a key stuck down; the canvas is then shown
        // again for the tests that follow.
        alone(100, 41);
        play();
        hold(RIGHT);
        Display display = Display.getDisplay(Main.instance);
        display.setCurrent(new Form("call"));
        waitFor(() -> GameCanvas.gameState == 10, "the pause menu");
        assertEquals(0, GameCanvas.keyMask);
        waitFor(() -> GameCanvas.heldKeys == 0, "no key is held");
        display.setCurrent(canvas());
        waitFor(() -> display.getCurrent() == canvas(), "the game is shown again");
    }

    @Test
    public void j18_audioPlayersArePrepared() {
        // Slot 0 must have a player, and every player that exists must already be PREFETCHED by
        // the time the canvas is up.
        canvas();
        assertNotNull(GameCanvas.audioPlayers[0]);
        for (Player player : GameCanvas.audioPlayers) {
            if (player != null) assertEquals(Player.PREFETCHED, player.getState());
        }
    }

    @Test
    public void j99_exitEndsTheLoopAndDestroysTheMidlet() {
        // Exit is item 3. keyPressed is called directly rather than press, because press waits for
        // a tick after the release, and a loop that has stopped never runs one; the state drops to
        // 0 and the MIDlet context goes away.
        enter(6, 3);
        canvas().keyPressed(FIRE);
        waitFor(() -> GameCanvas.gameState == 0, "the loop ends");
        waitFor(() -> MIDletBridge.getMIDletContext(Main.instance) == null, "the MIDlet is destroyed");
    }

    /** The tracked boss takes a last blow while the loop rests; the level is cleared once it is gone. */
    private static void defeat(Enemy boss) {
        rest();
        boss.health = 0;
        boss.state = 2;
        play();
        waitFor(() -> GameCanvas.gameState == 2, "the clear screen");
    }
}
