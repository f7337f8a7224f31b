import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet in MicroEmulator's headless 240x320 device, presses its keys as the phone does
 * and reads what the screen shows. One MIDlet a JVM, so each test class starts it once.
 */
final class Phone {
    // The device's key codes
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    // Colours of the placeholder art in src/main/resources
    static final int MENU_BACKGROUND = 0x203060;
    static final int LEFT_ICON = 0x50A0F0;
    static final int BAR_FILLED = 0x30D030;
    static final int BAR_EMPTY = 0x404040;

    private Phone() {
    }

    // Starts the MIDlet and waits until the logos have passed and the menu shows its soft-key icons
    static void startToMenu() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Main"});
        waitFor("the first logo", () -> pixel(0, 0) == 0xFFFFFF);
        waitFor("the menu", () -> pixel(0, 0) == MENU_BACKGROUND && pixel(20, 300) == LEFT_ICON);
    }

    static void press(final int keyCode) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void tap(final int x, final int y) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
    }

    static Display display() {
        return Display.getDisplay(Main.midlet);
    }

    // The colour at x, y on the screen, or -1 before the first paint
    static int pixel(final int x, final int y) {
        final Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (screen == null) {
            return -1;
        }
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // The intro's music player, or null when none plays
    static Player music(final Object intro) {
        try {
            final Field player = IntroCanvas.class.getDeclaredField("player");
            player.setAccessible(true);
            return (Player) player.get(intro);
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void waitFor(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
