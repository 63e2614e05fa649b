/*
 * Each update first moves the player sideways: knockback takes priority, then the keys unless
 * stunned or dead. fall then handles vertical motion and landing. After that, update either counts
 * the death down toward respawn or probes feet and head with touch and lands the swing. Tile tests
 * go through screen.isBlocked, after which touch reads the tile from tileValue and its cell from
 * queryCol and queryRow. posX and posY, the centre of the bounds, are refreshed after every move.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player. It walks by moveDir, falls under gravity, jumps from the ground and swings at what
 * stands in front of it. Its life points are health, 100 when full; at 0 it lies dead (state 4)
 * and then starts again at its start with a life less, or ends the run when none is left.
 */
public final class PlayerSprite extends Enemy implements Sprites {
    public int moveDir = 0;
    public boolean controllable = true;
    public int knockbackDirection = 0;
    public int knockbackTimer = 0;
    public boolean canHit = false;
    public int posX;
    public int posY;
    public int stunTimer = 0;
    public int slowTimer = 0;
    public int velocityY = 0;
    public boolean onGround = false;
    public int swingTimer = 0;
    public int deadTimer = 0;
    public int startX;
    public int startY;
    public int width = 20;
    public int height = 32;

    /**
     * levelType is taken as buildLevel hands it; the player plays the same in both types.
     */
    public PlayerSprite(int x, int y, int levelType, GameScreen screen) {
        super(x, y, Sprites.SIZES[0], Sprites.SIZES[1], 0, screen);
        startX = x;
        startY = y;
        health = 100;
        setState(2);
        posX = worldX;
        // posY is the middle of the bounds: with feet at worldY and 30 px of height, it is 15 px
        // above the feet.
        posY = worldY - boundsHeight / 2;
    }

    public final void paint(Graphics g) {
        placeOnScreen();

        // Rows: 0 walking (4 frames), 1 in the air, 2 swinging, 3 hurt or dead.
        int row = 0;
        int frame = 0;
        // A shake takes priority over swing and air, so while hurt the player always shows row 3.
        if (state == 4 || shakeTimer > 0) {
            row = 3;
        } else if (swingTimer > 0) {
            row = 2;
        } else if (!onGround) {
            row = 1;
        } else {
            // animTimer steps 0, 50 .. 350, so the walking frame runs 0..3, each held for two
            // updates.
            frame = animTimer / 100;
        }

        g.setClip(screenX - width / 2 + shakeX, screenY - height + shakeY, width, height);
        // Shifting by frame * width brings the wanted 20 px frame under the clip. playerFrames is
        // indexed by row and facing, where 0 is right and 1 is left.
        g.drawImage(screen.playerFrames[row][facing], screenX - width / 2 - frame * width + shakeX, screenY - height + shakeY, 0);
        g.setClip(0, 0, 128, 116);
    }

