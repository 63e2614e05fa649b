/*
 * Holds the state every sprite shares and the geometry sprites test each other with. placeOnScreen
 * turns world coordinates into screen ones at the start of each paint, and overlaps compares a
 * screen point with the bounds. takeHit leading to die is the damage path that subclasses refine.
 * Subclasses supply paint and update, and override setState to reset their own timers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every sprite, the player included. worldX and worldY are the bottom centre in world
 * pixels, and screenX and screenY the same point on screen as of the latest paint. The bounds
 * stand on that point: boundsWidth wide, centred, and boundsHeight tall.
 */
public abstract class Enemy {
    public int worldX;
    public int worldY;
    public int screenX;
    public int screenY;
    public int shakeX = 0;
    public int shakeY = 0;
    public int shakeTimer = 0;
    public int state = 0;
    public int direction = 0;
    public int health = 0;
    public boolean removed = false;
    public int boundsWidth;
    public int boundsHeight;
    public int type;
    public int kind;
    public int facing = 0;
    public int animTimer = 0;
    public GameScreen screen;

    /**
     * type keeps the kind given here. buildLevel sets the player's kind to 1 afterwards, and
     * hitSpritesAt still tells the player by its type 0.
     */
    public Enemy(int x, int y, int boundsWidth, int boundsHeight, int kind, GameScreen screen) {
        worldX = x;
        worldY = y;
        this.boundsWidth = boundsWidth;
        this.boundsHeight = boundsHeight;
        this.kind = kind;
        type = kind;
        this.screen = screen;
        // Until the first paint the screen position follows the camera as it stands, so the
        // probes that sprites make of each other before then compare like with like.
        screenX = x - screen.cameraX;
        screenY = y - screen.cameraY;
    }

    /**
     * Where every paint begins: the screen position from the camera, and while shakeTimer counts
     * down a random offset of -1..1 px each way.
     */
    protected final void placeOnScreen() {
        screenX = worldX - screen.cameraX;
        screenY = worldY - screen.cameraY;
        shakeX = 0;
        shakeY = 0;
        if (shakeTimer > 0) {
            shakeX = GameScreen.randomInt(3) - 1;
            shakeY = GameScreen.randomInt(3) - 1;
            --shakeTimer;
        }
    }

    public void setState(int newState) {
        // Subclasses override this to clear their timer before the assignment, so each new state
        // starts counting from 0.
        state = newState;
    }

    /**
     * Takes screen coordinates, as hitSpritesAt and the enemies' probes pass them.
     */
    public final boolean overlaps(int x, int y) {
        // Bounds are inclusive on every side. For the player's 14 x 30 bounds at screen (60, 100),
        // x runs 53..67 and y runs 70..100.
        return x >= screenX - boundsWidth / 2 && x <= screenX + boundsWidth / 2 && y >= screenY - boundsHeight && y <= screenY;
    }

    public abstract void paint(Graphics g);

    public abstract void update();

    /**
     * A hit on a live sprite: it shakes for 7 paints, loses damage and dies at 0. Projectiles
     * have no health, so hitSpritesAt passes them by.
     */
    public void takeHit(int damage) {
        // Returning before the shake means a sprite already at 0 is neither shaken nor killed
        // again, so die and its score run once.
        if (health <= 0) {
            return;
        }

        shakeTimer = 7;
        health -= damage;
        // Example: health 20 and damage 10 leaves 10, and a second such hit reaches 0 and calls
        // die.
        if (health <= 0) {
            die();
        }
    }

    /**
     * Empty here; the enemies override it to change state and add score.
     */
    public void die() {
    }
}
