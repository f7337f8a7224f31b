import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenIntroPausesAndOnlyTheRightSoftKeyResumes() throws InterruptedException {
        Phone.startToMenu();
        final Displayable intro = Phone.display().getCurrent();
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the music", () -> Sprite.soundOn);
        // Another screen over the intro, as a call does, makes the phone call hideNotify
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the music to stop", () -> Phone.music(intro) == null);
        Phone.display().setCurrent(intro);
        Phone.waitFor("the pause screen", () -> Phone.pixel(0, 0) == 0 && Phone.pixel(20, 300) == 0);
        // Were fire not ignored here, it would start the cutscene and the menu would not return
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(300);
        assertEquals(0, Phone.pixel(0, 0));
        assertNull(Phone.music(intro));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.pixel(0, 0) == Phone.MENU_BACKGROUND && Phone.pixel(20, 300) == Phone.LEFT_ICON);
        assertEquals(Player.STARTED, Phone.music(intro).getState());
    }
}
