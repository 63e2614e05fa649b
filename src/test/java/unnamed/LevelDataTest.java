/*
 * Loads each of the eight levels with the loop frozen and checks its sprites, map tiles and dialog
 * script. Some checks follow the level's own flags, and others hold for every level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

/**
 * The shipped levels and scripts, loaded as startLevel loads them.
 */
public class LevelDataTest extends Frozen {
    /**
     * Counts sprites by simple class name, as find() matches them.
     */
    int count(String cls) throws Exception {
        int n = 0;
        for (Object s : sprites()) {
            n += s.getClass().getSimpleName().equals(cls) ? 1 : 0;
        }
        return n;
    }

    /**
     * Compares each map byte with the character code; levelMap is indexed column first.
     */
    int tiles(char code) throws Exception {
        int n = 0;
        for (byte[] column : (byte[][]) get(screen, "levelMap")) {
            for (byte b : column) {
                n += b == code ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void everyLevelHoldsWhatItsJobsNeedAndOnlyEnemiesItHasImagesFor() throws Exception {
        // Covers levels 0 to 7; level() also leaves any opening dialog, so only the state after
        // loading is checked.
        for (int n = 0; n < 8; n++) {
            level(n);
            byte[] flags = (byte[]) get(screen, "levelFlags");
            String at = "level " + n;
            assertEquals(at, 1, count("PlayerSprite"));
            // Each of flags[1] to flags[4] is 1 exactly when that kind of enemy is present.
            assertEquals(at, flags[1] == 1, count("Goose") > 0);
            assertEquals(at, flags[2] == 1, count("FlyingEnemy") > 0);
            assertEquals(at, flags[3] == 1, count("TurtleSprite") > 0);
            assertEquals(at, flags[4] == 1, count("Patroller") > 0);
            // Every level after 0 has exactly one Crawler. From level 2 on there are exactly four
            // '?' tiles and at least one '/' tile, and only level 0 has an 'R' tile.
            assertEquals(at, n > 0 ? 1 : 0, count("Crawler"));
            assertEquals(at, n >= 2 ? 4 : 0, tiles('?'));
            assertEquals(at, n >= 2, tiles('/') > 0);
            assertEquals(at, n == 0 ? 1 : 0, tiles('R'));
            // Level 0 must reach section 18 at least, since PlayTest opens dialogs 10, 16, 17 and
            // 18 there.
            assertTrue(at, num("lastDialog") >= (n == 0 ? 18 : 1));
        }
    }

    @Test
    public void everyScriptSectionOpensAndEachSpeechHasAPortrait() throws Exception {
        for (int n = 0; n < 8; n++) {
            level(n);
            // Sections run from 0 to lastDialog inclusive.
            for (int section = 0; section <= num("lastDialog"); section++) {
                call("openDialog", section);
                // advanceDialog(1) returns true while another speech follows, so every speech of
                // the section is checked once, the first included.
                do {
                    String at = "level " + n + " dialog " + section;
                    // dialogText must be exactly one of the four speaker marks, with nothing else
                    // on the line.
                    assertTrue(at, ((String) get(screen, "dialogText")).matches("// (RABBIT|BEAR|FOX|WOLF)"));
                    assertTrue(at, ((byte[][]) get(screen, "dialogLines")).length > 0);
                } while ((boolean) call("advanceDialog", 1));
            }
        }
    }
}
