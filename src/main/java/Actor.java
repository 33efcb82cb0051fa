import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game entity with position, animation, health and save/load support.
 */
public class Actor
implements Constants {

    public byte state;
    public byte type;
    public byte direction;
    /**
     * Positions are 16.16 fixed point, so x >> 16 is the pixel.
     */
    int x;
    int y;
    int velX;
    int velY;
    /**
     * Heading angle, 16.16 fixed-point radians.
     */
    int angle;
    int frameIndex;
    /**
     * Index of the current animation in frameSequences.
     *
     * @see setAnimation
     */
    int animIndex;
    int frameTimer;
    int lifeTimer;
    int healthPercent;
    int weaponIndex;
    public static Image[][] imageSets = {
        null, null, null, null, null, null
    };
    Image shadowImage;
    Image markerImage;
    Image effectImage;
    Image[] images;
    byte[][] frameSequences;
    byte[] frameStarts;
    byte[] frameImageIndex;
    short[][] regionTable;
    byte offsetX[];
    byte offsetY[];
    /**
     * This is the half-size of the collision box in pixels.
     */
    int collisionX;
    int collisionY;
    int attackRanges[] = null;

    /**
     * Creates an actor at the given position.
     */
    public Actor(int x, int y, byte direction) {
        this.state = 0;
        this.type = -1;
        this.direction = 0;
        this.x = 0;
        this.y = 0;
        this.velX = 0;
        this.velY = 0;
        this.angle = 0;
        this.frameIndex = 0;
        this.animIndex = 0;
        this.frameTimer = 0;
        this.lifeTimer = 0;
        this.healthPercent = 100;
        this.weaponIndex = 0;
        this.collisionX = 1;
        this.collisionY = 1;
        this.attackRanges = null;
        this.x = x;
        this.y = y;
        this.direction = direction;
        loadImages();
        updateAngle();
        weaponIndex = MainCanvas.random.nextInt() & 1;
    }

    /**
     * Loads an actor written by save().
     */
    public Actor(DataInputStream dInput, byte type) throws IOException {
        this.state = 0;
        this.type = -1;
        this.direction = 0;
        this.x = 0;
        this.y = 0;
        this.velX = 0;
        this.velY = 0;
        this.angle = 0;
        this.frameIndex = 0;
        this.animIndex = 0;
        this.frameTimer = 0;
        this.lifeTimer = 0;
        this.healthPercent = 100;
        this.weaponIndex = 0;
        this.collisionX = 1;
        this.collisionY = 1;
        this.attackRanges = null;
        this.type = type;
        this.x = dInput.readInt();
        this.y = dInput.readInt();
        this.velX = dInput.readInt();
        this.velY = dInput.readInt();
        this.angle = dInput.readInt();
        this.direction = dInput.readByte();
        this.state = dInput.readByte();
        this.healthPercent = dInput.readInt();
        this.weaponIndex = dInput.readInt();
        this.animIndex = dInput.readInt();
        this.frameIndex = dInput.readInt();
        this.frameTimer = dInput.readInt();
        this.lifeTimer = dInput.readInt();
        // The angle comes from the stream rather than updateAngle, and weaponIndex is not randomised
        // again, so a loaded actor keeps its saved heading and weaponIndex.
        loadImages();
    }

    /**
     * The caller reads the type byte and passes it to the loading constructor. Every later field
     * must keep the same order and width as the reads there.
     */
    public void save(DataOutputStream dOutput) throws IOException {
        dOutput.writeByte(type);
        dOutput.writeInt(x);
        dOutput.writeInt(y);
        dOutput.writeInt(velX);
        dOutput.writeInt(velY);
        dOutput.writeInt(angle);
        dOutput.writeByte(direction);
        dOutput.writeByte(state);
        dOutput.writeInt(healthPercent);
        dOutput.writeInt(weaponIndex);
        dOutput.writeInt(animIndex);
        dOutput.writeInt(frameIndex);
        dOutput.writeInt(frameTimer);
        dOutput.writeInt(lifeTimer);
    }

    final void loadImages() {
        images = null;
        if (shadowImage == null) {
            shadowImage = MainCanvas.loadImage(139927, 145, 0);
        }
        if (markerImage == null) {
            markerImage = MainCanvas.loadImage(140215, 224, 0);
        }
        if (effectImage == null) {
            effectImage = MainCanvas.loadImage(168498, 313, 0);
        }
    }

    public final void setAnimation(int index) {
        frameIndex = 0;
        animIndex = index;
        // Every frame lasts 120 dt units.
        frameTimer = 120;
    }

    /**
     * Advances the current animation; returns true when it has run past its last frame.
     */
    public final boolean advance(int dt, boolean loop, int loopFrame) {
        // At most one frame step happens per call. Adding 120 back keeps the leftover time: a
        // timer of 30 with dt 50 leaves 100.
        frameTimer -= dt;
        if (frameTimer < 0) {
            frameTimer += 120;
            frameIndex++;
            if (frameIndex >= frameSequences[animIndex].length) {
                // With loop set, the animation restarts at frame loopFrame. Otherwise it holds on the
                // last frame and returns true again every 120 units.
                frameIndex = loop ? loopFrame : frameSequences[animIndex].length - 1;
                return true;
            }
        }
        return false;
    }

    /**
     * The main drawing method for actor.
     */
    public final void draw(Graphics g) {
        byte imageId = frameSequences[animIndex][frameIndex];
        // A negative id is an empty frame, and nothing is drawn, shadow included.
        if (imageId < 0) {
            return;
        }
        byte imageSet = frameImageIndex[imageId];
        Image image = images[imageSet];
        // frameStarts holds the first image id of each set, so this is the region index inside
        // the set. regionTable lists region start rows, with the next entry as the end, so each
        // table needs one more entry than it has regions.
        int regionId = imageId - frameStarts[imageSet];
        short regionStart = regionTable[imageSet][regionId];
        short regionEnd = regionTable[imageSet][regionId + 1];
        int imgWidth = image.getWidth();
        int imgHeight = regionEnd - regionStart;
        int pivotX = offsetX[imageId] + (imgWidth / 2);
        byte pivotY = offsetY[imageId];
        int screenX = (x >> 16) - Camera.scrollX;
        int screenY = ((y >> 16) - Camera.scrollY) + Camera.offsetY;
        // Frames are culled against the 240×320 screen with a margin of one frame width or height.
        if (screenX + imgWidth >= 0 && screenX - imgWidth <= 240 && screenY + imgHeight >= 0 && screenY - imgHeight <= 320) {
            if (state != HERO_S_DEAD) {
                g.drawImage(shadowImage, screenX + 0, screenY + 8, 3);
            }
            if (type == 1) {
                // Markers and anchors are stored as (x, y) byte pairs and rotate with the
                // direction. Cases 4-7 repeat 0-3.
                byte markerX = ANIM_MARKER_POINTS[animIndex][(frameIndex << 1)];
                byte markerY = ANIM_MARKER_POINTS[animIndex][(frameIndex << 1) + 1];
                byte anchorX = FRAME_MARKER_POINTS[(imageId << 1)];
                byte anchorY = FRAME_MARKER_POINTS[(imageId << 1) + 1];
                switch (direction) {
                case 0:
                    g.drawLine(screenX + markerX, screenY + markerY, screenX + anchorX, screenY + anchorY);
                    g.drawImage(markerImage, screenX + markerX, screenY + markerY, 3);
                    break;
                case 1:
                    g.drawLine(screenX - markerX, screenY - markerY, screenX - anchorX, screenY - anchorY);
                    g.drawImage(markerImage, screenX - markerX, screenY - markerY, 3);
                    break;
                case 2:
                    g.drawLine(screenX + markerY, screenY - markerX, screenX + anchorY, screenY - anchorX);
                    g.drawImage(markerImage, screenX + markerY, screenY - markerX, 3);
                    break;
                case 3:
                    g.drawLine(screenX - markerY, screenY + markerX, screenX - anchorY, screenY + anchorX);
                    g.drawImage(markerImage, screenX - markerY, screenY + markerX, 3);
                    break;
                case 4:
                    g.drawLine(screenX + markerX, screenY + markerY, screenX + anchorX, screenY + anchorY);
                    g.drawImage(markerImage, screenX + markerX, screenY + markerY, 3);
                    break;
                case 5:
                    g.drawLine(screenX - markerX, screenY - markerY, screenX - anchorX, screenY - anchorY);
                    g.drawImage(markerImage, screenX - markerX, screenY - markerY, 3);
                    break;
                case 6:
                    g.drawLine(screenX + markerY, screenY - markerX, screenX + anchorY, screenY - anchorX);
                    g.drawImage(markerImage, screenX + markerY, screenY - markerX, 3);
                    break;
                case 7:
                    g.drawLine(screenX - markerY, screenY + markerX, screenX - anchorY, screenY + anchorX);
                    g.drawImage(markerImage, screenX - markerY, screenY + markerX, 3);
                }
            }
            if (type == 0) {
                // Type 0 shows effects on frames 1 and 2 of animations 6, 11, 12 and 13. Frame 2
                // uses a later region and nudges the offset by 4 pixels.
                if ((animIndex == 6 || animIndex == 11) && (frameIndex == 1 || frameIndex == 2)) {
                    if (animIndex == 6) {
                        byte effectX = Constants.EFFECT_X[0];
                        int effectY = Constants.EFFECT_Y[0];
                        if (frameIndex == 2) {
                            effectY += 4;
                        }
                        drawFrame(g, effectImage, screenX, screenY, Constants.EFFECT_REGIONS, frameIndex == 2 ? 2 : 0, direction, effectX, effectY);
                    } else {
                        int effectX = Constants.EFFECT_X[1];
                        int effectY = Constants.EFFECT_Y[1];
                        if (frameIndex == 2) {
                            effectX -= 4;
                            effectY += 4;
                        }
                        drawFrame(g, effectImage, screenX, screenY, Constants.EFFECT_REGIONS, frameIndex == 2 ? 5 : 3, direction, effectX, effectY);
                    }
                }
                if ((animIndex == 12 || animIndex == 13) && (frameIndex == 1 || frameIndex == 2)) {
                    if (animIndex == 12) {
                        byte effectX = Constants.EFFECT_X[2];
                        int effectY = Constants.EFFECT_Y[2];
                        if (frameIndex == 2) {
                            effectY += 4;
                        }
                        drawFrame(g, effectImage, screenX, screenY, Constants.EFFECT_REGIONS, frameIndex == 2 ? 2 : 1, direction, effectX, effectY);
                    } else {
                        int effectX = Constants.EFFECT_X[3];
                        int effectY = Constants.EFFECT_Y[3];
                        if (frameIndex == 2) {
                            effectX -= 4;
                            effectY += 4;
                        }
                        drawFrame(g, effectImage, screenX, screenY, Constants.EFFECT_REGIONS, frameIndex == 2 ? 5 : 4, direction, effectX, effectY);
                    }
                }
            }
            // The body is drawn after the effects so it covers them. The clip reset that follows
            // undoes the clip drawFrame leaves for directions 0 and 4.
            drawFrame(g, image, screenX, screenY, regionTable[imageSet], regionId, direction, pivotX, pivotY);
            g.setClip(0, 0, 240, 320);
        }
    }

    public final void drawFront(Graphics g) {
        int screenX = (x >> 16) - Camera.scrollX;
        int screenY = ((y >> 16) - Camera.scrollY) + Camera.offsetY;
        // The bar is skipped unless the actor's anchor point is on screen.
        if (screenX < 0 || screenX > 240 || screenY < 0 || screenY > 320) {
            return;
        }
        g.setColor(type == 0 ? 0x008F : 0x8F0000);
        g.drawRect(screenX, screenY - 16, 16, 3);
        // The fill width scales to 16 pixels, so 50% gives 8.
        g.fillRect(screenX, screenY - 16, (16 * healthPercent) / 100, 3);
    }

    boolean tryMove(int dx, int dy) {
        if (canMove(dx, dy)) {
            x += dx;
            y += dy;
            return true;
        }
        return false;
    }

    /**
     * Checks if a specific move can be performed. Tiles of types 0 and 1 block
     * every actor, tiles of type 7 block all actors but type 0, and other actors
     * that are not in state 5 block by distance.
     */
    final boolean canMove(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            System.out.println("######## can_move(0,0) ");
            return false;
        }
        // Steps over 32 pixels on either axis are refused, as are zero steps.
        if (Math.abs(dy) >> 16 > 32 || Math.abs(dx) >> 16 > 32) {
            System.out.println("######## can_move( > GTiles.TILE_WIDTH, > GTiles.TILE_HEIGHT ) ");
            return false;
        }
        int newX = (x + dx) >> 16;
        int newY = (y + dy) >> 16;
        // These are the four corners of the box ±collisionX, ±collisionY pixels around the new
        // position.
        byte b1 = Camera.tileAt(newX - collisionX, newY - collisionY, LEVEL_TILE_BLOCK);
        byte b2 = Camera.tileAt(newX + collisionX, newY - collisionY, LEVEL_TILE_BLOCK);
        byte b3 = Camera.tileAt(newX - collisionX, newY + collisionY, LEVEL_TILE_BLOCK);
        byte b4 = Camera.tileAt(newX + collisionX, newY + collisionY, LEVEL_TILE_BLOCK);
        if ((b1 == 0 || b1 == 1) || (b2 == 0 || b2 == 1) || (b3 == 0 || b3 == 1) || (b4 == 0 || b4 == 1)) {
            return false;
        }
        if (type != 0 && (b1 == 7 || b2 == 7 || b3 == 7 || b4 == 7)) {
            return false;
        }
        Actor[] actors = GameScreen.sprites;
        // Actors closer than 80% of the box size on both axes block. With the default half-size 1
        // this is 16/10 = 1, so only another actor on the same pixel blocks. Other actors are
        // checked at their current positions, and actors in state 5 never block.
        int minDistX = (collisionX * 2 * 8) / 10;
        int minDistY = (collisionY * 2 * 8) / 10;
        for (int i = 0; i < actors.length; i++) {
            if (this != actors[i]) {
                if (actors[i].state != HERO_S_DEAD) {
                    int otherX = actors[i].x >> 16;
                    int otherY = actors[i].y >> 16;
                    if (Math.abs(otherX - newX) < minDistX && Math.abs(otherY - newY) < minDistY) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Calculates a hypotenuse.
     */
    static final int hypot(int x, int y) {
        return Fixed.sqrt(Fixed.mul(x, x) + Fixed.mul(y, y));
    }

    /**
     * Returns the fixed-point angle of the vector (x, y).
     */
    static int angleTo(int x, int y) {
        // Dropping 8 bits shrinks the values before hypot squares them. Only the ratio to the
        // hypotenuse is used, so this scale does not change the angle.
        int fx = x >> 8;
        int fy = y >> 8;
        int fabsx = Math.abs(fx);
        int fabsy = Math.abs(fy);
        int hyp = Actor.hypot(fabsx, fabsy);
        // Both branches give the angle from the +x axis toward +y, in 0..π/2. Picking the branch
        // by the larger component keeps the acos or asin argument at or below about 0.707, away
        // from the steep end near 1.
        int angle = fabsy < fabsx ? Fixed.asin(Fixed.div(fabsy, hyp)) : Fixed.acos(Fixed.div(fabsx, hyp));
        // 205887 is π and 411774 is 2π in 16.16, so the result lies in 0..2π. For example, (1, 0)
        // gives 0 and (0, 1) gives π/2.
        if (fx < 0) {
            if (fy < 0) {
                angle += 205887;
            }
            else {
                angle = 205887 - angle;
            }
        }
        else if (fy < 0) {
            angle = 411774 - angle;
        }
        return angle;
    }

    /**
     * Directions map to multiples of π/4 in 16.16: 3 is 0, 7 is π/4, 1 is π/2, 5 is 3π/4, 2 is π,
     * 6 is 5π/4, 0 is 3π/2 and 4 is 7π/4. Values outside 0..7 give 0.
     */
    static int angleForDirection(int direction) {
        int angle = 0;
        switch (direction) {
        case 0:
            return 308829;
        case 1:
            return 102943;
        case 2:
            return 205887;
        case 3:
            return 0;
        case 4:
            return 360300;
        case 5:
            return 154414;
        case 6:
            return 257358;
        case 7:
            return 51471;
        }
        return angle;
    }

    /**
     * Updates the angle of rotation.
     */
    final void updateAngle() {
        angle = angleForDirection(direction);
    }

    /**
     * Updates current drawing direction from the angle, so that the animation
     * is rotated accordingly.
     */
    final void updateFacing() {
        byte newDir = direction;
        // 0x6487 is π/8, so this is the π/8 sector of the angle, 0..16. Each direction covers two
        // sectors centred on its angleForDirection value, and 0, 15 and 16 all map to 3. Any other
        // index keeps the old direction.
        switch (Fixed.div(angle, 0x6487) >> 16) {
            case 16:
                newDir = 3;
                break;

            case 0:
                newDir = 3;
                break;

            case 1:
            case 2:
                newDir = 7;
                break;

            case 3:
            case 4:
                newDir = 1;
                break;

            case 5:
            case 6:
                newDir = 5;
                break;

            case 7:
            case 8:
                newDir = 2;
                break;

            case 9:
            case 10:
                newDir = 6;
                break;

            case 11:
            case 12:
                newDir = 0;
                break;

            case 13:
            case 14:
                newDir = 4;
                break;

            case 15:
                newDir = 3;
                break;
        }
        direction = newDir;
    }

    /**
     * Draw single sprite actor to the graphics under specific drawing
     * direction. Drawing depend on whether the object is mirrored,
     * rotated, etc.
     */
    static void drawFrame(Graphics g, Image image, int screenX, int screenY, short[] regionTable, int regionId, int direction, int pivotX, int pivotY) {
        int width = image.getWidth();
        int height = regionTable[regionId + 1] - regionTable[regionId];
        short start = regionTable[regionId];
        // The image is a vertical strip of regions, and directions 4-7 draw like 0-3. Unrotated
        // frames clip to the region and shift the whole image up by start, leaving that clip set.
        // The others use drawRegion with rotation 180 (3), 270 (6) or 90 (5), and move the pivot
        // (pivotX, pivotY) to where it lands in the rotated frame.
        switch (direction) {
        case 0:
        case 4:
            screenX -= pivotX;
            screenY -= pivotY;
            g.setClip(screenX, screenY, width, height);
            g.clipRect(0, 0, 240, 320);
            g.drawImage(image, screenX, screenY - start, 20);
            break;

        case 1:
        case 5:
            g.drawRegion(image, 0, start, width, height, 3, screenX - (width - pivotX), screenY - (height - pivotY), 20);
            break;

        case 2:
        case 6:
            g.drawRegion(image, 0, start, width, height, 6, screenX - pivotY, screenY - (width - pivotX), 20);
            break;

        case 3:
        case 7:
            g.drawRegion(image, 0, start, width, height, 5, screenX - (height - pivotY), screenY - pivotX, 20);
            break;
        }
    }

    /**
     * Decrease life time of current action.
     *
     * @param dt Delta T
     */
    final void decreaseLife(int dt) {
        lifeTimer -= dt;
        if (lifeTimer <= 0) {
            // becomeWreck reloads lifeTimer, so each expiry triggers it only once.
            becomeWreck();
        }
    }

    /**
     * Main kill method.
     */
    final void die() {
        killWithDelay(0x1f40);
    }

    /**
     * Switches the actor to the dying state 4 and awards the kill score.
     *
     * @param delay time until the actor switches to its final state
     */
    final void killWithDelay(int delay) {
        // An actor already dying returns here, so its score is awarded only once.
        if (state == HERO_S_DIE) {
            return;
        }
        healthPercent = 0;
        lifeTimer = delay;
        state = HERO_S_DIE;
        // Directions 4-7 fold to 0-3, which draw identically, and the angle is reset to match.
        if (direction >= ANGLE_NORTHEAST) {
            direction -= ANGLE_NORTHEAST;
        }
        updateAngle();
        setAnimation(3);
        // Type 0 earns no score. KILL_SCORES needs a row per type above 0 and a column per
        // difficulty.
        if (type > 0) {
            GameScreen.levelScore += Constants.KILL_SCORES[type - 1][GameScreen.difficulty];
            GameScreen.updateScoreLabel();
            GameScreen.levelCounts[type - 1]++;
        }
    }

    /**
     * Switches the actor to its final state 5: resets health and counters,
     * spawns an effect near the actor and starts animation 4.
     */
    final void becomeWreck() {
        lifeTimer = Constants.REMOVE_DELAYS[GameScreen.difficulty];
        healthPercent = 0;
        velY = 0;
        velX = 0;
        // nextInt() % 16 adds -15..15 pixels per axis on top of the heading term scaled by 16. The
        // effect takes the direction before the fold below.
        int deltaX = Fixed.cos(angle) * 16 + ((MainCanvas.random.nextInt() % 16) << 16);
        int deltaY = Fixed.sin(angle) * 16 + ((MainCanvas.random.nextInt() % 16) << 16);
        Animation.spawnFirst(x + deltaX, y + deltaY, 4, direction);
        if (direction >= ANGLE_NORTHEAST) {
            direction -= ANGLE_NORTHEAST;
        }
        updateAngle();
        state = HERO_S_DEAD;
        setAnimation(4);
    }

    /**
     * Handles a hit from the given shell: if the actor is visible from the shell,
     * it is killed and an effect is spawned away from the shell.
     *
     * @param shell the shell that hit
     */
    final void onHit(Shell shell) {
        System.out.println("############# hitMine ");
        if (isVisibleFrom(shell.posX, shell.posY)) {
            healthPercent = 0;
            killWithDelay(0x3e8);
            // Subtraction binds before the shift, so these are pixel differences.
            int dx = x - shell.posX >> 16;
            int dy = y - shell.posY >> 16;
            int dist = Fixed.sqrt((dx * dx + dy * dy) << 16);
            // The unit vector is scaled by 1048 in 16.16. Shifted left by 10 in the spawn call,
            // that is about 16 pixels (1048 × 1024 / 65536 ≈ 16.4), placing the effect beyond the
            // actor on the side away from the shell. spread (-2..2) adds multiples of about 4
            // pixels built from the swapped components.
            int dirX = Fixed.mul(Fixed.div(dx << 16, dist), 1048);
            int dirY = Fixed.mul(Fixed.div(dy << 16, dist), 1048);
            int spread = MainCanvas.random.nextInt() % 3;
            Animation.spawnPooled(x + (dirX << 10) + ((dirY << 8) * spread), y + (dirY << 10) + ((dirX << 8) * spread), dirX << 1, dirY << 1, 2, direction, 0);
            if (type == 0) {
                SoundManager.play(SND_HERO_HIT);
            }
        }
    }

    /**
     * Walks the line from the actor to the given point and returns false
     * if a tile of type 0 lies on it.
     */
    final boolean isVisibleFrom(int targetX, int targetY) {
        int dx = targetX - x;
        int dy = targetY - y;
        int steps;
        if (Math.abs(dx) > Math.abs(dy)) {
            // The line is sampled every 16 pixels along the longer axis, so 80 pixels gives 5
            // steps. Under 16 pixels there are no samples and the target counts as visible.
            steps = Math.abs(((dx << 1) >> 5) >> 16);
        } else {
            steps = Math.abs(((dy << 1) >> 5) >> 16);
        }
        if (steps == 0) {
            return true;
        }
        int stepX = dx / steps;
        int stepY = dy / steps;
        int px = x;
        int py = y;
        for (int i = 0; i < steps; i++) {
            // Only tile type 0 blocks sight, while types 1 and 7, which stop movement, do not.
            // Samples start at the actor and stop short of the target.
            if (0 == Camera.tileAt(px >> 16, py >> 16, LEVEL_TILE_BLOCK)) {
                return false;
            }
            px += stepX;
            py += stepY;
        }
        System.out.println("visibleFrom() -> VISIBLE");
        return true;
    }

}
