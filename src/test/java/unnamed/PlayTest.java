/*
 * Plays through the live loop with timed key presses, each test starting from the main menu of the
 * shared emulator. play() sets up a level with the loop frozen, stands the player on row 18 and
 * thaws the loop. After that the test acts through keys, through calls a level would make itself,
 * and through polling. Screen 120 is the dialog screen, and readOn confirms speeches until the
 * dialog number or the screen changes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Playing, through the running game loop and its keys: level start, moving, dialogs and the run
 * from one level to the next, pause and abort, the end of a run and its high score.
 */
public class PlayTest {
    @Before
    public void atMenu() throws Exception {
        screen();
        // Every test starts at the main menu, whatever the previous test left.
        call("setScreen", 1);
    }

    /** Starts level n with the loop frozen, places the player, and lets the game run. */
    Object play(int level, int col) throws Exception {
        freeze();
        Object p = level(level);
        // Row 18 puts the player's feet at worldY 18 * 20 + 20 = 380, the landing height checked
        // in the walking test.
        put(p, col, 18);
        thaw();
        return p;
    }

    void waitDialog(int section) throws Exception {
        waitFor("dialog " + section, () -> num("screen") == 120 && num("currentDialog") == section);
    }

    /** Confirms speech after speech until the open dialog closes. */
    void readOn() throws Exception {
        int section = num("currentDialog");
        // Gives up after ten presses, so a dialog that never closes makes a later waitFor fail
        // instead of looping forever.
        for (int i = 0; i < 10 && num("screen") == 120 && num("currentDialog") == section; i++) {
            key(CONFIRM);
            Thread.sleep(100);
        }
    }

    @Test
    public void levelZeroOpensDialogs16And10ThenPlays() throws Exception {
        MenuTest.open(0, 110);
        // CONFIRM in the level select starts the selected level.
        key(CONFIRM);
        waitDialog(16);
        readOn();
        waitDialog(10);
        // Its first speech is longer than the 40 px box: down, a line a press, stops with its
        // last row whole at the bottom; up comes back to the top.
        int rows = ((byte[][]) get(screen, "dialogLines")).length;
        for (int i = 0; i < rows; i++) {
            key(DOWN);
        }
        // For example, with 6 rows of 10 px, dialogScroll stops at 40 - 60 = -20, which puts the
        // last row's bottom at the box edge.
        assertEquals(40, num("dialogScroll") + rows * num(get(screen, "font"), "lineHeight"));
        for (int i = 0; i < rows; i++) {
            key(UP);
        }
        assertEquals(0, num("dialogScroll"));
        readOn();
        waitFor("play", () -> num("screen") == 2);
    }

    @Test
    public void playerWalksJumpsAndTheCameraFollowsWhileTheScoreCounts() throws Exception {
        Object p = play(0, 20);
        hold(RIGHT, 1000);
        // The player starts at worldX 20 * 20 + 10 = 410 and must be past 440 after a second.
        assertTrue(num(p, "worldX") > 20 * 20 + 10 + 30);
        // While following, cameraX equals posX minus 64.
        assertEquals(num(p, "posX") - 64, num("cameraX"));
        key(UP);
        // The player stands at 380, must rise above 370 and then land at 380 again.
        waitFor("a jump", () -> num(p, "worldY") < 370);
        waitFor("the landing", () -> num(p, "worldY") == 380);
        int x = num(p, "worldX");
        // Key '1' is sent as a raw key code and must make a jump that also moves left.
        key('1');
        waitFor("a jump to the left", () -> num(p, "worldY") < 370 && num(p, "worldX") < x);
        set("pointsEarned", num("score") + 5);
        // pointsEarned is 5 ahead of score, and the shown score counts up towards it: it must be
        // seen 3 short before reaching it.
        waitFor("the score counting up", () -> num("score") == num("pointsEarned") - 3);
        waitFor("the score reached", () -> num("score") == num("pointsEarned"));
    }

    @Test
    public void dialog17LeadsToTheLastDialogAndItToLevelOne() throws Exception {
        play(0, 111);
        // Walking right from column 111 for 0.8 s reaches what opens dialog 17.
        hold(RIGHT, 800);
        waitDialog(17);
        readOn();
        waitFor("play", () -> num("screen") == 2);
        long closed = System.currentTimeMillis();
        waitDialog(18);
        // Dialog 18 may only follow more than 2.5 s of play after dialog 17 closes.
        assertTrue(System.currentTimeMillis() - closed > 2500);
        readOn();
        waitFor("level 1", () -> num("level") == 1 && num("screen") == 2);
        assertTrue(num("maxLevelReached") >= 1);
    }

    @Test
    public void aBeatenCrawlerLeadsToTheLastDialogWhichBackSkipsToTheNextLevel() throws Exception {
        byte[] progress = (byte[]) get(get(screen, "saveData"), "progress");
        // Level 1 is marked as reached in both progress and maxLevelReached before it is played;
        // afterwards progress[2] must step to 2.
        progress[2] = 1;
        set("maxLevelReached", 1);
        play(1, 20);
        // A hit of 100 on the Crawler beats it and opens dialog 1.
        call(find("Crawler"), "takeHit", 100);
        waitDialog(1);
        // BACK skips the rest of the dialog and still moves on to level 2.
        key(BACK);
        waitFor("level 2", () -> num("level") == 2 && num("screen") == 2);
        assertEquals(2, progress[2]);
    }

    @Test
    public void afterLevelSevenTheEndScreenShows() throws Exception {
        play(7, 20);
        call(find("Crawler"), "takeHit", 100);
        waitDialog(1);
        readOn();
        // Level 7 is the last: after its closing dialog the run ends at screen 121 instead of
        // moving to another level.
        waitFor("the end screen", () -> num("screen") == 121);
    }

    @Test
    public void backPausesAndResumesAndConfirmAsksToAbort() throws Exception {
        play(0, 20);
        // BACK pauses (119) and resumes (2). CONFIRM in the pause asks whether to abort (203);
        // there CONFIRM returns to play and BACK leaves for the main menu.
        keyTo(BACK, 119);
        keyTo(BACK, 2);
        keyTo(BACK, 119);
        keyTo(CONFIRM, 203);
        keyTo(CONFIRM, 2);
        keyTo(BACK, 119);
        keyTo(CONFIRM, 203);
        keyTo(BACK, 1);
    }

    @Test
    public void theLastLifeLostEndsTheRunAndTheNameIsStoredWithTheScore() throws Exception {
        Object p = play(0, 20);
        set("livesLeft", 0);
        set("pointsEarned", 987654);
        // With no lives left, a hit of 100 ends the run holding 987654 points.
        call(p, "takeHit", 100);
        waitFor("the level end", () -> num("screen") == 121);
        // From the end screen, CONFIRM opens the name entry on screen 201.
        keyTo(CONFIRM, 201);
        // Moves the letter cursor right and down and enters a letter twice, deletes one with BACK,
        // then moves left and enters another, which must leave "JI".
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        key(FIRE);
        key(BACK);
        key(LEFT);
        key(FIRE);
        assertEquals("JI", get(screen, "typedName"));
        // Names are stored as letter indexes, 'J' as 9 and 'I' as 8, and the new best score takes
        // the first slot.
        keyTo(CONFIRM, 202);
        Object save = get(screen, "saveData");
        assertEquals(987654, ((int[]) get(save, "scores"))[0]);
        assertArrayEquals(new byte[] {9, 8}, ((byte[][]) get(save, "names"))[0]);
    }
}
