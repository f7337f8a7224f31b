import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the game that the intro hands over to. The game is not part of this project, so
 * this screen only clears itself.
 */
public final class GameScreen extends Canvas {
    /**
     * The screen size that IntroCanvas paints for.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;

    public GameScreen(final MIDlet midlet) {
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
