/*
 * Ground enemy that walks along ledges and, at random intervals, switches into a swing that
 * strikes the player for 20 damage. In state 2, idleTimer counts down to the switch into state 3.
 * The state-3 timer reaches 200 for the strike and 300 to return to walking. takeHit turns it
 * toward the player, pauses it with a shake and subtracts health. die keeps it in state 2 but
 * stops it walking and pushes it away from the player. It also raises timerLimit, so a fixed death
 * frame shows until removal.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Patroller extends Enemy implements Sprites {
    public int timer = 0;
    public int timerStep = 0;
    /**
     * Wrap point of the state-2 timer while alive; die raises it to 15.
     */
    public int timerLimit = 3;
    public int width = 39;
    public int altWidth = 39;
    public int height = 49;
    public int frameIndex = 0;
    /**
     * Walking updates left before the next swing; it is reset to randomInt(30) + 10 at each swing.
     */
    public int idleTimer = 20;
    /**
     * Set only by die: for five updates, worldX moves by 3 * dashSpeed each.
     */
    public int dashCount = 0;
    public int dashSpeed = 0;
    public int nextX = 0;

    public Patroller(int x, int y, GameScreen screen) {
        super(x, y, Sprites.SIZES[8], Sprites.SIZES[9], 4, screen);
        // Passes kind 4 and the size pair SIZES[8], SIZES[9] to Enemy; 75 health takes, for
        // example, three 25-point hits.
        health = 75;
        setState(2);
        direction = 1;
    }

    public final void paint(Graphics g) {
        placeOnScreen();

        switch (state) {
            case 2:
                // While alive, the timer wraps at 300, so cells 0 to 2 cycle.
                int frame = timer / 100;
                if (frame > 6) {
                    frame = 6;
                }

                // Only die sets limit 15, so this shows the fixed dead frame 3.
                if (timerLimit == 15) {
                    frame = 3;
                }

                g.setClip(screenX - width / 2 + shakeX, screenY - height + shakeY, width, height);
                // patrollerFrames[0] holds the state-2 strips, one per facing; the frame * width
                // shift brings the chosen cell into the clip.
                g.drawImage(this.screen.patrollerFrames[0][frameIndex], screenX - width / 2 - frame * width + shakeX, screenY - height + shakeY, 0);
                g.setClip(0, 0, 128, 116);
                break;
            case 3:
                frame = 0;
                g.setClip(screenX - altWidth / 2 + shakeX, screenY - height + shakeY, altWidth, height);
                // The state-3 image is drawn at cell 0 only.
                g.drawImage(this.screen.patrollerFrames[1][frameIndex], screenX - altWidth / 2 - frame * altWidth + shakeX, screenY - height + shakeY, 0);
                g.setClip(0, 0, 128, 116);
                break;
            default:
                g.setClip(0, 0, 128, 116);
        }

    }

    public final void update() {
        if (direction == -1) {
            frameIndex = 1;
        }

        if (direction == 1) {
            frameIndex = 0;
        }

        switch (state) {
            case 2:
                // A dead patroller never starts a swing.
                if (idleTimer > 0 && health > 0) {
                    --idleTimer;
                    if (idleTimer == 0) {
                        setState(3);
                        idleTimer = GameScreen.randomInt(30) + 10;
                        timer = 0;
                        return;
                    }
                }

                timerStep = 50;
                if (shakeTimer == 0) {
                    timer += timerStep;
                }

                // While alive, limit 3 wraps the timer every 6 updates. After die (limit
                // 15, timer 400) it takes 22 unshaken updates to reach 1500, and then the enemy is
                // removed with state 4.
                if (timer / 100 == timerLimit) {
                    if (timerLimit > 5) {
                        removed = true;
                        setState(4);
                    }

                    timer = 0;
                    return;
                }

                // After die the timer starts at 400, so the dash runs in the first five updates
                // even while shaking, moving the body 15 pixels away from the player.
                if (dashCount > 0 && timer >= 400) {
                    --dashCount;
                    worldX += dashSpeed * 3;
                }

                // After die, direction is 0, so moveStep does nothing.
                moveStep(direction);
                break;
            case 3:
                if (health <= 0) {
                    return;
                }

                timerStep = 50;
                if (shakeTimer == 0) {
                    timer += timerStep;
                }

                // The timer reaches 200 once per swing, so the strike lands once, also when a
                // shake holds the timer there. Walking resumes at 300.
                if (timer == 200 && shakeTimer == 0 && this.screen.player.hitTest(screenX + direction * 19, screenY - 28)) {
                    this.screen.player.bounce(-6);
                    this.screen.player.knockbackDirection = direction;
                    this.screen.player.hurt(20);
                    this.screen.effectX = screenX + direction * 19;
                    this.screen.effectY = screenY - 28;
                    this.screen.effectTimer = 1;
                }

                moveStep(direction);
                if (timer / 100 == 3) {
                    setState(2);
                    timer = 0;
                }
        }

    }

    public final void setState(int newState) {
        timer = 0;
        super.setState(newState);
    }

    public final void takeHit(int damage) {
        // Hits on a dead patroller are ignored, so die and its 25 points run only once.
        if (health <= 0) {
            return;
        }

        if (this.screen.player.worldX > worldX && direction == -1) {
            direction = 1;
        }

        if (this.screen.player.worldX < worldX && direction == 1) {
            direction = -1;
        }

        // While shakeTimer is above zero, the timer and moveStep hold still.
        shakeTimer = 7;
        health -= damage;
        if (health <= 0) {
            die();
        }

    }

    public final void die() {
        setState(2);
        timerLimit = 15;
        timer = 400;
        direction = 0;
        dashCount = 5;
        // The dash goes away from the player: +1 when the patroller is to the player's right,
        // otherwise -1, including at equal x.
        dashSpeed = worldX > this.screen.player.worldX ? 1 : -1;
        this.screen.addScore(25);
    }

    private void moveStep(int dir) {
        if (dir != 0) {
            if (shakeTimer <= 0) {
                nextX = worldX;
                nextX += direction * 2;
                // The patroller turns instead of stepping 2 pixels when the probe just past its
                // leading edge finds a wall at worldY - 1 (unless tileValue is 45) or finds no
                // ground at worldY + 5.
                if (this.screen.isBlocked(nextX + direction * boundsWidth / 2 + direction, worldY - 1) != 0 && this.screen.tileValue != 45 || this.screen.isBlocked(nextX + direction * boundsWidth / 2 + direction, worldY + 5) == 0) {
                    direction = -direction;
                    return;
                }

                worldX = nextX;
            }

        }
    }
}
