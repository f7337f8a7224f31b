import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class VolumeTest {
    @Test
    public void arrowsStepTheVolumeByTwentyAndRightStartsTheMusic() {
        Phone.startToMenu();
        final Object intro = Phone.display().getCurrent();
        Phone.press(Phone.RIGHT);
        Phone.waitFor("volume 20", () -> Sprite.getVolume() == 20);
        assertTrue(Sprite.soundOn);
        assertEquals(Player.STARTED, Phone.music(intro).getState());
        // One step fills the first 5 px of the 25 px bar
        Phone.waitFor("a bar one step full", () -> Phone.pixel(122, 176) == Phone.BAR_FILLED && Phone.pixel(127, 176) == Phone.BAR_EMPTY);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("volume 40", () -> Sprite.getVolume() == 40);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("volume 0", () -> Sprite.getVolume() == 0);
        // Keys are handled in order, so once right has raised it, left at 0 has been handled too
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("volume 20 again", () -> Sprite.getVolume() == 20);
    }
}
