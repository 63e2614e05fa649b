/*
 * Checks rules the menus rely on, working directly on game objects: the ordering of SaveData
 * scores and their round trip through the record store, PakReader's skip, and the wrapping done by
 * the font renderer.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules the menus rest on: the high-score table and its record, the pak's order, wrapping.
 */
public class RulesTest {
    @Test
    public void highScoresKeepTheFiveBestHighestFirstAndSurviveTheRecordStore() throws Exception {
        // screen() is called so that make() can use the game's class loader; this SaveData is new,
        // not the one the game holds.
        screen();
        Object save = make("SaveData");
        int[] added = {30, 10, 50, 20, 40, 5, 30};
        for (int i = 0; i < added.length; i++) {
            // Each name is one byte holding the score's insertion index, so the name order shows
            // where each score went.
            call(save, "addHighScore", added[i], new byte[] {(byte) i});
        }
        // 5 is below all five; the second 30 goes above the first.
        assertArrayEquals(new int[] {50, 40, 30, 30, 20}, (int[]) get(save, "scores"));
        byte[][] names = (byte[][]) get(save, "names");
        // Names follow their scores: 50 was index 2, 40 index 4, the later 30 (index 6) above the
        // earlier 30 (index 0), then 20 at index 3; 10 and 5 drop out.
        assertArrayEquals(new byte[] {2, 4, 6, 0, 3}, new byte[] {names[0][0], names[1][0], names[2][0], names[3][0], names[4][0]});
        ((byte[]) get(save, "progress"))[2] = 6;
        call(save, "save");
        // A second SaveData loads what the first saved; its scores, a name and its progress must
        // match.
        Object loaded = make("SaveData");
        call(loaded, "load");
        assertArrayEquals((int[]) get(save, "scores"), (int[]) get(loaded, "scores"));
        assertArrayEquals(names[4], ((byte[][]) get(loaded, "names"))[4]);
        assertEquals(6, ((byte[]) get(loaded, "progress"))[2]);
    }

    @Test
    public void skippedPakEntriesKeepTheLaterOnesAligned() {
        // Reads all 58 entries in order for reference, then reopens the file and checks that
        // skip(40) lands on entry 40 and that skip(2) after reading it lands on entry 43.
        PakReader pak = new PakReader();
        pak.open("res/res.pak", (byte) 1);
        byte[][] entries = new byte[58][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = pak.readEntry();
        }
        pak.close();
        pak.open("res/res.pak", (byte) 1);
        pak.skip(40);
        assertArrayEquals(entries[40], pak.readEntry());
        pak.skip(2);
        assertArrayEquals(entries[43], pak.readEntry());
        pak.close();
    }

    @Test
    public void wrappedRowsFitTheWidthBreakingAtSpacesAndNewlines() throws Exception {
        // screen() boots the game so that its font renderer exists.
        Object renderer = get(screen(), "font");
        Font font = (Font) get(renderer, "font");
        String text = "one two three four five six seven\neight abcdefghijklmnopqrstuvwxyz";
        String rows = "";
        // wrapText returns rows as byte arrays, here for a width of 40 px.
        for (byte[] row : (byte[][]) call(renderer, "wrapText", text, 40)) {
            String s = new String(row, "UTF-8");
            assertTrue(s, font.stringWidth(s) <= 40);
            rows += s + "|";
        }
        // A word that does not fit moves whole to the next row (its space dropped), a newline
        // ends a row, and a word wider than a row is cut.
        assertTrue(rows, rows.matches("one[ |]two[ |]three[ |]four[ |]five[ |]six[ |]seven\\|eight\\|abc[a-z|]+\\|"));
        // Joining the rows after "eight|" gives the long word back whole, so cutting it drops no
        // letters.
        assertEquals("abcdefghijklmnopqrstuvwxyz", rows.substring(rows.indexOf("eight|") + 6).replace("|", ""));
    }
}
