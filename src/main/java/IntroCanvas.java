/*
 * Runs the game's opening sequence on one full-screen canvas: logo and splash screens, a title
 * menu with volume control, a map cutscene and a typed-out story briefing, then builds GameScreen.
 * The constructor fills GameScreen's static resource tables from the pack index and starts a
 * thread. That thread's run loop repaints about every 55 ms and advances the timers of the current
 * stage. The cutscene and the briefing advance inside paint itself. The state field picks the
 * stage, with phase and scene as its sub-steps, and the key and pointer handlers move the menu on.
 * Static fields such as slide, offsetX and offsetY hold animation positions between frames.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable so its own thread drives the frame loop, while the Canvas callbacks (paint,
 * keys, pointer, hideNotify) arrive on the platform's event thread and share the same instance
 * fields.
 */
public final class IntroCanvas extends Canvas implements Runnable {
    /**
     * Set on the Graphics at the start of every paint; its height spaces the briefing lines, and
     * one character's width sets how far the text reveal moves per frame.
     */
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Frame counter for the blinking crosshair in map phase 5; static, so it keeps counting
     * between calls and wraps to 0 once it passes 1000.
     */
    private static int crosshairBlink;
    /**
     * Briefing text starts 10 px below this value, at y = 192, and each further line is one font
     * height lower.
     */
    private static int textBaseY = 182;
    /**
     * Set by wrapText to the number of passes its loop made in the last call, which equals the
     * number of lines it returned.
     */
    private static int parsedLines;
    /**
     * Walker position in cutscene phases 0 and 1; phase 5 then reuses offsetX as a frame counter
     * and offsetY as the height of the closing black cover.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Multi-purpose cutscene value: it starts at 50 as the drop of the break image, then holds the
     * reveal depth, text clip width, cursor counter and map scroll in later phases; phase 4 leaves
     * it at the final scroll, which phase 5 keeps using for three layers.
     */
    private static int slide = 50;
    /**
     * Source stream of the looping MIDI track; set by startMusic and cleared with the player by
     * stopMusic.
     */
    private InputStream musicStream;
    /**
     * Non-null from its creation in startMusic until stopMusic closes it.
     */
    private Player player;
    /**
     * Loop condition of run; set false only when the briefing reaches scene 13, which ends the
     * thread after that frame.
     */
    private boolean running;
    /**
     * Set by hideNotify; while true, paint shows the pause screen, run skips all stage updates,
     * and only a key that maps to bit 128 clears it.
     */
    private boolean paused;
    /**
     * Holds whichever full image the current stage shows: logo.png, then net.png, sp.png, yl1.png
     * on the menu and back0.png in the briefing.
     */
    private Image screenImage;
    /**
     * Alternate menu image, drawn on the frames where blink is false.
     */
    private Image secondImage;
    /**
     * Loaded when the menu is left; drawn rising from the bottom in cutscene phases 0 and 1 and
     * released when the map images load.
     */
    private Image breakImage;
    /**
     * Strip of 47x57 walker frames read by drawWalker; loadImage leaves it null if the file cannot
     * be created.
     */
    private Image walkerImage;
    /**
     * The two briefing images /13.png and /14.png, loaded lazily by drawStory; index 1 is the
     * indicator that flashes while text types, index 0 sets the scene 7 delay and is shown in
     * state 4.
     */
    private Image[] storyImages;
    /**
     * The five cutscene map layers /CGditu0.png to /CGditu4.png; the height of index 0 sets the
     * letterbox band used by phases 2 to 5 and by drawCrosshair.
     */
    private Image[] mapImages;
    /**
     * Time in ms of the last timed title step; 0 means not yet set, and updateTitle fills it on
     * its first call.
     */
    private long lastTime;
    /**
     * Bit mask of keys currently held, built from mapKey values: a bit is set on press and cleared
     * on release.
     */
    private int keyState;
    /**
     * Stage of the intro: -2 logo screens, -1 splash, 0 menu, 1 map cutscene, 2 briefing; paint
     * and run also handle 3 and 4.
     */
    private int state;
    /**
     * Frame countdown for state -2, running from 30 down to -30; reassigned when the menu opens.
     */
    private int timer;
    /**
     * Frame counter for the splash in state -1 and a sliding position in state 3.
     */
    private int offset;
    /**
     * Horizontal position that state 3 moves left by 7 px per frame.
     */
    private int scrollX;
    /**
     * Shared by updateBlink, which keeps it from 0 to 60, and the end-of-slide wait in state 3,
     * which counts it below zero.
     */
    private int tick;
    /**
     * Sub-step of the map cutscene, 0 to 5; drawCrosshair also reads it to decide whether the
     * lines blink.
     */
    private int phase;
    /**
     * Current walker frame, cycling 0, 1, 2 on every drawWalker call.
     */
    private int walkFrame;
    /**
     * Volume control of the player built by startMusic; setVolume uses it only when it is
     * non-null.
     */
    private VolumeControl volumeControl;
    /**
     * True on two of every five frames, as set by updateBlink; drives the menu image swap and the
     * state 4 prompt.
     */
    private boolean blink;
    /**
     * True once updateTitle reports the title frame fully open; it gates menu input and, in the
     * briefing, the start of the text reveal.
     */
    private boolean menuReady;
    /**
     * Copies of GameScreen's screen size taken in the constructor; the cutscene code reads these,
     * while the menu and the title read GameScreen's fields.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * X of the left title half; starts at minus the sprite width and moves right by 6 px per
     * update until it is 0.
     */
    private int slideOffset;
    /**
     * X of the right title half; moves left from the screen width by 6 px until the sprite sits
     * flush with the right edge.
     */
    private int titleX;
    /**
     * Y of the briefing header sprite; starts one sprite height above the screen and descends 4 px
     * per title update.
     */
    private int headerY;
    /**
     * Title animation step from 0 to 6; 6 means the frame is fully open.
     */
    private int animStep;
    /**
     * Size of the growing title panel: lineWidth goes from 0 to 152 in steps of 8 and lineHeight
     * from 0 to 90 in steps of 6.
     */
    private int lineWidth;
    private int lineHeight;
    private int lineIndex;
    /**
     * Typing progress of the current block: clip width of the line being revealed, total height of
     * the finished lines, and how many lines are finished.
     */
    private int revealWidth;
    private int revealHeight;
    private int visibleLines;
    /**
     * Frames spent on the current text block; every third frame, while lines remain, shows the
     * typing indicator.
     */
    private int charTick;
    /**
     * False until scene 6 finishes storyText1; scene 6 then types storyText2 before it moves on to
     * scene 7, and the flag stays true afterwards.
     */
    private boolean firstPassDone;
    /**
     * Set by scene 5 when the briefing starts; it makes drawStory load storyImages on entry.
     */
    private boolean storyMode;
    private boolean storyStarted;
    /**
     * Briefing step: 0 to 4 draw nothing, 5 sets up, 6 to 12 each type out text, and 13 starts the
     * game.
     */
    private int scene;
    /**
     * Counter for scene 7, raised by 5 per frame until it reaches the width of storyImages[0]
     * minus the screen width.
     */
    private int imageScroll;
    private int sceneTimer;
    private boolean active;
    private int sceneCounter;
    
    /**
     * Current text block after wrapText, one string per screen line.
     */
    private String[] lines;
    /**
     * Briefing blocks, shown in order: 1 and 2 in scene 6, then 3 to 8 in scenes 7 to 12, one
     * block per scene.
     */
    private String storyText1;
    private String storyText2;
    private String storyText3;
    private String storyText4;
    private String storyText5;
    private String storyText6;
    private String storyText7;
    private String storyText8;
    
