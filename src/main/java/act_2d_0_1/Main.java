/*
 * Starts the game on the first startApp only: it builds the canvas, loads its audio, shows it, and
 * then runs it as the game loop on a new thread.
 */
package act_2d_0_1;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    static Main instance;
    GameCanvas canvas;

    public Main() {
        Main.instance = this;
    }

    public void startApp() {
        // startApp runs again on every resume, and this null check stops it from starting a second
        // canvas or loop.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            this.canvas.loadAudio();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
