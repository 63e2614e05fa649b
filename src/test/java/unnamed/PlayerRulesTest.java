/*
 * Checks the player's movement, combat, pick-ups and death rules by stepping the game with tick()
 * while the loop is frozen. at() loads a level, removes every sprite but the player, stands the
 * player on a tile and runs one tick. Positions are world pixels on 20 px tiles: a standing
 * sprite's worldX is the tile centre and its worldY the tile bottom.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

/**
 * The player's rules, stepped tick by tick with the game loop frozen, on the shipped levels.
 */
public class PlayerRulesTest extends Frozen {
    /**
     * The player of the level most recently loaded by at() or level().
     */
    Object p;

    /** Starts level n with the player alone on the bottom of tile (col, row). */
    void at(int level, int col, int row) throws Exception {
        p = level(level);
        alone();
        put(p, col, row);
        // One tick lets the game react to the tile the player now stands on, such as a pick-up or
        // a letter.
        tick(1);
    }

    byte tile(int col, int row) throws Exception {
        // levelMap is indexed column first, then row.
        return ((byte[][]) get(screen, "levelMap"))[col][row];
    }

    @Test
    public void wallsBlockWhilePlatformsAreCrossedSidewaysAndLandedOn() throws Exception {
        // Level 2's temporary wall stands in column 95.
        at(2, 92, 18);
        set(p, "moveDir", 1);
        tick(30);
        // Walking right from 92 * 20 + 10 = 1850 for 30 ticks, the player's right edge, 7 px past
        // worldX, must stay left of the wall at 1900.
        assertTrue(num(p, "worldX") + 7 < 95 * 20 && num(p, "worldX") > 92 * 20 + 10);
        // Under the platform of columns 10..13 (row 17) the player walks on, jumps up through
        // it and lands on its top.
        at(0, 8, 18);
        set(p, "moveDir", 1);
        tick(35);
        // Past 260, the right end of the platform, so the player walked under it without being
        // stopped.
        assertTrue(num(p, "worldX") > 13 * 20);
        put(p, 11, 18);
        set(p, "moveDir", 0);
        tick(1);
        // Jumps up from under the platform, which the player passes through on the way up.
        call(p, "jump", -9);
        tick(25);
        // Landing on the row-17 platform puts the feet at 17 * 20 = 340.
        assertEquals(17 * 20, num(p, "worldY"));
        assertEquals(true, get(p, "onGround"));
        // A jump is only taken from the ground.
        call(p, "jump", -9);
        tick(3);
        call(p, "jump", -9);
        // The second call, three ticks into the air, is ignored: velocityY is -6, the first jump's
        // -9 after three ticks of gravity.
        assertEquals(-6, num(p, "velocityY"));
        set(p, "moveDir", 1);
        tick(40);
        // Walking off the end of the platform drops the player to the floor at 380.
        assertEquals(19 * 20, num(p, "worldY"));
    }

    @Test
    public void aSwingLandsOnceAndThePowerUpAddsAThird() throws Exception {
        p = level(6);
        Object patroller = find("Patroller");
        alone(patroller);
        put(p, 26, 18);
        put(patroller, 27, 18);
        set(patroller, "idleTimer", 1000);
        tick(1);
        call(p, "fire");
        tick(10);
        // One swing takes the Patroller to 65 health. With invincibleUntil set ahead, as the
        // power-up sets it, the next swing takes 13 more, down to 52.
        assertEquals(65, num(patroller, "health"));
        set("invincibleUntil", (long) get(screen, "currentTime") + 5000);
        call(p, "fire");
        tick(10);
        assertEquals(52, num(patroller, "health"));
    }