    /**
     * Loads the pack index, sets up the sprites and loads the logo, then shows the canvas and
     * starts the frame thread; the thread is started last, so run sees every field already set.
     */
    public IntroCanvas() {
        // Starts on the logo stage, which run counts down with timer.
        this.state = -2;
        this.active = true;
        this.running = true;
        this.storyText1 = "\u4e0a\u5c09\uff0c\u6211\u662f\u54c8\u5fb7\u68ee\u5c06\u519b\uff0c\u8fd9\u6b21\u7684\u4efb\u52a1\u60f3\u5fc5\u4f60\u5df2\u7ecf\u77e5\u9053\u4e86";
        this.storyText2 = "\u5728\u897f\u4f2f\u5229\u4e9a\u7684\u9102\u970d\u6b21\u514b\u6d77,\u536b\u661f\u6570\u636e\u663e\u793a";
        this.storyText3 = "\u4e00\u4e2a\u6765\u81ea\u592a\u9633\u7cfb\u4ee5\u5916\u7684\u76f4\u5f84\u5927\u69825\u516c\u91cc\u7684\u91d1\u5c5e\u5757\u964d\u843d";
        this.storyText4 = "\u6211\u4eec\u6d3e\u4e863\u4e2a\u8fde\u961f\u53bb\u63a2\u7d22\u90a3\u4e2a\u533a\u57df\uff0c\u4f46\u662f\u5c1d\u8bd5\u90fd\u5931\u8d25\u4e86";
        this.storyText5 = "\u5766\u514b,\u58eb\u5175\u548c\u98de\u673a\u90fd\u6ca1\u6709\u4efb\u4f55\u75d5\u8ff9\u7684\u6d88\u5931\u4e86...";
        this.storyText6 = "\u4f60\u4eec\u201c\u6bd2\u86c7\u201d\u7684\u76ee\u6807\u662f\u60f3\u529e\u6cd5\u6e17\u900f\u8fdb\u53bb\u63a2\u7d22\u5176\u4e2d\u7684\u79d8\u5bc6";
        this.storyText7 = "\u4f60\u7684\u961f\u4f0d\u5df2\u7ecf\u90e8\u7f72\u5728\u57fa\u5730\u7684\u5916\u56f4\uff0c\u968f\u65f6\u53ef\u4ee5\u51fa\u53d1\u3002";
        this.storyText8 = "\u6211\u4eec\u4f1a\u5728\u6267\u884c\u7684\u4efb\u52a1\u8fc7\u7a0b\u4e2d\u7ed9\u4f60\u4eec\u4e00\u4e2a\u60ca\u559c...";
        // Full-screen mode lets the canvas draw over the whole display, which the size fields
        // copied from GameScreen assume.
        this.setFullScreenMode(true);
        try {
            // Closes any stream GameScreen still holds before the shared field is replaced.
            GameScreen.closeResourceStream();
            // DataInputStream reads the pack's big-endian shorts, ints and modified-UTF names.
            GameScreen.resourceStream = new DataInputStream(this.getClass().getResourceAsStream("/resource0.pak"));
            // Pack header: header size, then the number of entries in the index
            final short headerSize = GameScreen.resourceStream.readShort();
            // The entry count sizes three parallel tables, so entry i has its name, absolute
            // offset and size at the same index i.
            final short count = GameScreen.resourceStream.readShort();
            GameScreen.resourceNames = new String[count];
            GameScreen.resourceOffsets = new int[count];
            GameScreen.resourceSizes = new int[count];
            for (int i = 0; i < count; ++i) {
                GameScreen.resourceNames[i] = GameScreen.resourceStream.readUTF();
                // Stored offsets are relative to the header size, so headerSize is added: an entry
                // stored at 0 behind a 100-byte header lands at 100.
                GameScreen.resourceOffsets[i] = GameScreen.resourceStream.readInt() + headerSize;
                // Each size is read as a signed 16-bit value, so only sizes up to 32767 come back
                // positive.
                GameScreen.resourceSizes[i] = GameScreen.resourceStream.readShort();
            }
            // Only the index is read here; the stream is closed as soon as the tables are filled.
            GameScreen.closeResourceStream();
            // Sprite setup is given the screen width and runs only if the index read did not
            // throw.
            Sprite.setupSprites(GameScreen.screenWidth);
        }
        catch (Exception ex) {
            // Any failure while reading the index is printed and the constructor carries on.
            ex.printStackTrace();
        }
        // Set even when the index read above failed.
        GameScreen.resourcesReady = true;
        // run counts timer from 30 down to -30: logo.png for 30 frames, net.png from 0 for 30
        // more, about 1.65 s each at 55 ms per frame.
        this.timer = 30;
        try {
            this.screenImage = Image.createImage("/logo.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.screenWidth = GameScreen.screenWidth;
        this.screenHeight = GameScreen.screenHeight;
        // Makes this canvas current on the MIDlet's display before the thread starts repainting
        // it.
        Display.getDisplay(Main.midlet).setCurrent(this);
        // The frame loop runs on its own thread until running is cleared in scene 13.
        new Thread(this).start();
    }

    /**
     * Advances tick and sets blink on two of every five values: ticks 5 and 6 blink, 7 to 9 do
     * not. Once tick passes 60 it returns to 0, after blink was already set from the value 61.
     */
    private void updateBlink() {
        ++this.tick;
        if (this.tick % 5 == 0 || this.tick % 5 == 1) {
            this.blink = true;
        }
        else {
            this.blink = false;
        }
        if (this.tick > 60) {
            this.tick = 0;
        }
    }

    // Story briefing: each scene types out one text block, then moves on to the next
    private void drawStory(final Graphics graphics, final int width, final int height) {
        // Runs only while storyMode is on and the array is still null, so each briefing image is
        // created once; a failed load leaves a null entry in the array.
        if (this.storyMode && this.storyImages == null) {
            this.storyImages = new Image[2];
            for (int i = 0; i < this.storyImages.length; ++i) {
                try {
                    // Paths are /13.png and /14.png.
                    this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Scenes 0 to 4 draw nothing; the cutscene hands over with scene set to 5.
        if (this.scene == 0 || this.scene == 1 || this.scene == 2 || this.scene == 3 || this.scene == 4) {
            return;
        }
        // One-frame setup: moves straight to scene 6, loads the briefing background, wraps the
        // first block and resets the title so the frame opens again.
        if (this.scene == 5) {
            this.scene = 6;
            this.imageScroll = 0;
            this.charTick = 0;
            this.storyStarted = false;
            try {
                this.screenImage = Image.createImage("/back0.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            this.storyMode = true;
            // Lines wrap at 150 px, and '|' in the text forces a break.
            this.lines = wrapText(this.storyText1, 150, IntroCanvas.textFont, '|');
            this.resetTitle(true);
            // The header starts fully above the screen, and updateTitle brings it down 4 px per
            // frame.
            this.headerY = -Sprite.sprites[94][0].height;
            return;
        }
        // Scene 6 types storyText1 and then storyText2 under the title frame and header.
        if (this.scene == 6) {
            if (this.storyImages == null) {
                this.storyImages = new Image[2];
                for (int i = 0; i < this.storyImages.length; ++i) {
                    try {
                        this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(this.screenImage, 0, 0, 0);
            // The title frame is centred 85 px above the bottom edge.
            this.drawTitle(graphics, GameScreen.screenHeight - 85);
            final Sprite header = Sprite.sprites[94][0];
            // In Java, >> binds weaker than minus, so this is (screen width - header width) / 2,
            // which centres the header.
            header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
            // updateTitle runs here after drawTitle, so each frame shows the step reached on the
            // previous one; run has no case for state 2, so the briefing advances only through
            // paint.
            this.menuReady = this.updateTitle(true);
            if (this.menuReady) {
                final Sprite subheader = Sprite.sprites[95][0];
                // The subheader appears at y = 70 only once the frame is open.
                subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
            }
            // White text, as 0xFFFFFF.
            graphics.setColor(16777215);
            if (this.menuReady) {
                // The reveal grows by one character's width per frame; on a 240 px screen with 12
                // px characters a line takes 20 frames.
                if (this.revealWidth < width) {
                    this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                }
                else {
                    // A full sweep finishes a line: the sweep restarts at 0 and the line joins the
                    // fully drawn ones.
                    this.revealWidth = 0;
                    if (this.visibleLines < this.lines.length) {
                        ++this.visibleLines;
                        this.revealHeight += IntroCanvas.textFont.getHeight();
                    }
                    else {
                        // After the last line, one more sweep runs as a pause. The block then
                        // changes, the first time to storyText2 in this scene and the second time
                        // to storyText3 in scene 7.
                        if (this.firstPassDone) {
                            this.scene = 7;
                            this.lines = wrapText(this.storyText3, 150, IntroCanvas.textFont, '|');
                        }
                        else {
                            this.lines = wrapText(this.storyText2, 150, IntroCanvas.textFont, '|');
                        }
                        // Set after the check above, so only the first block end in this scene
                        // takes the storyText2 branch.
                        this.firstPassDone = true;
                        this.charTick = 0;
                        this.visibleLines = 0;
                        this.revealHeight = 0;
                        this.sceneTimer = 0;
                        this.sceneCounter = 0;
                        this.revealWidth = 0;
                    }
                }
                // The indicator flashes on one frame in three while lines remain.
                if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                    graphics.drawImage(this.storyImages[1], 108, 122, 0);
                }
                // The clip spans the finished rows plus the current one, cut at revealWidth. All
                // lines are drawn through it, so the current row shows only from the left up to
                // that width.
                graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                ++this.charTick;
                for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                    graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                // Finished lines are drawn again with the full clip, so they stay whole while the
                // next line types.
                if (this.visibleLines > 0) {
                    for (int i = 0; i < this.visibleLines; ++i) {
                        graphics.setClip(0, 0, width, height);
                        graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            return;
        }
        // Scene 7 does not call updateTitle, so the frame stays as scene 6 left it, and the text
        // waits until imageScroll has counted up.
        if (this.scene == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(this.screenImage, 0, 0, 0);
            this.drawTitle(graphics, GameScreen.screenHeight - 85);
            final Sprite header = Sprite.sprites[94][0];
            header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
            final Sprite subheader = Sprite.sprites[95][0];
            subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
            // Holds once imageScroll >= image width - screen width; a 300 px image on a 240 px
            // screen takes 12 frames of +5.
            if (-this.imageScroll + this.storyImages[0].getWidth() <= width) {
                // Clamps the counter so the condition stays true on every later frame of this
                // scene.
                this.imageScroll = -width + this.storyImages[0].getWidth();
                graphics.setColor(16777215);
                if (this.revealWidth < width) {
                    this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                }
                else {
                    this.revealWidth = 0;
                    if (this.visibleLines < this.lines.length) {
                        ++this.visibleLines;
                        this.revealHeight += IntroCanvas.textFont.getHeight();
                    }
                    else {
                        // Scene 7 goes straight to scene 8 with storyText4; firstPassDone plays no
                        // part here.
                        this.scene = 8;
                        this.lines = wrapText(this.storyText4, 150, IntroCanvas.textFont, '|');
                        this.charTick = 0;
                        this.visibleLines = 0;
                        this.revealHeight = 0;
                        this.sceneTimer = 0;
                        this.sceneCounter = 0;
                        this.revealWidth = 0;
                    }
                }
                if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                    graphics.drawImage(this.storyImages[1], 108, 122, 0);
                }
                graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                ++this.charTick;
                for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                    graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                if (this.visibleLines > 0) {
                    for (int i = 0; i < this.visibleLines; ++i) {
                        graphics.setClip(0, 0, width, height);
                        graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                }
                return;
            }
            // Runs only while the delay is still counting, and nothing else is drawn on those
            // frames.
            this.imageScroll += 5;
        }
        else {
            // Scenes 8 to 12 repeat scene 6's drawing and reveal. Because scene 6 already set
            // firstPassDone, each block end moves to the next scene with the next text.
            if (this.scene == 8) {
                if (this.storyImages == null) {
                    this.storyImages = new Image[2];
                    for (int i = 0; i < this.storyImages.length; ++i) {
                        try {
                            this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(this.screenImage, 0, 0, 0);
                this.drawTitle(graphics, GameScreen.screenHeight - 85);
                final Sprite header = Sprite.sprites[94][0];
                header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
                this.menuReady = this.updateTitle(true);
                if (this.menuReady) {
                    final Sprite subheader = Sprite.sprites[95][0];
                    subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
                }
                graphics.setColor(16777215);
                if (this.menuReady) {
                    if (this.revealWidth < width) {
                        this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                    }
                    else {
                        this.revealWidth = 0;
                        if (this.visibleLines < this.lines.length) {
                            ++this.visibleLines;
                            this.revealHeight += IntroCanvas.textFont.getHeight();
                        }
                        else {
                            // With firstPassDone set, the end of storyText4 moves to scene 9 with
                            // storyText5.
                            if (this.firstPassDone) {
                                this.scene = 9;
                                this.lines = wrapText(this.storyText5, 150, IntroCanvas.textFont, '|');
                            }
                            else {
                                this.lines = wrapText(this.storyText2, 150, IntroCanvas.textFont, '|');
                            }
                            this.firstPassDone = true;
                            this.charTick = 0;
                            this.visibleLines = 0;
                            this.revealHeight = 0;
                            this.sceneTimer = 0;
                            this.sceneCounter = 0;
                            this.revealWidth = 0;
                        }
                    }
                    if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                        graphics.drawImage(this.storyImages[1], 108, 122, 0);
                    }
                    graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                    ++this.charTick;
                    for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                        graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.visibleLines > 0) {
                        for (int i = 0; i < this.visibleLines; ++i) {
                            graphics.setClip(0, 0, width, height);
                            graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                return;
            }
            // Scene 9 types storyText5 and then hands scene 10 storyText6.
            if (this.scene == 9) {
                if (this.storyImages == null) {
                    this.storyImages = new Image[2];
                    for (int i = 0; i < this.storyImages.length; ++i) {
                        try {
                            this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(this.screenImage, 0, 0, 0);
                this.drawTitle(graphics, GameScreen.screenHeight - 85);
                final Sprite header = Sprite.sprites[94][0];
                header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
                this.menuReady = this.updateTitle(true);
                if (this.menuReady) {
                    final Sprite subheader = Sprite.sprites[95][0];
                    subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
                }
                graphics.setColor(16777215);
                if (this.menuReady) {
                    if (this.revealWidth < width) {
                        this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                    }
                    else {
                        this.revealWidth = 0;
                        if (this.visibleLines < this.lines.length) {
                            ++this.visibleLines;
                            this.revealHeight += IntroCanvas.textFont.getHeight();
                        }
                        else {
                            if (this.firstPassDone) {
                                this.scene = 10;
                                this.lines = wrapText(this.storyText6, 150, IntroCanvas.textFont, '|');
                            }
                            else {
                                this.lines = wrapText(this.storyText2, 150, IntroCanvas.textFont, '|');
                            }
                            this.firstPassDone = true;
                            this.charTick = 0;
                            this.visibleLines = 0;
                            this.revealHeight = 0;
                            this.sceneTimer = 0;
                            this.sceneCounter = 0;
                            this.revealWidth = 0;
                        }
                    }
                    if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                        graphics.drawImage(this.storyImages[1], 108, 122, 0);
                    }
                    graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                    ++this.charTick;
                    for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                        graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.visibleLines > 0) {
                        for (int i = 0; i < this.visibleLines; ++i) {
                            graphics.setClip(0, 0, width, height);
                            graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            else if (this.scene == 10) {
                // Scene 10 types storyText6 and then hands scene 11 storyText7.
                if (this.storyImages == null) {
                    this.storyImages = new Image[2];
                    for (int i = 0; i < this.storyImages.length; ++i) {
                        try {
                            this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(this.screenImage, 0, 0, 0);
                this.drawTitle(graphics, GameScreen.screenHeight - 85);
                final Sprite header = Sprite.sprites[94][0];
                header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
                this.menuReady = this.updateTitle(true);
                if (this.menuReady) {
                    final Sprite subheader = Sprite.sprites[95][0];
                    subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
                }
                graphics.setColor(16777215);
                if (this.menuReady) {
                    if (this.revealWidth < width) {
                        this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                    }
                    else {
                        this.revealWidth = 0;
                        if (this.visibleLines < this.lines.length) {
                            ++this.visibleLines;
                            this.revealHeight += IntroCanvas.textFont.getHeight();
                        }
                        else {
                            if (this.firstPassDone) {
                                this.scene = 11;
                                this.lines = wrapText(this.storyText7, 150, IntroCanvas.textFont, '|');
                            }
                            else {
                                this.lines = wrapText(this.storyText2, 150, IntroCanvas.textFont, '|');
                            }
                            this.firstPassDone = true;
                            this.charTick = 0;
                            this.visibleLines = 0;
                            this.revealHeight = 0;
                            this.sceneTimer = 0;
                            this.sceneCounter = 0;
                            this.revealWidth = 0;
                        }
                    }
                    if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                        graphics.drawImage(this.storyImages[1], 108, 122, 0);
                    }
                    graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                    ++this.charTick;
                    for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                        graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.visibleLines > 0) {
                        for (int i = 0; i < this.visibleLines; ++i) {
                            graphics.setClip(0, 0, width, height);
                            graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            else if (this.scene == 11) {
                // Scene 11 types storyText7 and then hands scene 12 storyText8.
                if (this.storyImages == null) {
                    this.storyImages = new Image[2];
                    for (int i = 0; i < this.storyImages.length; ++i) {
                        try {
                            this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(this.screenImage, 0, 0, 0);
                this.drawTitle(graphics, GameScreen.screenHeight - 85);
                final Sprite header = Sprite.sprites[94][0];
                header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
                this.menuReady = this.updateTitle(true);
                if (this.menuReady) {
                    final Sprite subheader = Sprite.sprites[95][0];
                    subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
                }
                graphics.setColor(16777215);
                if (this.menuReady) {
                    if (this.revealWidth < width) {
                        this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                    }
                    else {
                        this.revealWidth = 0;
                        if (this.visibleLines < this.lines.length) {
                            ++this.visibleLines;
                            this.revealHeight += IntroCanvas.textFont.getHeight();
                        }
                        else {
                            if (this.firstPassDone) {
                                this.scene = 12;
                                this.lines = wrapText(this.storyText8, 150, IntroCanvas.textFont, '|');
                            }
                            else {
                                this.lines = wrapText(this.storyText2, 150, IntroCanvas.textFont, '|');
                            }
                            this.firstPassDone = true;
                            this.charTick = 0;
                            this.visibleLines = 0;
                            this.revealHeight = 0;
                            this.sceneTimer = 0;
                            this.sceneCounter = 0;
                            this.revealWidth = 0;
                        }
                    }
                    if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                        graphics.drawImage(this.storyImages[1], 108, 122, 0);
                    }
                    graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                    ++this.charTick;
                    for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                        graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.visibleLines > 0) {
                        for (int i = 0; i < this.visibleLines; ++i) {
                            graphics.setClip(0, 0, width, height);
                            graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            else if (this.scene == 12) {
                // Scene 12 types the last block, storyText8.
                if (this.storyImages == null) {
                    this.storyImages = new Image[2];
                    for (int i = 0; i < this.storyImages.length; ++i) {
                        try {
                            this.storyImages[i] = Image.createImage("/" + (i + 13) + ".png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(this.screenImage, 0, 0, 0);
                this.drawTitle(graphics, GameScreen.screenHeight - 85);
                final Sprite header = Sprite.sprites[94][0];
                header.drawFrame(graphics, GameScreen.screenWidth - header.width >> 1, this.headerY);
                this.menuReady = this.updateTitle(true);
                if (this.menuReady) {
                    final Sprite subheader = Sprite.sprites[95][0];
                    subheader.drawFrame(graphics, GameScreen.screenWidth - subheader.width >> 1, 70);
                }
                graphics.setColor(16777215);
                if (this.menuReady) {
                    if (this.revealWidth < width) {
                        this.revealWidth += IntroCanvas.textFont.charWidth('\u5927');
                    }
                    else {
                        this.revealWidth = 0;
                        if (this.visibleLines < this.lines.length) {
                            ++this.visibleLines;
                            this.revealHeight += IntroCanvas.textFont.getHeight();
                        }
                        else {
                            if (this.firstPassDone) {
                                // The last block leaves lines unchanged, and scene 13 ends the
                                // briefing on the next frame.
                                this.scene = 13;
                            }
                            else {
                                this.lines = wrapText(this.storyText2, 150, IntroCanvas.textFont, '|');
                            }
                            this.firstPassDone = true;
                            this.charTick = 0;
                            this.visibleLines = 0;
                            this.revealHeight = 0;
                            this.sceneTimer = 0;
                            this.sceneCounter = 0;
                            this.revealWidth = 0;
                        }
                    }
                    if (this.visibleLines < this.lines.length && this.charTick % 3 == 2) {
                        graphics.drawImage(this.storyImages[1], 108, 122, 0);
                    }
                    graphics.setClip(0, IntroCanvas.textBaseY + 10, this.revealWidth, this.revealHeight + IntroCanvas.textFont.getHeight());
                    ++this.charTick;
                    for (this.lineIndex = 0; this.lineIndex < this.lines.length; ++this.lineIndex) {
                        graphics.drawString(this.lines[this.lineIndex], width >> 1, IntroCanvas.textBaseY + 10 + this.lineIndex * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    if (this.visibleLines > 0) {
                        for (int i = 0; i < this.visibleLines; ++i) {
                            graphics.setClip(0, 0, width, height);
                            graphics.drawString(this.lines[i], width >> 1, IntroCanvas.textBaseY + 10 + i * IntroCanvas.textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            else if (this.scene == 13) {
                // Briefing finished: release intro resources and start the game
                this.running = false;
                // Clearing running lets the run loop exit after this frame. Images and the shared
                // sprite table are dropped before the game screen is built.
                this.storyImages = null;
                this.screenImage = null;
                this.secondImage = null;
                Sprite.sprites = null;
                this.stopMusic();
                try {
                    // GameScreen is built with the MIDlet; any exception is printed, and this
                    // thread still ends.
                    new GameScreen(Main.midlet);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    // Splits text into lines at '|' markers or where a line would grow wider than 150 pixels
    private static String[] wrapText(final String text, final int maxWidth, final Font font, final char marker) {
        // Resets parsedLines, which then counts passes of the outer loop; each pass adds exactly
        // one line.
        IntroCanvas.parsedLines = 0;
        // Vector is used because the CLDC library offers no ArrayList.
        final Vector parts = new Vector();
        int start = 0;
        final int length = text.length();
        // Empty text skips the loop and yields an empty array.
        while (start < length) {
            ++IntroCanvas.parsedLines;
            // A marker at the start of a line gives an empty line, so "a||b" yields "a", "", "b".
            if (text.charAt(start) == marker) {
                parts.addElement("");
                ++start;
                continue;
            }
            boolean split = false;
            // count starts at 1, so a line holds at least one character, even if that character
            // alone is wider than 150 px.
            for (int count = 1; start + count < length; ++count) {
                // A marker ends the line before it and is skipped; a trailing marker, as in "ab|",
                // adds no empty line after "ab".
                if (text.charAt(start + count) == marker) {
                    parts.addElement(text.substring(start, start + count));
                    start += count + 1;
                    split = true;
                    break;
                }
                // Measures the line with one more character. If that overflows, the line keeps
                // count characters: with 30 px characters, "abcdef" splits into "abcde", because
                // six would be 180 px, and "f".
                if (font.charsWidth(text.toCharArray(), start, count + 1) > maxWidth) {
                    parts.addElement(text.substring(start, start + count));
                    start += count;
                    split = true;
                    break;
                }
            }
            // The loop reached the end without a break, so the rest becomes the last line.
            if (!split) {
                parts.addElement(text.substring(start));
                break;
            }
        }
        final String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String)parts.elementAt(i);
        }
        return result;
    }
    
    /**
     * Besides drawing, paint advances the cutscene (state 1) and the briefing (state 2), so their
     * speed follows the frame rate that run sets.
     */
    protected final void paint(final Graphics graphics) {
        graphics.setFont(IntroCanvas.textFont);
        graphics.setColor(0);
        // Clears to black first, so stages that draw nothing, such as state 3, show a black
        // screen.
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // While paused, only the pause screen is drawn and no stage advances.
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.setColor(16777215);
            // One string is centred on the screen and the other is anchored to the bottom-right
            // corner.
            graphics.drawString("\u6e38\u620f\u6682\u505c", GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u8fd4\u56de", GameScreen.screenWidth, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        switch (this.state) {
            // Logo stage: the current image is centred on a white background.
            case -2: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.drawImage(this.screenImage, GameScreen.screenWidth - this.screenImage.getWidth() >> 1, GameScreen.screenHeight - this.screenImage.getHeight() >> 1, 0);
                return;
            }
            // Splash stage: the same centring on black.
            case -1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                graphics.drawImage(this.screenImage, GameScreen.screenWidth - this.screenImage.getWidth() >> 1, GameScreen.screenHeight - this.screenImage.getHeight() >> 1, 0);
                return;
            }
            // The briefing draws and advances itself through drawStory.
            case 2: {
                this.drawStory(graphics, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            }
            // Menu: background sprite and the title frame centred vertically, then, once the frame
            // is open, the blinking image, the corner icons and the volume bar.
            case 0: {
                Sprite.sprites[52][0].drawFrame(graphics, 0, 0);
                this.drawTitle(graphics, GameScreen.screenHeight >> 1);
                if (this.menuReady) {
                    // blink swaps the two menu images, giving two frames of one for every three of
                    // the other.
                    if (this.blink) {
                        graphics.drawImage(this.screenImage, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 35, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        graphics.drawImage(this.secondImage, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - 35, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setColor(851712);
                    // The icons sit 12 px in from the bottom corners, inside the 40x40 areas that
                    // pointerPressed accepts.
                    Sprite.sprites[79][1].drawFrame(graphics, 12, GameScreen.screenHeight - 28);
                    Sprite.sprites[79][3].drawFrame(graphics, GameScreen.screenWidth - 12 - 25, GameScreen.screenHeight - 28);
                    // iconX puts the icon and the bar side by side, left of centre, with a 10 px
                    // gap between them.
                    final int iconX = (GameScreen.screenWidth >> 1) - GameScreen.yl1Sprite.width - 10;
                    Sprite.sprites[93][0].drawFrame(graphics, iconX, 172);
                    GameScreen.yl1Sprite.drawFrame(graphics, iconX + GameScreen.yl1Sprite.width + 10, 170);
                    // Volume bar: clip the filled image to the current level
                    graphics.setClip(iconX + GameScreen.yl1Sprite.width + 10, 170, Sprite.getVolume() / 20 * 5, GameScreen.yl1Sprite.height);
                    // The clip width is volume / 20 * 5 with integer division, 5 px per 20 volume
                    // steps: a volume of 60 shows 15 px and 100 shows 25 px.
                    GameScreen.yl2Sprite.drawFrame(graphics, iconX + GameScreen.yl2Sprite.width + 10, 170);
                    // Restores the full clip so later drawing is not cut to the bar.
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    break;
                }
                break;
            }
            // Nothing is drawn beyond the black clear; run moves the positions for this state.
            case 3: {
                break;
            }
            // Map cutscene: phases 0 and 1 walk the figure over the break image, 2 and 3 reveal
            // the map and a caption, 4 scrolls the map, and 5 closes it.
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.phase < 2) {
                    // The break image is anchored by its bottom-left corner slide px below the
                    // bottom edge, so it rises 10 px a frame as slide drops from 50 to 0.
                    graphics.drawImage(this.breakImage, 0, this.screenHeight + slide, Graphics.BOTTOM | Graphics.LEFT);
                }
                switch (this.phase) {
                    default: {
                        return;
                    }
                    case 0: {
                        // The walker moves 20 px right and 10 px down each frame, from wherever
                        // the static offsets stand.
                        offsetX += 20;
                        offsetY += 10;
                        if (slide > 0) {
                            slide -= 10;
                        }
                        this.drawWalker(graphics, 0, offsetX, offsetY);
                        // Once past the right edge, phase 1 starts the walker back from that edge
                        // at mid-height.
                        if (offsetX > this.screenWidth) {
                            this.phase = 1;
                            offsetX = this.screenWidth;
                            offsetY = this.screenHeight / 2;
                            slide = 0;
                            return;
                        }
                        return;
                    }
                    case 1: {
                        // The walker moves 15 px left and 5 px down per frame. On a 240 px screen
                        // it starts at 240 and reaches 120 after 8 frames, and that frame runs the
                        // branch below instead of drawing.
                        offsetX -= 15;
                        offsetY += 5;
                        if (offsetX > this.screenWidth / 2) {
                            this.drawWalker(graphics, 1, offsetX, offsetY);
                            return;
                        }
                        // The map images are loaded once the walker passes the screen centre.
                        // Phases 2 to 5 and drawCrosshair read mapImages[0] to mapImages[4].
                        // loadImage gives null when an image fails to load.
                        this.mapImages = new Image[5];
                        // Each layer path is /CGditu0.png to /CGditu4.png.
                        for (int j = 0; j < this.mapImages.length; ++j) {
                            this.mapImages[j] = loadImage("/CGditu" + j + ".png");
                        }
                        this.phase = 2;
                        // Later phases do not draw the break image, so it is released here; the
                        // offsets are zeroed for phases 4 and 5.
                        this.breakImage = null;
                        offsetX = 0;
                        offsetY = 0;
                        slide = 0;
                        return;
                    }
                    // The map band runs from (height - map height) / 2: on a 320 px screen with a
                    // 200 px map that is y 60 to 260. Layers 0, 3, 4 and 2 are drawn at fixed
                    // spots in the band.
                    case 2: {
                        graphics.drawImage(this.mapImages[0], this.screenWidth, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[3], this.screenWidth - 10, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[4], 40, (this.screenHeight - this.mapImages[0].getHeight()) / 2 + 20, 0);
                        graphics.drawImage(this.mapImages[2], this.screenWidth / 2 - 20, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(0);
                        // The black cover starts slide px below the band top and reaches the
                        // bottom of the screen, so the map is uncovered top-down, 10 px a frame;
                        // 200 px takes 20 frames.
                        graphics.fillRect(0, (this.screenHeight - this.mapImages[0].getHeight()) / 2 + slide, this.screenWidth, this.screenHeight);
                        if (slide < this.mapImages[0].getHeight()) {
                            slide += 10;
                            return;
                        }
                        this.phase = 3;
                        slide = 0;
                        return;
                    }
                    case 3: {
                        graphics.drawImage(this.mapImages[0], this.screenWidth, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[3], this.screenWidth - 10, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[4], 40, (this.screenHeight - this.mapImages[0].getHeight()) / 2 + 20, 0);
                        graphics.drawImage(this.mapImages[2], this.screenWidth / 2 - 20, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.TOP | Graphics.HCENTER);
                        // The clip is slide px wide over the caption, so the string appears 5 px
                        // more per frame until 140 px, after 28 frames.
                        graphics.setClip(this.screenWidth / 2 - 60, this.screenHeight / 2 + 10, slide, 30);
                        graphics.setColor(65280);
                        graphics.drawString("\u4fc4\u7f57\u65af \u897f\u4f2f\u5229\u4e9a", this.screenWidth / 2 - 60, this.screenHeight / 2 + 10, 0);
                        if (slide < 140) {
                            slide += 5;
                            return;
                        }
                        // After the reveal, slide counts frames from 141 to 156 and toggles the
                        // cursor: odd values draw the plain string, even ones add the bar.
                        ++slide;
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.setColor(65280);
                        // Blinking cursor after the location name
                        if (slide % 2 == 1) {
                            graphics.drawString("\u4fc4\u7f57\u65af \u897f\u4f2f\u5229\u4e9a", this.screenWidth / 2 - 60, this.screenHeight / 2 + 10, 0);
                        }
                        else {
                            graphics.drawString("\u4fc4\u7f57\u65af \u897f\u4f2f\u5229\u4e9a |", this.screenWidth / 2 - 60, this.screenHeight / 2 + 10, 0);
                        }
                        if (slide > 155) {
                            this.phase = 4;
                            slide = 0;
                            return;
                        }
                        return;
                    }
                    // The layers shift right by slide. Layer 0 is anchored at its right edge at
                    // width + slide, so its left edge meets x = 0 when slide equals map width -
                    // screen width.
                    case 4: {
                        graphics.drawImage(this.mapImages[0], this.screenWidth + slide, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[3], this.screenWidth - 10 + slide, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[4], 40 + slide, (this.screenHeight - this.mapImages[0].getHeight()) / 2 + 20, 0);
                        graphics.drawImage(this.mapImages[2], this.screenWidth / 2 - 20 + slide, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.TOP | Graphics.HCENTER);
                        // With a 400 px map on a 240 px screen, slide steps 0, 5, ..., 155, is
                        // then set to 160, and phase 5 starts.
                        if (slide < this.mapImages[0].getWidth() - this.screenWidth - 5) {
                            slide += 5;
                        }
                        else {
                            slide = this.mapImages[0].getWidth() - this.screenWidth;
                            this.phase = 5;
                            offsetX = 0;
                            offsetY = 0;
                        }
                        // The crosshair stays centred here, because offsetX and offsetY were
                        // zeroed when phase 1 ended.
                        this.drawCrosshair(graphics, offsetX, offsetY);
                        return;
                    }
                    // Layer 0 is now drawn left-anchored at x = 0, where phase 4 left it, while
                    // layers 3, 4 and 2 keep the final slide offset.
                    case 5: {
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        graphics.drawImage(this.mapImages[0], 0, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(this.mapImages[3], this.screenWidth - 10 + slide, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.BOTTOM | Graphics.RIGHT);
                        graphics.drawImage(this.mapImages[4], 40 + slide, (this.screenHeight - this.mapImages[0].getHeight()) / 2 + 20, 0);
                        graphics.drawImage(this.mapImages[2], this.screenWidth / 2 - 20 + slide, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2 - 20, Graphics.TOP | Graphics.HCENTER);
                        this.drawCrosshair(graphics, 0, 0);
                        // Layer 1 is drawn over the crosshair.
                        graphics.drawImage(this.mapImages[1], 0, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2, Graphics.BOTTOM | Graphics.LEFT);
                        // offsetX counts frames. From the 21st, a black cover offsetY px tall
                        // grows 10 px per frame down from the band top.
                        if (++offsetX > 20) {
                            graphics.setColor(0);
                            graphics.fillRect(0, (this.screenHeight - this.mapImages[0].getHeight()) / 2, this.screenWidth, offsetY);
                            if (offsetY < this.mapImages[0].getHeight()) {
                                offsetY += 10;
                                return;
                            }
                            // Once the map is covered, the counters reset, scene 5 queues the
                            // briefing setup and state moves to 2.
                            offsetX = 0;
                            offsetY = 0;
                            slide = 0;
                            this.scene = 5;
                            ++this.state;
                            return;
                        }
                        return;
                    }
                }
            }
            // Shows storyImages[0] centred, with the prompt string blinking near the bottom on the
            // blink frames.
            case 4: {
                graphics.drawImage(this.storyImages[0], GameScreen.screenWidth >> 1, GameScreen.screenHeight - this.storyImages[0].getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                if (this.blink) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameScreen.screenWidth >> 1, GameScreen.screenHeight - 20, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Each pass paints, then updates the current stage, then sleeps so that a pass takes at least
     * 55 ms.
     */
    public final void run() {
        while (this.running) {
            final long frameStart = System.currentTimeMillis();
            // serviceRepaints returns only after the pending paint has run, so each frame is drawn
            // before the stage update below.
            this.repaint();
            this.serviceRepaints();
            if (!this.paused) {
                switch (this.state) {
                    case -2: {
                        // timer runs from 30 down to -30: the logo shows for 30 frames, net.png
                        // from 0 for 30 more, and the next pass ends this stage.
                        if (this.timer > -30) {
                            --this.timer;
                            if (this.timer == 0) {
                                try {
                                    this.screenImage = Image.createImage("/net.png");
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        }
                        // The splash image for state -1; offset is zeroed as its frame counter.
                        try {
                            this.screenImage = Image.createImage("/sp.png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        this.offset = 0;
                        ++this.state;
                        // The sprite set is loaded here so the menu, which draws from
                        // Sprite.sprites, can start on the next stage.
                        Sprite.loadSpriteSet(Sprite.spriteSetId);
                        // Resets the title animation so it opens when the menu appears.
                        this.resetTitle(true);
                        break;
                    }
                    case -1: {
                        // The splash holds for 30 frames, about 1.65 s.
                        if (this.offset < 30) {
                            ++this.offset;
                            break;
                        }
                        // Moves to the menu and loads its two images, plus the two sprites that
                        // draw the volume bar.
                        ++this.state;
                        try {
                            this.screenImage = Image.createImage("/yl1.png");
                            this.secondImage = Image.createImage("/yl2.png");
                            GameScreen.yl1Sprite = new Sprite("yl1.png");
                            GameScreen.yl2Sprite = new Sprite("yl2.png");
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        // timer is reset to the screen width plus half the menu image width.
                        this.timer = GameScreen.screenWidth + (this.screenImage.getWidth() >> 1);
                        break;
                    }
                    case 0: {
                        // For the menu, the title animation and the blink advance here instead of
                        // in paint.
                        this.menuReady = this.updateTitle(true);
                        this.updateBlink();
                        break;
                    }
                    case 3: {
                        // offset moves right and scrollX moves left, 7 px per frame, until each
                        // reaches its mark near the screen centre.
                        if (this.offset < (GameScreen.screenWidth >> 1) - this.screenImage.getWidth() + 33) {
                            this.offset += 7;
                        }
                        if (this.scrollX > (GameScreen.screenWidth >> 1) - 33) {
                            this.scrollX -= 7;
                        }
                        // Once both have arrived, tick counts down. From 0 it falls below -5 after
                        // 6 frames, and then state 4 starts with tick reset.
                        if (this.offset >= 0 && this.scrollX <= GameScreen.screenWidth >> 1) {
                            --this.tick;
                            if (this.tick < -5) {
                                ++this.state;
                                this.tick = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        this.updateBlink();
                        break;
                    }
                }
            }
            // A pass that took 20 ms sleeps 35; one that took 55 ms or more does not sleep.
            final long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 55L) {
                try {
                    Thread.sleep(55L - elapsed);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * The platform calls this when the canvas leaves the screen. Music stops and stays off until a
     * key with bit 128 resumes.
     */
    public final void hideNotify() {
        this.paused = true;
        this.stopMusic();
    }
    
    // Maps a device key code to the game's key bit mask
    private int mapKey(final int keyCode) {
        // Explicit key codes are matched first. Only other codes reach the default branch, which
        // maps them through getGameAction. Bits: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 for
        // codes -21, -6 and 21, 128 for -22, -7 and 22, and 256 to 8192 for the keys 1, 3, 7, 9
        // and 0.
        switch (keyCode) {
            default: {
                // The number keys '2', '4', '6', '8' and '5' below map to the same bits.
                switch (this.getGameAction(keyCode)) {
                    default: {
                        // A code with no game action gives 32768, a bit that none of the handlers
                        // here tests.
                        return 32768;
                    }
                    case Canvas.UP: {
                        return 2;
                    }
                    case Canvas.RIGHT: {
                        return 16;
                    }
                    case Canvas.DOWN: {
                        return 4;
                    }
                    case Canvas.FIRE: {
                        return 32;
                    }
                    case Canvas.LEFT: {
                        return 8;
                    }
                }
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM8: {
                return 4;
            }
            case Canvas.KEY_NUM9: {
                return 2048;
            }
            case Canvas.KEY_NUM6: {
                return 16;
            }
            case Canvas.KEY_NUM0: {
                return 8192;
            }
            case Canvas.KEY_NUM1: {
                return 256;
            }
            case Canvas.KEY_NUM2: {
                return 2;
            }
            case Canvas.KEY_NUM3: {
                return 512;
            }
            case Canvas.KEY_NUM4: {
                return 8;
            }
            case Canvas.KEY_NUM7: {
                return 1024;
            }
            case -22:
            case -7:
            case 22: {
                return 128;
            }
            case -21:
            case -6:
            case 21: {
                return 64;
            }
        }
    }
    
    /**
     * The bit is added to keyState before any test, so a key still held from earlier also counts.
     * Input acts only while paused, or on the menu once the title has opened.
     */
    protected final void keyPressed(final int keyCode) {
        this.keyState |= this.mapKey(keyCode);
        if (this.paused) {
            // Only bit 128 resumes. Music restarts only in state 0 and later, so the logo stages
            // stay silent.
            if ((this.keyState & 0x80) != 0x0) {
                this.paused = false;
                if (this.state >= 0) {
                    this.startMusic();
                }
            }
        }
        else if (this.state == 0 && this.menuReady) {
            // Bit 128, or 64 or fire (0x60), leaves the menu: the cutscene images load if still
            // missing, state goes to 1, and the menu background sprite is dropped.
            if ((this.keyState & 0x80) != 0x0) {
                if (this.breakImage == null) {
                    this.breakImage = loadImage("/CGbreak.png");
                }
                if (this.walkerImage == null) {
                    this.walkerImage = loadImage("/CGxing.png");
                }
                this.state++;
                Sprite.sprites[52] = null;
            }
            else if ((this.keyState & 0x60) != 0x0) {
                if (this.breakImage == null) {
                    this.breakImage = loadImage("/CGbreak.png");
                }
                if (this.walkerImage == null) {
                    this.walkerImage = loadImage("/CGxing.png");
                }
                this.state++;
                Sprite.sprites[52] = null;
            }
            else if ((this.keyState & 0x8) != 0x0) {
                // Left lowers the volume by 20 while it is above 0; right raises it by 20 while it
                // is below 100.
                if (Sprite.getVolume() > 0) {
                    this.setVolume(Sprite.getVolume() - 20);
                }
            }
            else if ((this.keyState & 0x10) != 0x0 && Sprite.getVolume() < 100) {
                this.setVolume(Sprite.getVolume() + 20);
            }
        }
    }
    
    /**
     * Clears only this key's bit, so other held keys stay set.
     */
    public final void keyReleased(final int keyCode) {
        this.keyState &= ~this.mapKey(keyCode);
    }
    
    protected final void pointerPressed(final int x, final int y) {
        // Touch acts only on the menu once its title has opened, like the keys.
        if (this.state == 0 && this.menuReady) {
            // These are the 40x40 corners over the two soft-key icons drawn by the menu. As in
            // keyPressed, the cutscene images are loaded before the state changes.
            if (x < 40 && y > GameScreen.screenHeight - 40) {
                this.breakImage = loadImage("/CGbreak.png");
                this.walkerImage = loadImage("/CGxing.png");
                ++this.state;
            }
            if (x > GameScreen.screenWidth - 40 && y > GameScreen.screenHeight - 40) {
                this.breakImage = loadImage("/CGbreak.png");
                this.walkerImage = loadImage("/CGxing.png");
                ++this.state;
            }
        }
    }
    
    // Advances the title frame animation; returns true once it has fully opened
    private boolean updateTitle(final boolean b) {
        // lastTime is set on the first call only, so the 100 ms waits count from that moment.
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.lastTime == 0L) {
            this.lastTime = currentTimeMillis;
        }
        // While headerY < -35 it gains 4: from -60 it stops at -32, the first value not below -35.
        if (this.headerY < -35) {
            this.headerY += 4;
        }
        // The left half moves right and the right half moves left, 6 px per call; both are clamped
        // below so they end flush with the edges.
        if (this.slideOffset < 0) {
            this.slideOffset += 6;
        }
        if (this.titleX > GameScreen.screenWidth - Sprite.sprites[86][0].width) {
            this.titleX -= 6;
        }
        if (this.slideOffset > 0) {
            this.slideOffset = 0;
        }
        if (this.titleX < GameScreen.screenWidth - Sprite.sprites[86][0].width) {
            this.titleX = GameScreen.screenWidth - Sprite.sprites[86][0].width;
        }
        // The steps run only once the left half has arrived.
        if (this.slideOffset == 0) {
            switch (this.animStep) {
                case 0: {
                    // Step 0 goes straight to step 2.
                    this.animStep += 2;
                    break;
                }
                case 1:
                case 2:
                case 3: {
                    // Steps 2 and 3 each wait over 100 ms before moving on.
                    if (currentTimeMillis - this.lastTime > 100L) {
                        ++this.animStep;
                        this.lastTime = currentTimeMillis;
                        break;
                    }
                    break;
                }
                case 4: {
                    // lineWidth grows 0, 8, ..., 144, 152 over 19 calls, then step 5 starts.
                    if (this.lineWidth < 146) {
                        this.lineWidth += 8;
                        break;
                    }
                    ++this.animStep;
                    break;
                }
                case 5: {
                    // lineHeight grows 0, 6, ..., 84, 90 over 15 calls. Then step 6 makes this
                    // call and every later one return true until resetTitle runs.
                    if (this.lineHeight < 86) {
                        this.lineHeight += 6;
                        break;
                    }
                    ++this.animStep;
                    break;
                }
            }
            if (this.animStep == 6) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Puts both title halves off screen and shrinks the panel to zero; headerY and lastTime are
     * left as they are.
     */
    private void resetTitle(final boolean b) {
        this.slideOffset = -Sprite.sprites[86][0].width;
        this.titleX = GameScreen.screenWidth;
        this.animStep = 0;
        this.lineWidth = 0;
        this.lineHeight = 0;
    }
    
    /**
     * Draws the title frame for the current animStep around row middleY, with each piece
     * vertically centred on that row.
     */
    private void drawTitle(final Graphics graphics, final int middleY) {
        switch (this.animStep) {
            case 0: {
                final Sprite leftHalf = Sprite.sprites[86][1];
                // Step 0: the two halves at their sliding positions.
                leftHalf.drawFrame(graphics, this.slideOffset, middleY - (leftHalf.height >> 1));
                final Sprite rightHalf = Sprite.sprites[86][0];
                rightHalf.drawFrame(graphics, this.titleX, middleY - (rightHalf.height >> 1));
                break;
            }
            case 1:
            case 2: {
                // Steps 1 and 2: the joined halves fixed at the screen edges.
                final Sprite rightHalf = Sprite.sprites[87][0];
                rightHalf.drawFrame(graphics, GameScreen.screenWidth - rightHalf.width, middleY - (rightHalf.height >> 1));
                final Sprite leftHalf = Sprite.sprites[87][1];
                leftHalf.drawFrame(graphics, 0, middleY - (leftHalf.height >> 1));
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                // Steps 3 to 6 share the edge pieces below; step 3 draws nothing else.
                if (this.animStep == 4) {
                    graphics.setColor(3538705);
                    // A centred line, lineWidth wide, on the title's middle row, middleY.
                    graphics.drawLine(GameScreen.screenWidth - this.lineWidth >> 1, middleY, GameScreen.screenWidth + this.lineWidth >> 1, middleY);
                }
                else if (this.animStep == 5) {
                    graphics.setColor(401427);
                    // Step 5 fills a lineWidth x lineHeight panel centred on middleY, 152 by 90
                    // when it is finished.
                    graphics.fillRect(GameScreen.screenWidth - this.lineWidth >> 1, middleY - (this.lineHeight >> 1), this.lineWidth, this.lineHeight);
                }
                else if (this.animStep == 6) {
                    // Step 6: one piece sits above middleY and the other below, both at the
                    // panel's left edge.
                    final Sprite top = Sprite.sprites[90][0];
                    top.drawFrame(graphics, GameScreen.screenWidth - this.lineWidth >> 1, middleY - top.height);
                    Sprite.sprites[90][1].drawFrame(graphics, GameScreen.screenWidth - this.lineWidth >> 1, middleY);
                }
                // The edge pieces are drawn over the panel, and the inner pieces overlap each edge
                // piece by 3 px.
                final Sprite rightEdge = Sprite.sprites[89][0];
                rightEdge.drawFrame(graphics, GameScreen.screenWidth - rightEdge.width, middleY - (rightEdge.height >> 1));
                final Sprite leftEdge = Sprite.sprites[89][1];
                leftEdge.drawFrame(graphics, 0, middleY - (leftEdge.height >> 1));
                final Sprite rightInner = Sprite.sprites[88][0];
                rightInner.drawFrame(graphics, GameScreen.screenWidth - rightInner.width - rightEdge.width + 3, middleY - (rightInner.height >> 1));
                final Sprite leftInner = Sprite.sprites[88][1];
                leftInner.drawFrame(graphics, rightEdge.width - 3, middleY - (leftInner.height >> 1));
                break;
            }
        }
    }

    // Draws one 47x57 frame of the walker strip; direction 1 uses the second set of three frames
    private void drawWalker(final Graphics graphics, final int walkerDirection, final int x, final int y) {
        // Both directions advance walkFrame through 0, 1, 2. The clip stays at the 47x57 box after
        // return, and in phases 0 and 1 nothing is drawn after this call.
        if (walkerDirection == 0) {
            ++this.walkFrame;
            if (this.walkFrame > 2) {
                this.walkFrame = 0;
            }
            // walkerImage is a strip of 47x57 frames. Clipping to one frame and moving the strip
            // left by frame times 47 shows a single frame. In direction 1, frame 2 moves the strip
            // by (2 + 3) * 47 = 235 px.
            graphics.setClip(x, y, 47, 57);
            graphics.drawImage(this.walkerImage, x - this.walkFrame * 47, y, 0);
        }
        else {
            ++this.walkFrame;
            if (this.walkFrame > 2) {
                this.walkFrame = 0;
            }
            graphics.setClip(x, y, 47, 57);
            graphics.drawImage(this.walkerImage, x - (this.walkFrame + 3) * 47, y, 0);
        }
    }
    
    /**
     * Draws green (0x00FF00) lines through the screen centre, shifted by dx and dy, with the
     * horizontal one 5 px lower; they blink in phase 5. Black bars then hide everything above and
     * below the map band.
     */
    private void drawCrosshair(final Graphics graphics, final int dx, final int dy) {
        graphics.setColor(65280);
        if (this.phase < 5) {
            graphics.drawLine(this.screenWidth / 2 + dx, 0, this.screenWidth / 2 + dx, this.screenHeight);
            graphics.drawLine(0, this.screenHeight / 2 + dy + 5, this.screenWidth, this.screenHeight / 2 + dy + 5);
        }
        else {
            // crosshairBlink rises on each call and wraps after 1000; odd counts draw, so the
            // lines show every other frame.
            if (++IntroCanvas.crosshairBlink > 1000) {
                IntroCanvas.crosshairBlink = 0;
            }
            if (IntroCanvas.crosshairBlink % 2 == 1) {
                graphics.drawLine(this.screenWidth / 2 + dx, 0, this.screenWidth / 2 + dx, this.screenHeight);
                graphics.drawLine(0, this.screenHeight / 2 + dy + 5, this.screenWidth, this.screenHeight / 2 + dy + 5);
            }
        }
        graphics.setColor(0);
        // Each bar is (height - map height) / 2 tall: 60 px on a 320 px screen with a 200 px map.
        graphics.fillRect(0, 0, this.screenWidth, (this.screenHeight - this.mapImages[0].getHeight()) / 2);
        graphics.fillRect(0, this.screenHeight - (this.screenHeight - this.mapImages[0].getHeight()) / 2, this.screenWidth, (this.screenHeight - this.mapImages[0].getHeight()) / 2);
    }
    
    /**
     * Returns null after printing the path, instead of throwing, so callers get null for any image
     * that fails to load.
     */
    private static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex) {
            System.out.println("create" + path + "error!");
            return null;
        }
    }
    
    /**
     * Does nothing while sound is off; otherwise replaces any current player with a new one on
     * /t0.mid.
     */
    private void startMusic() {
        if (!Sprite.soundOn) {
            return;
        }
        this.stopMusic();
        try {
            this.musicStream = this.getClass().getResourceAsStream("/t0.mid");
            // The MIDI player reads the resource stream; realize and prefetch prepare it before
            // start.
            this.player = Manager.createPlayer(this.musicStream, "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            this.player.setLoopCount(-1);
            this.player.start();
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100; playback starts at Sprite.defaultVolume.
            this.volumeControl.setLevel(Sprite.defaultVolume);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
    
    private void setVolume(final int volume) {
        if (!Sprite.soundOn) {
            // With sound off, a volume of 0 or less returns early, so applyVolume is not called; a
            // positive volume turns sound on and starts the music first.
            if (volume <= 0) {
                return;
            }
            Sprite.soundOn = true;
            this.startMusic();
        }
        // There is no volume control until startMusic has started a player, which can fail.
        if (this.volumeControl != null) {
            // Sets the player's level when a control exists, then passes the same value to
            // Sprite.applyVolume.
            this.volumeControl.setLevel(volume);
        }
        Sprite.applyVolume(volume);
    }
    
    private void stopMusic() {
        // A failed stop is printed and close still runs, after which both references are cleared
        // so startMusic can build a fresh player.
        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
            this.player.close();
            this.player = null;
            this.musicStream = null;
        }
    }
}
