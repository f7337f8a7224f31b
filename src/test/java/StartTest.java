/*
 * Runs the MIDlet up to the menu, then checks the frame counts and image sizes of the sprite sets
 * read from the resource pack.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosPassAndMenuShowsSpritesFromThePack() {
        Phone.startToMenu();
        assertEquals(1, Sprite.sprites[52].length);
        assertEquals(4, Sprite.sprites[79].length);
        for (int set = 86; set <= 90; ++set) {
            assertEquals(2, Sprite.sprites[set].length);
        }
        // 240 matches the width of the headless device that Phone starts.
        assertEquals(240, Sprite.sprites[52][0].width);
        assertEquals(60, Sprite.sprites[94][0].height);
        assertEquals(1, Sprite.sprites[95].length);
    }
}
