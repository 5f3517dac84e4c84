/*
 * Entry point that builds the game canvas on the first start and makes it the current screen on
 * every start, including each resume after a pause; pausing and destroying do nothing here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone's runtime loads. It creates the one GameCanvas, whose thread runs the game.
 */
public final class GAMEMIDlet extends MIDlet {
    public GameCanvas canvas;

    /**
     * Runs again after a pause, so the canvas is created only the first time.
     */
    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
