/*
 * Flying enemy that patrols 140 pixels either side of its spawn x, flaps a two-cell wing strip and
 * spawns kind-15 projectiles at random intervals. update first counts down the shot timer, then
 * animates and moves. die leaves the goose in state 2 but raises timerLimit, so the animation runs
 * on to the point where update removes it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Goose extends Enemy implements Sprites {
    public int timer = 0;
    public int timerStep = 0;
    public int timerLimit = 2;
    /**
     * die drops the goose 5 pixels below this height, and update then raises it back one pixel per
     * update.
     */
    public int baseY;
    public int minX;
    public int maxX;
    public int speed;
    public int fireDelayBase = 0;
    public int facingFrame = 0;
    /**
     * Updates left until the next shot; the first shot comes after 20.
     */
    public int fireTimer = 20;

    public Goose(int x, int y, GameScreen screen) {
        super(x, y, Sprites.SIZES[2], Sprites.SIZES[3], 1, screen);
        baseY = worldY;
        minX = worldX - 140;
        maxX = worldX + 140;
        setState(2);
        speed = 3;
        direction = 1;
        health = 10;
        // The shot delay shrinks with level: at level 5 the base is 40, giving randomInt(40) + 10
        // updates between shots.
        fireDelayBase = 50 - this.screen.level * 2;
    }

    public final void paint(Graphics g) {
        placeOnScreen();

        switch (state) {
            case 2:
                g.setClip(screenX - 19 + shakeX, screenY - 24 + shakeY, 39, 24);
                // Cells are 39 wide, and timer / 100 picks the cell. facingFrame picks the image:
                // 0 for direction -1 and 1 for direction 1.
                g.drawImage(screen.gooseFrames[facingFrame], screenX - 19 - timer / 100 * 39 + shakeX, screenY - 24 + shakeY, 0);
                break;
            default:
                break;
        }

        g.setClip(0, 0, 128, 116);
    }

    public final void update() {
        // A dead goose stops firing. A shot resets the wing timer and skips the animation and
        // movement for that update.
        if (fireTimer > 0 && health > 0) {
            --fireTimer;
            if (fireTimer == 0) {
                screen.sprites.addElement(new Projectile(worldX, worldY, 15, 0, screen));
                fireTimer = GameScreen.randomInt(fireDelayBase) + 10;
                timer = 0;
                return;
            }
        }

        if (direction == -1) {
            facingFrame = 0;
        }

        if (direction == 1) {
            facingFrame = 1;
        }

        switch (state) {
            case 2:
                timerStep = 50;
                timer += timerStep;
                // While alive, limit 2 loops wing frames 0 and 1 every 4 updates. die raises
                // it to 5, so the timer runs to 500 and the goose is removed.
                if (timer / 100 == timerLimit) {
                    if (timerLimit > 4) {
                        removed = true;
                        setState(4);
                    }

                    timer = 0;
                }

                // Undoes the 5-pixel drop from die over five updates.
                if (worldY > baseY) {
                    --worldY;
                }

                // The goose reverses only after passing a bound, so it can overshoot minX or maxX
                // by up to speed pixels.
                worldX += direction * speed;
                if (direction == -1) {
                    if (worldX < minX) {
                        direction = -direction;
                    }
                } else if (worldX > maxX) {
                    direction = -direction;
                }
            default:
        }
    }

    public final void setState(int newState) {
        timer = 0;
        super.setState(newState);
    }

    public final void die() {
        System.out.println("goose die");
        screen.addScore(10);
        worldY += 5;
        // Raising the limit from 2 to 5 lets the timer run on to 500, where update removes the
        // goose.
        timerLimit += 3;
        health = 0;
    }

    public final void takeHit(int damage) {
        shakeTimer = 7;
        die();
    }
}
