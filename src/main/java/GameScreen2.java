import java.io.DataInputStream;
import java.io.IOException;

/**
 * The index of the resource pack, which IntroCanvas reads, and the sprites of the volume bar.
 */
final class GameScreen2 {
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

    static void closeResourceStream() {
        if (GameScreen2.resourceStream != null) {
            try {
                GameScreen2.resourceStream.close();
            }
            catch (IOException obj) {
                obj.printStackTrace();
            }
            GameScreen2.resourceStream = null;
        }
    }
}
