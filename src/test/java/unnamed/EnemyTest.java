/*
 * Each test builds a level, keeps one enemy or projectile beside the player, and advances the game
 * with tick, so each asserted number comes from a known count of updates. Fields are read and
 * written through string names with num, get and set, so a renamed field shows up only when the
 * tests run. The player's tile (22, 18) puts its x at 22 * 20 + 10 = 450, which several assertions
 * count from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.Test;

/**
 * Each enemy and projectile kind against the player, stepped with the game loop frozen.
 */
public class EnemyTest extends Frozen {
    Object p;

    /**
     * Level n with the player on tile (22, 18) and only the first enemy of that class, dx pixels
     * to its right on the bottom of row.
     */
    Object against(int level, String cls, int dx, int row) throws Exception {
        p = level(level);
        Object enemy = find(cls);
        alone(enemy);
        put(p, 22, 18);
        put(enemy, 22, row);
        set(enemy, "worldX", 22 * 20 + 10 + dx);
        // One tick lets the new placements settle before the test's own steps.
        tick(1);
        return enemy;
    }

    /** The player's attack on the enemy, as a swing calls it. */
    void hit(Object enemy, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Aims 5 px above the enemy's feet at its screen x, inside the bounds of every kind in
            // SIZES.
            call("hitSpritesAt", num(enemy, "screenX"), num(enemy, "screenY") - 5, 10);
        }
    }

    /** Ticks until the sprite has left the level; fails after count ticks. */
    void gone(Object sprite, int count) throws Exception {
        for (int i = 0; i < count && sprites().contains(sprite); i++) {
            tick(1);
        }
        assertTrue(!sprites().contains(sprite));
    }

    @Test
    public void gooseDropsSlowingEggsAndDiesToOneSwing() throws Exception {
        Object goose = against(0, "Goose", 0, 16);
        set(goose, "fireTimer", 1);
        tick(1);
        Object egg = find("Projectile");
        // The egg is kind 15; the next assertions show it costs 10 health and a slow of over 70
        // updates.
        assertEquals(15, num(egg, "kind"));
        for (int i = 0; i < 20 && sprites().contains(egg); i++) {
            tick(1);
        }
        assertEquals(90, num(p, "health"));
        assertTrue(num(p, "slowTimer") > 70);
        // A jump brings the swing up to the goose.
        set(goose, "worldX", num(p, "worldX") + 14);
        set(goose, "speed", 0);
        // Six ticks into the jump the player is 9 + 8 + 7 + 6 + 5 + 4 = 39 px up, and the swing's
        // next updates strike 14 px ahead, where the goose now is.
        call(p, "jump", -9);
        tick(6);
        call(p, "fire");
        tick(3);
        assertEquals(0, num(goose, "health"));
        // The single swing takes all of the goose's health, and its death is worth 10.
        assertEquals(10, num("pointsEarned"));
        gone(goose, 20);
    }

    @Test
    public void patrollerStrikesWithKnockbackAndDiesAfterItsHealth() throws Exception {
        // dx 20 puts the patroller one tile right of the player, turned to face it.
        Object patroller = against(6, "Patroller", 20, 18);
        set(patroller, "direction", -1);
        set(patroller, "idleTimer", 1);
        tick(5);
        // Within five ticks its strike lands: 20 damage and a knockback to the left, away from it.
        assertEquals(80, num(p, "health"));
        assertEquals(-1, num(p, "knockbackDirection"));
        // Eight ticks are the knockback's full length; at 3 px each the player moves 24 px, past
        // the 20 px asserted.
        tick(8);
        assertTrue(num(p, "worldX") < 22 * 20 + 10 - 20);
        // Eight hits exhaust its health, and its death is worth 25.
        hit(patroller, 8);
        assertEquals(25, num("pointsEarned"));
        gone(patroller, 40);
    }

    @Test
    public void patrollerHitDuringItsStrikeLandsItOnce() throws Exception {
        Object patroller = against(6, "Patroller", 20, 18);
        set(patroller, "direction", -1);
        // State 3 with timer 150 sets the patroller partway through its strike.
        call(patroller, "setState", 3);
        set(patroller, "timer", 150);
        // Out of the update, the player stays where the strike's probe finds it.
        sprites().removeElement(p);
        tick(1);
        assertEquals(80, num(p, "health"));
        hit(patroller, 1);
        tick(3);
        // The hit must not bring the strike round again: health stays at 80 three ticks later.
        assertEquals(80, num(p, "health"));
    }

    @Test
    public void crawlerStrikesInItsCooldownWhereItCannotGrab() throws Exception {
        Object crawler = against(1, "Crawler", 20, 18);
        set(crawler, "direction", -1);
        set(crawler, "cooldownUntil", (long) get(screen, "currentTime") + 5000);
        set(crawler, "timer", 150);
        tick(1);
        assertEquals(80, num(p, "health"));
        assertEquals(-1, num(p, "knockbackDirection"));
        assertEquals(2, num(crawler, "state"));
    }

    @Test
    public void crawlerHoldsThePlayerForSevenHitsAndItsDeathArmsTheLastDialog() throws Exception {
        Object crawler = against(1, "Crawler", 12, 18);
        set(crawler, "direction", -1);
        // At 12 px the crawler grabs on the first tick: state 111, and the player loses control.
        tick(1);
        assertEquals(111, num(crawler, "state"));
        assertEquals(false, get(p, "controllable"));
        // The hold costs 28 health, seven hits of 4, and ends with the player free and knocked to
        // the left.
        tick(35);
        assertEquals(72, num(p, "health"));
        assertEquals(true, get(p, "controllable"));
        assertEquals(-1, num(p, "knockbackDirection"));
        hit(crawler, 10);
        assertEquals(100, num("pointsEarned"));
        // Its death is worth 100 and sets deadline to currentTime + 2000.
        assertEquals((long) get(screen, "currentTime") + 2000, (long) get(screen, "deadline"));
    }

    @Test
    public void aPlayerWhoDiesInTheHoldStartsAgainFree() throws Exception {
        Object crawler = against(1, "Crawler", 12, 18);
        set(crawler, "direction", -1);
        set(p, "health", 4);
        tick(60);
        assertEquals(num(p, "startX"), num(p, "worldX"));
        assertEquals(100, num(p, "health"));
        assertEquals(true, get(p, "controllable"));
        assertEquals(2, num(crawler, "state"));
    }

    @Test
    public void projectilesHurtAndTheRisingOneStuns() throws Exception {
        p = level(0);
        alone();
        put(p, 22, 18);
        tick(1);
        int x = num(p, "worldX");
        // The shot is placed 3 px left of the player at y 370, inside its bounds, so it hits on
        // the next tick; kind 13 costs 15.
        Object shot = make("Projectile", x - 3, 370, 13, 1, screen);
        alone(shot);
        tick(1);
        assertEquals(85, num(p, "health"));
        // Kind 14 costs 5 and leaves a stun of 39 updates.
        alone(make("Projectile", x - 3, 370, 14, 1, screen));
        tick(1);
        assertEquals(80, num(p, "health"));
        assertEquals(39, num(p, "stunTimer"));
    }

    @Test
    public void flyingEnemyShootsLevelAtThePlayerAndFallsWhenBeaten() throws Exception {
        // Row 17 sets its feet one tile above the player's, 50 px to the right, and speed 0 keeps
        // it hovering there.
        Object flyer = against(1, "FlyingEnemy", 50, 17);
        set(flyer, "speed", 0);
        set(flyer, "fireTimer", 1);
        tick(1);
        Object shot = find("Projectile");
        assertNotNull(shot);
        assertEquals(13, num(shot, "kind"));
        // The player is to its left, so the shot flies in direction -1.
        assertEquals(-1, num(shot, "direction"));
        // Thirty ticks give the shot time to reach the player and cost it 15.
        tick(30);
        assertEquals(85, num(p, "health"));
        hit(flyer, 1);
        // After one hit it still patrols in state 2; the second brings its death and 20 points.
        assertEquals(2, num(flyer, "state"));
        hit(flyer, 1);
        assertEquals(20, num("pointsEarned"));
        gone(flyer, 30);
    }

    @Test
    public void turtleTurnsAtWallsFiresStunningShotsAndDies() throws Exception {
        Object turtle = against(3, "TurtleSprite", 40, 18);
        // Column 93 starts it where it must turn, with firing put off, so within 40 ticks its
        // direction is -1.
        put(turtle, 93, 18);
        set(turtle, "fireTimer", 1000);
        tick(40);
        assertEquals(-1, num(turtle, "direction"));
        // Two tiles right of the player and facing left, it fires a kind 14 shot on the next tick.
        put(turtle, 24, 18);
        set(turtle, "fireTimer", 1);
        tick(1);
        Object shot = find("Projectile");
        assertEquals(14, num(shot, "kind"));
        assertEquals(-1, num(shot, "direction"));
        tick(30);
        // The rising shot costs 5 and leaves the player stunned.
        assertEquals(95, num(p, "health"));
        assertTrue(num(p, "stunTimer") > 0);
        // Four hits exhaust its 40 health. It scores 30 and is removed after lying on its back for
        // 20 updates.
        hit(turtle, 4);
        assertEquals(30, num("pointsEarned"));
        gone(turtle, 25);
    }
}
