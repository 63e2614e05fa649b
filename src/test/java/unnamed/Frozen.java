/*
 * Freezes the shared game loop before each test, so the test can step the game itself, and
 * restarts the loop afterwards.
 */
package unnamed;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that step the game themselves: the loop is frozen for each test and runs
 * again after it.
 */
abstract class Frozen {
    @Before
    public void freezeLoop() throws Exception {
        Game.screen();
        Game.freeze();
    }

    @After
    public void runLoop() throws Exception {
        Game.thaw();
    }
}
