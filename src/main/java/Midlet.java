/*
 * Game entry point: the first startApp creates the FightCanvas, shows it and starts the game,
 * while later resumes only clear onPause. The static midlet and display fields let other classes
 * reach the running instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    public static Midlet midlet;
    public static Display display;
    public static boolean onPause;
    private FightCanvas screen = null;

    public Midlet() {
        midlet = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        onPause = false;
        if (this.screen == null) {
            this.screen = new FightCanvas();
            display.setCurrent(this.screen);
            this.screen.startGame();
        }
    }

    public void pauseApp() {
        onPause = true;
    }

    public void destroyApp(boolean flag) {
        shutdown();
    }

    public final void shutdown() {
        screen.stopMusic();
        screen = null;
        System.gc();
        notifyDestroyed();
    }

}
