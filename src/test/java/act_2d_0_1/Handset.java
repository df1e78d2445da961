/*
 * Holds the one emulated handset shared by both test classes, along with the helpers that work it.
 * canvas() boots it headless on first use; the key helpers call the canvas's key handlers and then
 * poll GameCanvas's static key fields until the loop thread has taken in the change. The state
 * helpers write static game fields directly, which holds only while rest keeps the loop parked, so
 * enter, newGame and alone all pass through it.
 */
package act_2d_0_1;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game once per JVM the way the host does, and works it through the handset's keys. */
final class Handset {
    /**
     * Negative codes are the handset's game keys; 48, 53 and 57 are the character codes of '0',
     * '5' and '9'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22, ZERO = 48, FIVE = 53, NINE = 57;
    /** The images that the start showed before the splash, in order. */
    static final List<Image> logos = new ArrayList<Image>();
    /** The state that followed the logos. */
    static int afterLogos;
    /**
     * Set on the first call; because canvas() is synchronized, two threads cannot boot a second
     * handset.
     */
    private static GameCanvas canvas;

    static synchronized GameCanvas canvas() {
        if (canvas == null) {
            // Runs the MIDlet with the system class loader and the handset description;
            // constructing Main sets Main.instance, which the waits below rely on.
            Headless.main(new String[] {"--appclassloader", "system", "--device", "handset/device.xml", "act_2d_0_1.Main"});
            waitFor(() -> Display.getDisplay(Main.instance).getCurrent() != null, "the canvas is shown");
            canvas = (GameCanvas) Display.getDisplay(Main.instance).getCurrent();
            // Polls while the state is 4 and adds each backdrop not yet seen, so the logos are
            // kept in the order they appeared.
            waitFor(() -> {
                Image shown = canvas.backdrop;
                if (shown != null && !logos.contains(shown)) logos.add(shown);
                return GameCanvas.gameState != 4;
            }, "the logos give way");
            afterLogos = GameCanvas.gameState;
        }
        return canvas;
    }

    static void waitFor(BooleanSupplier condition, String what) {
        // Polls every 2 ms for up to 30 s, then fails with a message naming what was awaited.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting until " + what);
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Holds a key until the loop has read it and run a whole tick with it. */
    static void hold(int code) {
        canvas().keyPressed(code);
        // heldKeys matching keyMask while pressedKeys is empty is taken as the sign that the loop
        // has read the press.
        waitFor(() -> GameCanvas.heldKeys == GameCanvas.keyMask && GameCanvas.pressedKeys == 0, "a tick reads key " + code);
    }

    static void release(int code) {
        canvas().keyReleased(code);
        // Once keyReleased has cleared the bit, heldKeys matches the mask again only after a tick
        // has copied it.
        waitFor(() -> GameCanvas.heldKeys == GameCanvas.keyMask, "a tick reads the release of " + code);
    }

    static void press(int code) {
        hold(code);
        release(code);
    }

    /**
     * Parks the loop in a state that it leaves alone (7 has no case), once any tick in flight is
     * over. A loop that has ended is left as it is.
     */
    static void rest() {
        canvas();
        do {
            // press waits for a tick, which an ended loop never runs, so state 0 returns at once.
            if (GameCanvas.gameState == 0) return;
            GameCanvas.gameState = 7;
            // A tick that is already running may overwrite the 7 as it finishes; pressing ZERO
            // waits out a tick, and the loop repeats until the 7 holds.
            press(ZERO);
        } while (GameCanvas.gameState != 7);
    }

    static void enter(int state, int menuIndex) {
        rest();
        // menuIndex is written before the state, so the loop never sees the new state with the old
        // index.
        GameCanvas.menuIndex = menuIndex;
        GameCanvas.gameState = state;
    }

    /** Starts a game from the menu's 开始, then rests the loop. */
    static void newGame() {
        enter(6, 0);
        press(FIRE);
        waitFor(() -> GameCanvas.gameState == 1, "level 1 is playing");
        rest();
    }

    /** A resting level 1 with the player at (x, z), facing right, and no one else but the crates. */
    static Enemy[] alone(int x, int z) {
        // Every actor that is not a crate leaves play (state -1), and every actor, crates
        // included, goes inactive; the camera then sits 50 left of the player, with its limits
        // opened to the whole world.
        newGame();
        Enemy[] all = GameCanvas.entities;
        for (int i = 1; i < all.length; ++i) {
            if (all[i].pattern != -5) all[i].state = -1;
            all[i].active = false;
        }
        all[0].x = x;
        all[0].z = z;
        all[0].direction = 1;
        GameCanvas.cameraX = x - 50;
        GameCanvas.cameraMinX = 0;
        GameCanvas.cameraMaxX = GameCanvas.worldWidth - GameCanvas.screenWidth;
        return all;
    }

    /** Puts a fighter of the given pattern (over 100: a boss) in a slot, as SPAWN_TABLE does. */
    static Enemy place(int slot, int x, int z, int pattern, int health, int drop) {
        GameCanvas.entities[slot].configure(30, 49, x, 0, z, 0, 0, pattern, health, drop);
        return GameCanvas.entities[slot];
    }

    static void play() {
        GameCanvas.gameState = 1;
    }
}
