/*
 * Drives the flying enemy through two states: 2 patrols and fires, and 3, entered from die, falls.
 * update moves and counts only in the current state's branch. paint draws from the same timer, and
 * setState clears that timer on every change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Flying enemy that patrols 100 px either side of its spawn at a fixed height, as Goose does,
 * and while in view fires kind 13 projectiles level toward the player. Two hits bring it down,
 * and it falls out of the world.
 */
public final class FlyingEnemy extends Enemy implements Sprites {
    public int timer = 0;
    public int width = 30;
    public int height = 20;
    public int minX;
    public int maxX;
    public int speed = 2;
    public int fireTimer = 30;

    public FlyingEnemy(int x, int y, GameScreen screen) {
        super(x, y, Sprites.SIZES[4], Sprites.SIZES[5], 2, screen);
        // The limits are fixed at spawn, so the patrol range stays put wherever the sprite later
        // drifts.
        minX = worldX - 100;
        maxX = worldX + 100;
        setState(2);
        direction = 1;
        health = 20;
    }

    public final void paint(Graphics g) {
        placeOnScreen();

        // One strip for both directions: frames 0 and 1 flap, frame 2 falls.
        int frame = state == 3 ? 2 : timer / 100;
        g.setClip(screenX - width / 2 + shakeX, screenY - height + shakeY, width, height);
        // The strip is shifted left by frame * width, so only the chosen 30 px frame lies inside
        // the clip.
        g.drawImage(screen.enemyFrames[0][1], screenX - width / 2 - frame * width + shakeX, screenY - height + shakeY, 0);
        // Restores the full 128 x 116 clip for whatever is drawn next.
        g.setClip(0, 0, 128, 116);
    }

    public final void update() {
        switch (state) {
            case 2:
                timer += 50;
                // timer steps by 50 from 0, so it meets 200 exactly and the equality test is
                // enough.
                if (timer == 200) {
                    timer = 0;
                }

                // Fires from the edge nearer the player, halfway up, then rearms with 30..59
                // updates. Out of view the countdown waits.
                if (screenX > 0 && screenX < 128 && --fireTimer == 0) {
                    // Ties go right: with equal worldX the shot heads in direction 1.
                    int toPlayer = screen.player.worldX < worldX ? -1 : 1;
                    // Example: at worldX 300 with the player to the left, the shot starts at 300 -
                    // 15 = 285, 10 px above the feet.
                    screen.sprites.addElement(new Projectile(worldX + toPlayer * width / 2, worldY - height / 2, 13, toPlayer, screen));
                    fireTimer = GameScreen.randomInt(30) + 30;
                }

                // A hit holds it in the air while it shakes.
                if (shakeTimer == 0) {
                    worldX += direction * speed;
                    // It turns only once past a limit while still moving toward it, so it can end
                    // up to speed px beyond minX or maxX.
                    if (worldX < minX && direction == -1 || worldX > maxX && direction == 1) {
                        direction = -direction;
                    }
                }
                break;
            case 3:
                worldY += 4;
                if (worldY > 400 + height) {
                    removed = true;
                }
            default:
        }
    }

    public final void setState(int newState) {
        timer = 0;
        super.setState(newState);
    }

    public final void die() {
        // Reached from takeHit when health hits 0. State 3 stops both firing and patrolling, and
        // scoring happens here once.
        setState(3);
        screen.addScore(20);
    }
}
