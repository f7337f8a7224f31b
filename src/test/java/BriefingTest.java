import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BriefingTest {
    @Test
    public void fireRunsCutsceneAndBriefingThenTheGame() {
        Phone.startToMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game screen", () -> Phone.display().getCurrent() instanceof GameScreen);
        // The intro drops its sprite sets when it hands over
        assertNull(Sprite.sprites);
    }
}
