/*
 * Runs the turtle through state 2, walking and firing, and state 3, lying dead until removal.
 * update first copies direction into facing. In state 2 it then steps the walk timer, counts down
 * to the next shot and probes the tile ahead before moving. setState clears timer on each change,
 * so the dead count starts at 0. takeHit turns the turtle toward the player before the damage, and
 * the shake that follows holds it facing that way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Walking enemy that turns at walls and ledges as Patroller does, 1 px per update, and now and
 * then fires a kind 14 projectile, which rises ahead of it and stuns the player. Dead, it lies on
 * its back for 20 updates and is removed.
 */
public final class TurtleSprite extends Enemy implements Sprites {
    public int timer = 0;
    public int width = 30;
    public int height = 24;
    public int fireTimer = 40;
    public int nextX = 0;

    public TurtleSprite(int x, int y, GameScreen screen) {
        super(x, y, Sprites.SIZES[6], Sprites.SIZES[7], 3, screen);
        health = 40;
        setState(2);
        direction = 1;
    }

    public final void paint(Graphics g) {
        placeOnScreen();

        // Frames 0 and 1 walk, frame 2 lies on its back; shellFrames[0][facing] holds each way.
        int frame = state == 3 ? 2 : timer / 100;
        g.setClip(screenX - width / 2 + shakeX, screenY - height + shakeY, width, height);
        g.drawImage(screen.shellFrames[0][facing], screenX - width / 2 - frame * width + shakeX, screenY - height + shakeY, 0);
        g.setClip(0, 0, 128, 116);
    }

    public final void update() {
        if (direction == -1) {
            facing = 1;
        }

        if (direction == 1) {
            facing = 0;
        }

        switch (state) {
            case 2:
                // Shaking from a hit freezes the walk, as for the other walkers.
                if (shakeTimer > 0) {
                    // The early return also skips the fire countdown, so a shake delays the next
                    // shot.
                    return;
                }

                timer += 50;
                if (timer == 200) {
                    timer = 0;
                }

                // Fires ahead from halfway up, then rearms with 40..79 updates.
                --fireTimer;
                if (fireTimer == 0) {
                    // Example: at worldX 500 facing left, the shot starts at 485, 12 px above the
                    // feet.
                    screen.sprites.addElement(new Projectile(worldX + direction * width / 2, worldY - height / 2, 14, direction, screen));
                    fireTimer = GameScreen.randomInt(40) + 40;
                }

                // nextX is worked out first so the probes look at where the turtle would stand.
                nextX = worldX + direction;
                // The probes are Patroller's: a wall just above the feet (not a platform, 45) or
                // no floor 5 px below, one pixel past the leading edge.
                if (screen.isBlocked(nextX + direction * boundsWidth / 2 + direction, worldY - 1) != 0 && screen.tileValue != 45 || screen.isBlocked(nextX + direction * boundsWidth / 2 + direction, worldY + 5) == 0) {
                    // Turning uses up the update; the turtle moves again on the next one.
                    direction = -direction;
                    return;
                }

                worldX = nextX;
                break;
            case 3:
                ++timer;
                if (timer == 20) {
                    removed = true;
                }
            default:
        }
    }

    public final void setState(int newState) {
        timer = 0;
        super.setState(newState);
    }

    public final void takeHit(int damage) {
        // Turns to face the player.
        if (screen.player.worldX > worldX && direction == -1) {
            direction = 1;
        }

        if (screen.player.worldX < worldX && direction == 1) {
            direction = -1;
        }

        super.takeHit(damage);
    }

    public final void die() {
        // Reached from Enemy.takeHit when its 40 health runs out. State 3 stops walking and
        // firing, and the score is added once.
        setState(3);
        screen.addScore(30);
    }
}
