import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the intro, and the intro hands over to GameScreen when the briefing ends.
 */
public final class Main extends MIDlet {
    /**
     * IntroCanvas and GameScreen find the Display through this.
     */
    static Main midlet;

    public Main() {
        Main.midlet = this;
    }

    protected void startApp() {
        // The phone calls startApp again when it resumes the MIDlet. The screen it showed then
        // stays, so the intro is made only once.
        if (Display.getDisplay(this).getCurrent() == null) {
            new IntroCanvas();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
