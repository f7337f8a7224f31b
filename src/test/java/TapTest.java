import org.junit.Test;

public class TapTest {
    @Test
    public void tapOnASoftKeyIconRunsTheCutsceneOnToTheBriefing() {
        Phone.startToMenu();
        Phone.tap(20, 300);
        // The briefing background shows once the cutscene has run through
        Phone.waitFor("the briefing", () -> Phone.pixel(0, 100) == 0x102030);
    }
}
