import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of the game's art. The static part holds the sprite sets read from the resource pack
 * and the sound settings.
 */
final class Sprite {
    /**
     * Indexed [set][frame]. A set that is not loaded is null.
     */
    static Sprite[][] sprites;
    /**
     * The pack that loadSpriteSet reads is /resource<spriteSetId>.pak.
     */
    static int spriteSetId;
    static boolean soundOn;
    /**
     * The music volume, 0 to 100, that startMusic applies.
     */
    static int defaultVolume;
    final int width;
    final int height;
    private final Image image;

    Sprite(final String name) throws IOException {
        this(Image.createImage("/" + name));
    }

    private Sprite(final Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    void drawFrame(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setupSprites(final int screenWidth) {
        // 95 is the highest set that the intro draws.
        Sprite.sprites = new Sprite[96][];
    }

    // Loads every set in the pack. Each entry is named by its set number and holds a frame count,
    // then per frame a length and that many bytes of PNG.
    static void loadSpriteSet(final int id) {
        try {
            GameScreen.closeResourceStream();
            GameScreen.resourceStream = new DataInputStream(Sprite.class.getResourceAsStream("/resource" + id + ".pak"));
            int position = 0;
            // The pack stores its entries in index order, so the stream only moves forward.
            for (int i = 0; i < GameScreen.resourceNames.length; ++i) {
                GameScreen.resourceStream.skipBytes(GameScreen.resourceOffsets[i] - position);
                final byte[] entry = new byte[GameScreen.resourceSizes[i]];
                GameScreen.resourceStream.readFully(entry);
                position = GameScreen.resourceOffsets[i] + entry.length;
                final Sprite[] frames = new Sprite[entry[0]];
                int offset = 1;
                for (int j = 0; j < frames.length; ++j) {
                    final int length = (entry[offset] & 0xff) << 8 | entry[offset + 1] & 0xff;
                    frames[j] = new Sprite(Image.createImage(entry, offset + 2, length));
                    offset += 2 + length;
                }
                Sprite.sprites[Integer.parseInt(GameScreen.resourceNames[i])] = frames;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        GameScreen.closeResourceStream();
    }

    static int getVolume() {
        return Sprite.defaultVolume;
    }

    static void applyVolume(final int volume) {
        Sprite.defaultVolume = volume;
    }
}
