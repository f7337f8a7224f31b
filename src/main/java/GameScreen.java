import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the game that the intro hands over to. The game is not part of this project, so
 * this screen only clears itself. Its static part is the intro's: the screen size, the index of the
 * resource pack and the sprites of the volume bar.
 */
public final class GameScreen extends Canvas {
    /**
     * The screen size that IntroCanvas paints for.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static DataInputStream resourceStream;
    /**
     * Per entry of the pack: its name, its position from the start of the file and its size.
     */
    static String[] resourceNames;
    static int[] resourceOffsets;
    static int[] resourceSizes;
    static boolean resourcesReady;
    static Sprite yl1Sprite;
    static Sprite yl2Sprite;

    public GameScreen(final MIDlet midlet) {
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    static void closeResourceStream() {
        if (GameScreen.resourceStream != null) {
            try {
                GameScreen.resourceStream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            GameScreen.resourceStream = null;
        }
    }
}