    public final void update() {
        // A knockback carries the player whatever the keys say. A stun stops walking, and slowness
        // cuts it to 1 px per update.
        int step = 0;
        // Example: knockbackDirection -1 gives step -3 for each of the 8 updates bounce sets, 24
        // px in all.
        if (knockbackTimer > 0) {
            --knockbackTimer;
            step = knockbackDirection * 3;
        } else if (controllable && state != 4 && stunTimer <= 0) {
            step = moveDir * (slowTimer > 0 ? 1 : 3);
        }

        // The timers count down after the step is chosen, so a stun of n blocks walking for
        // exactly n updates.
        if (stunTimer > 0) {
            --stunTimer;
        }

        if (slowTimer > 0) {
            --slowTimer;
        }

        // Facing follows the keys even during a stun or knockback, so a stunned player can still
        // turn round.
        if (controllable && state != 4 && moveDir != 0) {
            facing = moveDir > 0 ? 0 : 1;
        }

        // Only the leading edge is probed; platforms (45) do not stop a sideways move.
        if (step != 0 && !wallAt(worldX + step + (step > 0 ? 1 : -1) * boundsWidth / 2)) {
            worldX += step;
        }

        fall();

        // Walking on the ground cycles the timer; standing, jumping or falling resets it to frame
        // 0.
        animTimer = step != 0 && onGround ? (animTimer + 50) % 400 : 0;

        if (state == 4) {
            // takeHit sets deadTimer to 20, so respawn comes on the 20th update after death.
            --deadTimer;
            if (deadTimer == 0) {
                respawn();
            }
        } else {
            // The probes sit 5 px inside the feet and 5 px inside the head, so a pick-up or hazard
            // is caught at either end of the body.
            touch(worldX, worldY - 5);
            touch(worldX, worldY - boundsHeight + 5);

            // The swing lands at most once: hitSpritesAt clears canHit when it hits.
            if (swingTimer > 0) {
                --swingTimer;
                if (canHit) {
                    // The strike point is 14 px ahead of the centre at half height, converted to
                    // screen coordinates as hitSpritesAt takes them.
                    screen.hitSpritesAt(worldX - screen.cameraX + (facing == 0 ? 14 : -14), worldY - screen.cameraY - boundsHeight / 2, 10);
                }
            }
        }

        posX = worldX;
        posY = worldY - boundsHeight / 2;
    }

    /**
     * Only from the ground. velocity is in px per update, negative upward.
     */
    public final void jump(int velocity) {
        // In the air the call is ignored, so there is no second jump before landing.
        if (controllable && onGround) {
            velocityY = velocity;
            onGround = false;
        }
    }

    public final void fire() {
        // A new swing starts only after the last one's 6 updates are over; canHit re-arms it for a
        // single landing.
        if (controllable && swingTimer == 0) {
            swingTimer = 6;
            canHit = true;
        }
    }

    /**
     * Throws the player up at any time; for 8 updates it is carried 3 px per update in
     * knockbackDirection, which the caller sets after this call.
     */
    public final void bounce(int velocity) {
        // Unlike jump, this ignores onGround and controllable, so a hazard can throw the player
        // from any state.
        velocityY = velocity;
        onGround = false;
        knockbackTimer = 8;
    }

    /**
     * A strike: the damage, with the player shaking as a struck enemy does.
     */
    public final void hurt(int damage) {
        // The takeHit override below sets no shake, unlike Enemy's, so hurt sets it here.
        shakeTimer = 7;
        takeHit(damage);
    }

    /**
     * The dead take no more damage. The last life icon blinks while the player lies dead.
     */
    public final void takeHit(int damage) {
        if (state == 4) {
            return;
        }

        health -= damage;
        // Health can drop below 0, for example 4 - 10 = -6; respawn sets it back to 100.
        if (health <= 0) {
            setState(4);
            deadTimer = 20;
            screen.flashTimer = 20;
        }
    }

    /**
     * Screen coordinates, as the enemies' probes pass them. The dead are not hit.
     */
    public final boolean hitTest(int x, int y) {
        return state != 4 && overlaps(x, y);
    }

    private void respawn() {
        // livesLeft counts the lives in reserve. At 0 the run moves to screen 121, and the player
        // stays in state 4 since deadTimer has already passed 0.
        if (screen.livesLeft == 0) {
            screen.setScreen(121);
            return;
        }

        --screen.livesLeft;
        // Everything a death could carry over is reset here. moveDir, facing and swingTimer keep
        // their values.
        health = 100;
        worldX = startX;
        worldY = startY;
        velocityY = 0;
        knockbackTimer = 0;
        stunTimer = 0;
        slowTimer = 0;
        setState(2);
    }

