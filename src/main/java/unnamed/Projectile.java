/*
 * Small 4x4 shot whose behavior is chosen by kind: 13 flies straight, 14 climbs with growing
 * speed, and 15 arcs up and then falls. Each update moves the shot, checks whether it should be
 * removed and tests the player's hit box in screen coordinates. paint draws the image for the kind
 * at the world position minus the camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Enemy implements Sprites {
    /**
     * For kind 14 this is in hundredths of a pixel; for kind 15 it is whole pixels per update. In
     * both, negative values move the shot up.
     */
    public int velocityY = 0;

    public Projectile(int x, int y, int kind, int direction, GameScreen screen) {
        super(x, y, 4, 4, kind, screen);
        setState(2);
        switch (this.kind) {
            case 13:
                this.direction = direction;
                break;
            case 14:
                animTimer = 0;
                velocityY = 0;
                break;
            case 15:
                velocityY = -5;
        }

        // direction is stored for every kind after the switch.
        this.direction = direction;
    }

    public final void update() {
        switch (kind) {
            case 13:
                worldX += direction * 3;
                // Hitting a wall ends the shot and spawns particles at its screen position.
                if (screen.isBlocked(worldX, worldY) != 0) {
                    removed = true;
                    screen.spawnParticles(worldX - screen.cameraX, worldY - screen.cameraY, 0, 1, 1, 5);
                    return;
                }

                // Passing 10 pixels beyond the screen edge it travels toward removes the shot, but
                // the hit test below still runs in this update.
                if (worldX < screen.cameraX - 10 && direction == -1 || worldX > screen.cameraX + 128 + 10 && direction == 1) {
                    removed = true;
                }

                // hitTest takes screen coordinates, hence the camera offset.
                if (screen.player.hitTest(worldX - screen.cameraX, worldY - screen.cameraY)) {
                    removed = true;
                    screen.spawnParticles(worldX - screen.cameraX, worldY - screen.cameraY, 0, 1, 1, 5);
                    screen.player.takeHit(15);
                    return;
                }

                return;
            case 14:
                if (direction == -1) {
                    facing = 1;
                }

                if (direction == 1) {
                    facing = 0;
                }

                if (worldX < screen.cameraX - 10 || worldX > screen.cameraX + 128 + 10) {
                    removed = true;
                }

                if (worldY < screen.cameraY - 116) {
                    removed = true;
                }

                // Cells 0 to 3 play once; after that, 400 drops back to 200, so cells 2 and 3
                // loop.
                animTimer += 50;
                if (animTimer / 100 == 4) {
                    animTimer = 200;
                }

                // Integer division truncates, so velocities from 0 to -80 leave worldY unchanged.
                // The shot then speeds up by 0.2 pixels per update until it is held at -1000,
                // which is 10 pixels per update.
                worldY += velocityY / 100;
                velocityY -= 20;
                // Once at that speed, the shot stops drifting sideways and climbs straight up.
                if (velocityY / 100 == -10) {
                    velocityY = -1000;
                } else {
                    worldX += direction * 3;
                }

                if (screen.player.hitTest(worldX - screen.cameraX, worldY - screen.cameraY)) {
                    screen.player.takeHit(5);
                    // The stun is started only when the player is not already stunned, so repeated
                    // hits do not extend it.
                    if (screen.player.stunTimer <= 0) {
                        screen.player.stunTimer = 40;
                    }

                    removed = true;
                    return;
                }

                return;
            case 15:
                // Starting at -5, the shot rises 5, 4, 3, 2 and 1 pixels, pauses for one update,
                // then falls faster each update up to 10 pixels.
                worldY += velocityY;
                ++velocityY;
                if (velocityY > 10) {
                    velocityY = 10;
                }

                if (screen.isBlocked(worldX, worldY) != 0) {
                    removed = true;
                    screen.spawnParticles(worldX - screen.cameraX, worldY - screen.cameraY, 0, 0, 1, 5);
                    return;
                }

                if (screen.player.hitTest(worldX - screen.cameraX, worldY - screen.cameraY)) {
                    removed = true;
                    screen.spawnParticles(worldX - screen.cameraX, worldY - screen.cameraY, 0, 0, 1, 5);
                    screen.player.takeHit(10);
                    // slowTimer is set outright to 80, so every hit restarts it at the full value.
                    screen.player.slowTimer = 80;
                    return;
                }
        }

    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 116);
        switch (kind) {
            case 13:
                // Kinds 13 and 15 draw a single image centered on the position; kind 14 clips a
                // 19x17 cell from the strip for its facing.
                g.drawImage(screen.levelShotImage, worldX - screen.cameraX, worldY - screen.cameraY, Graphics.VCENTER | Graphics.HCENTER);
                return;
            case 14:
                g.setClip(worldX - screen.cameraX - 9, worldY - screen.cameraY - 8, 19, 17);
                g.drawImage(screen.risingShotFrames[facing], worldX - screen.cameraX - 9 - 19 * (animTimer / 100), worldY - screen.cameraY - 8, 0);
                return;
            case 15:
                g.drawImage(screen.droppedShotImage, worldX - screen.cameraX, worldY - screen.cameraY, Graphics.VCENTER | Graphics.HCENTER);
                break;
            default:
        }
    }
}
