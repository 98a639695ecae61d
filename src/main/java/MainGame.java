/*
 * Creates the display at construction and puts the splash canvas on it. Static fields expose the
 * display and MIDlet so other classes can switch screens. The lifecycle callbacks do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainGame extends MIDlet {

    public static Display display;
    public static MIDlet midlet;

    public MainGame() {
        midlet = this;
        display = Display.getDisplay(this);
        display.setCurrent(SplashCanvas.getInstance());
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