    @Test
    public void deathCostsALifeAndWithNoneLeftTheRunEnds() throws Exception {
        at(0, 20, 18);
        set("livesLeft", 1);
        call(p, "takeHit", 60);
        call(p, "takeHit", 60);
        // Two hits of 60 take health from 100 past zero. State 4 follows, in which walking does
        // not move the player for 19 ticks.
        assertEquals(4, num(p, "state"));
        set(p, "moveDir", 1);
        tick(19);
        assertEquals(20 * 20 + 10, num(p, "worldX"));
        // On the 20th tick a life is spent, and the player returns with full health at worldX 50,
        // the centre of column 2.
        tick(1);
        assertEquals(0, num("livesLeft"));
        assertEquals(100, num(p, "health"));
        assertEquals(50, num(p, "worldX"));
        call(p, "hurt", 100);
        call(p, "takeHit", 100);
        // With no lives left, the next death ends the run on screen 121 after 20 ticks.
        tick(20);
        assertEquals(121, num("screen"));
    }

    @Test
    public void pickUpsActAndLeaveTheMap() throws Exception {
        at(0, 54, 18);
        // Standing on tile (54, 18) gave a life, making 4, and emptied that tile.
        assertEquals(4, num("livesLeft"));
        assertEquals(0, tile(54, 18));
        put(p, 30, 18);
        tick(1);
        // The pick-up at column 30 sets invincibleUntil ahead of the game clock.
        assertTrue((long) get(screen, "invincibleUntil") > (long) get(screen, "currentTime"));
        put(p, 34, 18);
        tick(1);
        call("addScore", 5);
        assertEquals(10, num("pointsEarned"));
        // Level 2: the fourth key clears the temporary wall.
        at(2, 12, 16);
        put(p, 17, 14);
        tick(1);
        put(p, 50, 18);
        tick(1);
        // Three keys leave the '/' wall standing; the fourth removes it from both levelMap and
        // collisionMap.
        assertEquals(3, num("keysCollected"));
        assertEquals('/', tile(95, 18));
        put(p, 65, 16);
        tick(1);
        assertEquals(4, num("keysCollected"));
        assertEquals(0, tile(95, 18));
        assertEquals(0, ((byte[][]) get(screen, "collisionMap"))[95][18]);
    }

    @Test
    public void spikeBallsAndFlamesHurtAndThrowThePlayerOff() throws Exception {
        at(0, 41, 18);
        set(p, "worldX", 42 * 20 + 5);
        tick(1);
        // The spike ball at column 42 takes 10 health and throws the player left
        // (knockbackDirection -1); its collisionMap value is above 3.
        assertEquals(90, num(p, "health"));
        assertEquals(-1, num(p, "knockbackDirection"));
        assertTrue(((byte[][]) get(screen, "collisionMap"))[42][18] > 3);
        tick(10);
        // For ten ticks after the hit no further damage is taken, while the player is thrown left
        // past 42 * 20 - 7 = 833.
        assertEquals(90, num(p, "health"));
        assertTrue(num(p, "worldX") < 42 * 20 - 7);
        put(p, 58, 18);
        tick(1);
        // The flame at column 58 takes another 10.
        assertEquals(80, num(p, "health"));
    }

    @Test
    public void aLetterOpensItsDialogOnce() throws Exception {
        at(0, 38, 18);
        // Standing on the letter at column 38 opens dialog 0. After the dialog is closed, another
        // tick on the same spot leaves play running.
        assertEquals(120, num("screen"));
        assertEquals(0, num("currentDialog"));
        call("setScreen", 2);
        tick(1);
        assertEquals(2, num("screen"));
    }

    @Test
    public void stunStopsAndSlownessSlowsWalking() throws Exception {
        at(0, 20, 18);
        set(p, "moveDir", 1);
        set(p, "stunTimer", 5);
        tick(5);
        // stunTimer 5 holds the player at 410 for five ticks. slowTimer 5 then moves the player
        // only 5 px in five ticks, and the next tick, with the slowness spent, moves 3 px, to 418.
        assertEquals(20 * 20 + 10, num(p, "worldX"));
        set(p, "slowTimer", 5);
        tick(5);
        assertEquals(20 * 20 + 15, num(p, "worldX"));
        tick(1);
        assertEquals(20 * 20 + 18, num(p, "worldX"));
    }
}