    /**
     * Moves velocityY pixels, one at a time so that no tile is passed through, then lets gravity
     * act, up to 10 px per update. A platform (45) is landed on only from above its top edge, and
     * is jumped through from below.
     */
    private void fall() {
        // Downward moves go one pixel at a time while nothing is underfoot, so a 10 px fall stops
        // on the first floor row.
        for (int i = velocityY; i > 0 && !standing(); i--) {
            ++worldY;
        }

        // Upward moves stop at the first solid pixel above the head; platforms aren't solid, so
        // the jump passes through them.
        for (int i = velocityY; i < 0; i++) {
            if (solidAt(worldX, worldY - boundsHeight - 1)) {
                velocityY = 0;
                break;
            }

            --worldY;
        }

        // velocityY >= 0 keeps a rising player from counting as landed while passing a platform's
        // top row.
        onGround = velocityY >= 0 && standing();
        if (onGround) {
            velocityY = 0;
        } else if (velocityY < 10) {
            ++velocityY;
        }
    }

    /**
     * The feet stand on the floor's first row of pixels, where buildLevel puts every sprite.
     */
    private boolean standing() {
        // Example: for a platform filling y 360..379, feet at 360 stand, but feet at 365, reached
        // from below, do not.
        return blocked(worldX, worldY) && (screen.tileValue != 45 || worldY % 20 == 0);
    }

    /**
     * Probes the column at x every 10 px from the feet to the head.
     */
    private boolean wallAt(int x) {
        // Example: with feet at 380 and boundsHeight 30, rows 379, 369 and 359 are probed; the
        // head's top rows are not.
        for (int y = worldY - 1; y > worldY - boundsHeight; y -= 10) {
            if (solidAt(x, y)) {
                return true;
            }
        }

        return false;
    }

    private boolean solidAt(int x, int y) {
        // Platforms count as open for walls and ceilings; only standing treats them as floor.
        return blocked(x, y) && screen.tileValue != 45;
    }

    /**
     * isBlocked, with tileValue cleared first: outside the world isBlocked leaves it as the last
     * probe set it.
     */
    private boolean blocked(int x, int y) {
        screen.tileValue = 0;
        return screen.isBlocked(x, y) != 0;
    }

    /**
     * Acts on the tile at (x, y): pick-ups and letters are taken off the map, spike balls (94)
     * and flames (126) hurt and throw the player off them, and a spike ball starts spinning.
     */
    private void touch(int x, int y) {
        // Only open tiles are acted on. A tile that blocks is floor or wall and is left alone.
        if (blocked(x, y)) {
            return;
        }

        // tileValue, queryCol and queryRow still describe the probe just made, so the tile's cell
        // can be changed in place.
        int tile = screen.tileValue;
        switch (tile) {
            case 53:
                ++screen.livesLeft;
                break;
            case 56:
                // The timed effects run 10000 ms from now, so taking another restarts the time
                // rather than adding to it.
                screen.invincibleUntil = screen.currentTime + 10000L;
                break;
            case 57:
                screen.bonusUntil = screen.currentTime + 10000L;
                break;
            case 63:
                ++screen.keysCollected;
                // Only the fourth key clears the temporary tiles; later keys just raise the count.
                if (screen.keysCollected == 4) {
                    screen.clearTemporaryTiles();
                }
                break;
            case 94:
                // Only a cell at 3 moves to 4, so later touches leave it alone. The case then
                // falls into 126 for the damage.
                if (screen.collisionMap[screen.queryCol][screen.queryRow] == 3) {
                    screen.collisionMap[screen.queryCol][screen.queryRow] = 4;
                }
            case 126:
                // A hazard hurts once per knockback, which carries the player off it.
                if (knockbackTimer == 0) {
                    bounce(-6);
                    // The throw is away from the tile's centre. Example: in column 22 the centre
                    // is 450, so a touch at x 447 throws the player left.
                    knockbackDirection = x < screen.queryCol * 20 + 10 ? -1 : 1;
                    hurt(10);
                }
                // Returns before clearTile, so hazards stay on the map.
                return;
            default:
                // Letters A..Z (65..90) open dialog 0..25 and are then removed; for example 67
                // opens dialog 2. Any other open tile is ignored.
                if (tile < 65 || tile > 90) {
                    return;
                }

                screen.clearTile(x, y);
                screen.openDialog(tile - 65);
                return;
        }

        // Only the pick-ups above reach this line, and they leave the map once taken.
        screen.clearTile(x, y);
    }
}
