/*
 * Exercises the menus through the live loop with real key presses, using the one emulator that the
 * other tests also use. Every test starts at the main menu with the cursor on the first item. It
 * reaches other screens through open() and returns with BACK, so the next test finds the menu
 * again. The quitting test ends the MIDlet and restarts it, checking that saved data is read back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * The menu-side jobs, through the running MIDlet: start, main menu, texts, high scores, level
 * select, quitting and the saved data at the next start.
 */
public class MenuTest {
    /**
     * Screen 1 is the main menu; a test that left the game elsewhere is put back directly rather
     * than through keys.
     */
    @Before
    public void atMenu() throws Exception {
        screen();
        if (num("screen") != 1) {
            call("setScreen", 1);
        }
        set("menuIndex", 0);
    }

    /** Opens main menu item index with fire, once its slide-out has run. */
    static void open(int index, int expectedScreen) throws Exception {
        // At most four DOWN presses, one per menu item, 150 ms apart so each move lands before the
        // next. menuIndex is read before each press, so no key is pressed if the item is already
        // selected.
        for (int i = 0; i < 4 && num("menuIndex") != index; i++) {
            key(DOWN);
            Thread.sleep(150);
        }
        key(FIRE);
        waitFor("screen " + expectedScreen, () -> num("screen") == expectedScreen);
        // The menu sets the screen first and then what it shows.
        Thread.sleep(200);
    }

    @Test
    public void startShowsLogosLoadingThenMenu() throws Exception {
        // screen() went through both logos with a key each and reached the menu; the loading
        // screen left its images and its percentage behind. The back that skipped the first logo
        // does not quit from the menu, nor does the fire that skipped the second open Play.
        Thread.sleep(300);
        // The menu must be settled: no slide pending, loading at 100, both images loaded, and
        // strings[2] holding the Play label.
        assertEquals(1, num("screen"));
        assertEquals(0, num("slideDirection"));
        assertEquals(100, num("loadPercent"));
        assertTrue(get(screen, "backgroundImage") != null && get(screen, "itemImage") != null);
        assertEquals("Play", ((Object[]) get(screen, "strings"))[2]);
    }

    @Test
    public void menuCursorWrapsBothWays() throws Exception {
        // UP from the first of the four items wraps to index 3, and DOWN from there wraps back to
        // 0.
        key(UP);
        waitFor("the cursor on the last item", () -> num("menuIndex") == 3);
        key(DOWN);
        waitFor("the cursor back on the first", () -> num("menuIndex") == 0);
    }

    @Test
    public void instructionsScrollWithinTheTextAndBackReturns() throws Exception {
        open(1, 103);
        // textRows holds the wrapped instruction text, and visibleRows of those rows fit on
        // screen.
        int rows = ((byte[][]) get(screen, "textRows")).length;
        // Held down, the text scrolls a row a tick and stops with its last row at the bottom.
        hold(DOWN, 3000);
        // For example, 30 rows with 8 visible stop at scrollIndex 22.
        assertEquals(rows - num("visibleRows"), num("scrollIndex"));
        hold(UP, 3000);
        assertEquals(0, num("scrollIndex"));
        keyTo(BACK, 1);
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        open(3, 104);
        // helpTexts[2] holds the text shown on screen 104.
        String text = (String) ((Object[]) get(screen, "helpTexts"))[2];
        assertTrue(text.startsWith("\nA side-scrolling"));
        keyTo(BACK, 1);
    }

    @Test
    public void highScoresShowTheSavedFive() throws Exception {
        Object save = get(screen, "saveData");
        // The save must hold five score slots before the table on screen 202 is opened.
        assertEquals(5, ((int[]) get(save, "scores")).length);
        open(2, 202);
        keyTo(BACK, 1);
    }

    @Test
    public void levelSelectStartsOnlyReachedLevelsAndWraps() throws Exception {
        open(0, 110);
        // Read here because FIRE on a level that has not been reached must keep the level select
        // (screen 110) open.
        int reached = num("maxLevelReached");
        key(UP);
        waitFor("the cursor on the last level", () -> num("menuCursor") == 7);
        // If level 7 has been reached, FIRE would start it, so that check is skipped.
        if (reached < 7) {
            key(FIRE);
            Thread.sleep(300);
            assertEquals(110, num("screen"));
        }
        key(DOWN);
        waitFor("the cursor wrapped to the first", () -> num("menuCursor") == 0);
        keyTo(BACK, 1);
    }

    @Test
    public void hidingTheScreenDuringPlayReturnsToTheMenu() throws Exception {
        // The level is started with the loop frozen, so only this test's paintScreen draws a
        // frame.
        freeze();
        level(0);
        // The phone hides the canvas from its own thread while a frame of the level is drawn.
        Thread[] hide = new Thread[1];
        // Draws the play screen into an offscreen 128 by 116 image, clipped to that size.
        Graphics2D frame = new BufferedImage(128, 116, BufferedImage.TYPE_INT_RGB).createGraphics();
        frame.setClip(0, 0, 128, 116);
        // The first drawImage call starts hideNotify on another thread and waits up to 300 ms for
        // it, so the hide arrives in the middle of a frame.
        call("paintScreen", new J2SEDisplayGraphics(frame, null) {
            @Override
            public void drawImage(Image image, int x, int y, int anchor) {
                if (hide[0] == null) {
                    hide[0] = new Thread(() -> {
                        try {
                            call("hideNotify");
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                    hide[0].start();
                    try {
                        // The join is bounded, so drawing goes on after 300 ms even if hideNotify
                        // has not returned.
                        hide[0].join(300);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                super.drawImage(image, x, y, anchor);
            }
        });
        // Waits for hideNotify to finish before the loop restarts and the screen is read.
        hide[0].join();
        thaw();
        // Hiding during play must leave the game at the main menu.
        assertEquals(1, num("screen"));
    }

    @Test
    public void backInTheMenuSavesAndQuitsAndARestartReadsTheSaveBack() throws Exception {
        Object save = get(screen, "saveData");
        ((byte[]) get(save, "progress"))[2] = 5;
        // Level 5 is stored as reached in progress[2], and a score with a two-byte name is added,
        // both before BACK quits.
        call(save, "addHighScore", 4321, new byte[] {2, 0});
        // BACK on the main menu quits the MIDlet.
        key(BACK);
        // The quit shows as the emulator's current MIDlet no longer being the cached one.
        waitFor("the MIDlet to quit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The record store outlives the restart, so the new saveData holds what the old MIDlet
        // wrote.
        restart();
        save = get(screen, "saveData");
        assertEquals(4321, ((int[]) get(save, "scores"))[0]);
        assertArrayEquals(new byte[] {2, 0}, ((byte[][]) get(save, "names"))[0]);
        open(0, 110);
        // The stored progress value of 5 appears as maxLevelReached in the level select.
        assertEquals(5, num("maxLevelReached"));
    }
}
