/*
 * Ground enemy that walks along ledges, turns riled for a while after each hit, and can pin the
 * player for a run of timed hits. update drives walking, the timer wrap and the riled forward
 * strike in state 2. paint draws each state and also runs the hold in state 111, so hold hits are
 * paced by painting rather than by update. takeHit opens the riled window, in which moveStep takes
 * 3-pixel steps and paint shows the wider image. die switches to state 1, where paint keeps the
 * player uncontrollable and shows an overhead icon. setState always clears the timer that paint
 * reads to pick frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Crawler extends Enemy implements Sprites {
    /**
     * Animation clock read by paint as timer / 100; update adds timerStep to it unless the crawler
     * is shaking.
     */
    public int timer = 0;
    public int timerStep = 0;
    /**
     * In state 2 the timer wraps once timer / 100 reaches this, so with 2 it cycles 0, 50, 100,
     * 150.
     */
    public int timerLimit = 2;
    /**
     * Cell width of the normal strip; altWidth is the cell width of the riled and state-3 images.
     */
    public int width = 37;
    public int altWidth = 41;
    public int height = 46;
    /**
     * Horizontal shift of the hold recoil; paint steps it from -5 toward 0 and restarts it at -5
     * after each hit.
     */
    public int recoilOffset = 0;
    /**
     * End of the riled window, compared with screen.currentTime and so in the same units.
     */
    public long cooldownUntil = 0L;
    public int frameIndex = 0;
    public int frame = 0;
    /**
     * Hits still to land in the current hold; update sets it to 7 when the hold starts.
     */
    public int hitsLeft = 0;
    public int dashCount = 0;
    public int dashSpeed = 0;
    /**
     * Candidate x that moveStep computes before the wall and ground probes accept it.
     */
    public int nextX = 0;

    public Crawler(int x, int y, GameScreen screen) {
        // Passes kind 5 and the size pair SIZES[10], SIZES[11] to Enemy; the crawler then starts
        // in state 2 facing right.
        super(x, y, Sprites.SIZES[10], Sprites.SIZES[11], 5, screen);
        health = 100;
        setState(2);
        direction = 1;
        // Starting at -5 makes the first hold cycle as long as the later ones.
        recoilOffset = -5;
    }

    public final void paint(Graphics g) {
        placeOnScreen();

        switch (state) {
            case 1:
                // Runs on every paint, so the player stays frozen for as long as the crawler is in
                // state 1.
                this.screen.player.controllable = false;
                g.setClip(this.screenX - this.width / 2 + shakeX + recoilOffset * direction, screenY - height + shakeY, this.width, height);
                g.drawImage(this.screen.crawlerFrames[frameIndex], this.screenX - this.width / 2 + shakeX, screenY - height + shakeY, 0);
                g.setClip(0, 0, 128, 116);
                // The icon alternates between two images each time screen.animTick / 100 changes
                // parity.
                g.drawImage(this.screen.overheadIcons[this.screen.animTick / 100 & 1], this.screenX, screenY - height - 5, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(0, 0, 128, 116);
                break;
            case 2:
                if (cooldownUntil < this.screen.currentTime) {
                    // The state-2 timer wraps at 200, so frame is 0 or 1 here; the cap at 6 only
                    // matters for larger limits.
                    frame = timer / 100;
                    if (frame > 6) {
                        frame = 6;
                    }

                    // The clip exposes one cell of the strip, and shifting the image left by frame
                    // * width brings the chosen cell into it.
                    g.setClip(this.screenX - this.width / 2 + shakeX, screenY - height + shakeY, this.width, height);
                    g.drawImage(this.screen.crawlerFrames[frameIndex], this.screenX - this.width / 2 - frame * this.width + shakeX, screenY - height + shakeY, 0);
                    g.setClip(0, 0, 128, 116);
                } else {
                    // During the cooldown the wider altWidth image at crawlerFrames[2 + frameIndex]
                    // is drawn.
                    frame = timer / 100;
                    if (frame != 0) {
                        if (frame == 2) {
                            shakeY -= 2;
                        }

                        frame = 1;
                    }

                    // Whatever the timer holds, the riled image always shows cell 0.
                    frame = 0;
                    g.setClip(this.screenX - this.altWidth / 2 + shakeX, screenY - height + shakeY, this.altWidth, height);
                    g.drawImage(this.screen.crawlerFrames[2 + frameIndex], this.screenX - this.altWidth / 2 - frame * this.altWidth + shakeX, screenY - height + shakeY, 0);
                    g.setClip(0, 0, 128, 116);
                }
                break;
            case 3:
                frame = timer / 100;
                if (frame > 5) {
                    frame = 5;
                }

                frame = 0;
                g.setClip(this.screenX - this.altWidth / 2 + shakeX, screenY - height + shakeY, this.altWidth, height);
                // State 3 draws from patrollerFrames[1] with cell 0.
                g.drawImage(this.screen.patrollerFrames[1][frameIndex], this.screenX - this.altWidth / 2 - frame * this.altWidth + shakeX, screenY - height + shakeY, 0);
                g.setClip(0, 0, 128, 116);
                break;
            case 111:
                // Holding the player: every completed recoil cycle hurts and pushes the player
                this.screen.player.controllable = false;
                g.setClip(this.screenX - this.width / 2 + shakeX + recoilOffset * direction, screenY - height + shakeY, this.width, height);
                g.drawImage(this.screen.crawlerFrames[frameIndex], this.screenX - this.width / 2 + shakeX + recoilOffset * direction, screenY - height + shakeY, 0);
                // A cycle takes 5 paints (-5 up to 0). With hitsLeft at 7 the hold lasts 35
                // paints and lands 7 hits of 4, paced by paint rather than update.
                if (recoilOffset < 0) {
                    ++recoilOffset;
                    if (recoilOffset == 0) {
                        recoilOffset = -5;
                        // player.facing is set from the crawler's frameIndex: 0 (direction 1)
                        // gives 1, and 1 gives 0.
                        if (frameIndex == 0) {
                            this.screen.player.facing = 1;
                        } else {
                            this.screen.player.facing = 0;
                        }

                        this.screen.player.takeHit(4);
                        // After every hit the player is pinned 10 world pixels ahead of the
                        // crawler, so it stays inside the hold.
                        this.screen.player.worldX = worldX + direction * 10;
                        --hitsLeft;
                        // A killing hit ends the hold early and returns control; the hitsLeft
                        // check below still runs in the same paint.
                        if (this.screen.player.health <= 0) {
                            setState(2);
                            this.screen.player.controllable = true;
                        }

                        if (hitsLeft == 0) {
                            setState(2);
                            this.screen.player.controllable = true;
                            // After the last hit the player is bounced and knocked back along the
                            // crawler's direction. The crawler then turns, so the next touch test
                            // probes the other side.
                            this.screen.player.bounce(-6);
                            this.screen.player.knockbackDirection = direction;
                            direction = -direction;
                        }
                    }
                }

                g.setClip(0, 0, 128, 116);
                break;
            default:
                g.setClip(0, 0, 128, 116);
        }

    }

    public final void update() {
        // Direction 1 picks image 0 and -1 picks image 1; direction 0 leaves the last choice in
        // place.
        if (direction == -1) {
            frameIndex = 1;
        }

        if (direction == 1) {
            frameIndex = 0;
        }

        switch (state) {
            case 2:
                timerStep = 50;
                // Checked before the step, so this is the update that brings the timer to 200,
                // where it wraps below.
                if (timer + timerStep == 200) {
                    // The strike fires only inside the riled window and when not shaking. It
                    // probes 17 screen pixels ahead and 28 above screenY, deals 20 damage and
                    // places the hit effect 19 pixels ahead.
                    if (shakeTimer == 0 && cooldownUntil > this.screen.currentTime && this.screen.player.hitTest(screenX + direction * 17, screenY - 28)) {
                        this.screen.player.bounce(-6);
                        this.screen.player.knockbackDirection = direction;
                        this.screen.player.hurt(20);
                        this.screen.effectX = screenX + direction * 19;
                        this.screen.effectY = screenY - 28;
                        this.screen.effectTimer = 1;
                    }
                }

                // A touch 10 pixels ahead starts the hold. setState clears timer, and hitsLeft
                // sets the number of recoil cycles.
                if (this.screen.player.hitTest(screenX + direction * 10, screenY - 28)) {
                    setState(111);
                    hitsLeft = 7;
                    return;
                }

                // A shake freezes the timer, which also holds back the wrap and the strike.
                if (shakeTimer == 0) {
                    timer += timerStep;
                }

                // With timerLimit 2 and a step of 50, the timer wraps after 4 updates (50,
                // 100, 150, 200, then 0). A limit above 5 ends the enemy with state 4 instead.
                if (timer / 100 == timerLimit) {
                    if (timerLimit > 5) {
                        removed = true;
                        setState(4);
                    }

                    timer = 0;
                    return;
                }

                if (dashCount > 0 && timer >= 400) {
                    --dashCount;
                    worldX += dashSpeed * 3;
                }

                // Walking happens on every state-2 update that did not return above; moveStep
                // itself does nothing while shaking.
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

                // The timer reaches 200 on the fourth update, so the strike lands once per swing,
                // also when a shake holds the timer there. State 2 resumes at 300, after the sixth
                // update.
                if (timer == 200 && shakeTimer == 0) {
                    // This is the same 20-damage strike as in state 2, but probed 19 pixels ahead
                    // instead of 17.
                    if (this.screen.player.hitTest(screenX + direction * 19, screenY - 28)) {
                        this.screen.player.bounce(-6);
                        this.screen.player.knockbackDirection = direction;
                        this.screen.player.hurt(20);
                        this.screen.effectX = screenX + direction * 19;
                        this.screen.effectY = screenY - 28;
                        this.screen.effectTimer = 1;
                    }
                }

                moveStep(direction);
                if (timer / 100 == 3) {
                    setState(2);
                    timer = 0;
                }
        }

    }

    public final void setState(int newState) {
        // Clearing timer first makes every state change start its frames and wrap count from zero.
        timer = 0;
        super.setState(newState);
    }

    public final void takeHit(int damage) {
        // Hits are ignored once health is gone or the crawler is in state 1, so die and its 100
        // points run only once.
        if (health > 0 && state != 1) {
            // Each hit restarts the riled window 5000 after currentTime. While it is open,
            // moveStep takes 3-pixel steps, paint uses the wide image and the state-2 strike is
            // armed.
            cooldownUntil = this.screen.currentTime + 5000L;
            // Turns toward the player when hit from behind; at equal x the direction is kept.
            if (this.screen.player.worldX > worldX && direction == -1) {
                direction = 1;
            }

            if (this.screen.player.worldX < worldX && direction == 1) {
                direction = -1;
            }

            // While shakeTimer is above zero, the timer and moveStep hold still.
            shakeTimer = 10;
            health -= damage;
            if (health <= 0) {
                die();
            }

        }
    }

    public final void die() {
        setState(1);
        this.screen.addScore(100);
        this.screen.deadline = this.screen.currentTime + 2000L;
    }

    private void moveStep(int dir) {
        // dir only gates the move; the step itself uses the direction field, so passing 0 leaves
        // the crawler in place.
        if (dir != 0) {
            if (shakeTimer <= 0) {
                nextX = worldX;
                if (cooldownUntil < this.screen.currentTime) {
                    nextX += direction * 2;
                } else {
                    nextX += direction * 3;
                }

                // The crawler turns instead of moving if the probe just past its leading edge
                // finds a wall at worldY - 1, unless tileValue is 45, or finds no ground at worldY
                // + 5. For example, with worldX 100, direction 1 and boundsWidth 20, nextX is 102
                // and the probe x is 102 + 10 + 1 = 113.
                if (this.screen.isBlocked(nextX + direction * boundsWidth / 2 + direction, worldY - 1) != 0 && this.screen.tileValue != 45 || this.screen.isBlocked(nextX + direction * boundsWidth / 2 + direction, worldY + 5) == 0) {
                    direction = -direction;
                    return;
                }

                worldX = nextX;
            }

        }
    }
}
