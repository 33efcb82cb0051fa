/*
 * Runs a fixed pool of moving projectiles whose positions and velocities are 16.16 fixed point and
 * whose shared image is drawn in one of two frame bands. initPool must run once before spawn,
 * updateAll or renderAll, since those index pool directly. spawn fills a free slot, updateAll
 * moves each active one until it expires, enters a zero tile or reaches the player, and renderAll
 * draws the survivors.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Effect implements Constants
{
  /**
   * Set from shotDamages for the current difficulty each time an Effect is constructed, so the last
   * constructed instance decides the value.
   */
  static byte damage;
  // y размеры спрайта
  public static short[] frameOffsets = spriteOffsets;
  /**
   * Holds 10 slots that are reused; an inactive slot is free for spawn.
   */
  static Effect[] pool;
  public static Image image;

  /**
   * Takes the first inactive slot; when all 10 are active the request is dropped without notice.
   */
  static void spawn(int posX, int posY, int velX, int velY, int direction)
  {
    for (int i=0; i<pool.length; ++i)
    {
      if (pool[i].active) continue;

      pool[i].active = true;
      pool[i].posX = posX;   pool[i].posY = posY;
      pool[i].velX = velX;   pool[i].velY = velY;
      pool[i].direction = direction;

      // Counted down by dt in update; the effect ends once this goes below zero.
      pool[i].life = 3000;
      return;
    }
  }

  static void initPool()
  {
    // The guard keeps existing slots and their state on repeated calls.
    if (pool == null)
    {
      pool = new Effect[10];

      for (int i=0; i<pool.length; ++i)
      {
        // Slots start inactive; each construction also loads the shared image once and refreshes
        // damage.
        pool[i] = new Effect(false);
      }
    }
  }

  static void updateAll(int dt)
  {
    for (int i=0; i<pool.length; ++i)
    {
      if (pool[i].active) pool[i].update(dt);
    }
  }

  static void renderAll(Graphics g)
  {
    for (int i=0; i<pool.length; ++i)
    {
      if (pool[i].active) pool[i].render(g);
    }
  }

  boolean active = true;
  int direction = 0;
  int posX = 0, posY = 0;  // координаты
  int velX = 0, velY = 0;  // скорость
  int life = 0;

  private Effect(boolean active)
  {
    this.active = active;
    if (image == null)
    {
      image = MainCanvas.loadImage(168811, 183, 0);
    }

    damage = shotDamages[GameScreen.difficulty];
  }

  private void update(int dt)
  {
    if (active)
    {
      // Ages the effect first, so an expired effect is deactivated without moving.
      life -= dt;

      if (life >= 0)
      {
        posX += velX*dt;   posY += velY*dt;
        int tile = Camera.tileAt(posX >> 16, posY >> 16, LEVEL_TILE_BLOCK);

        // keeps flying until it reaches the player or a zero tile
        if (tile != 0)
        {
          // The player is hit only when within 16 pixels on both axes, for example a gap of
          // 0x000F8000 gives 15 and counts.
          if (Math.abs(posX - PlayerTank.instance.x) >> 16 >= 16 ||
              Math.abs(posY - PlayerTank.instance.y) >> 16 >= 16)
            return;

          PlayerTank.instance.onRocketHit(this);
        }
      }

      // Reached on expiry, on a zero tile or after hitting the player.
      active = false;
    }
  }

  private void render(Graphics g)
  {
    // Directions 0 to 4 use the first frame band of frameOffsets, 5 to 7 the second.
    int i = direction <= 4 ? 0 : 1;

    // A band runs from frameOffsets[i] to frameOffsets[i+1]; for offsets 0, 12 and 24, band 1
    // starts at row 12 with height 12.
    int sy = frameOffsets[i], 
        eh = frameOffsets[i+1] - sy, w = image.getWidth();

    int hw = w >> 1, hh = eh >> 1;

    int ex = (posX >> 16) - Camera.scrollX, 
        ey = (posY >> 16) - Camera.scrollY + Camera.offsetY;

    if (ex + w < 0 || ex > 240 ||
        ey + eh < 0 || ey > 320)
      return;

    switch (direction)
    {
      case 0:
        // Unrotated cases clip to one band and shift the whole image up by sy, so only that band
        // shows, centered on the effect.
        g.setClip(ex - hw, ey - hh, w, eh);
        g.clipRect(0, 0, 240, 320);
        g.drawImage(image, ex - hw, ey - hh - sy, Graphics.LEFT | Graphics.TOP);
        break;

      // With 90 and 270 degree turns width and height swap, so those cases offset x by hh and y by
      // hw to stay centered.
      case 1: g.drawRegion(image, 0, sy, w, eh, Sprite.TRANS_ROT180, ex-(w-hw), ey-(eh-hh), Graphics.LEFT | Graphics.TOP); break;
      case 2: g.drawRegion(image, 0, sy, w, eh, Sprite.TRANS_ROT270, ex-hh, ey-(w-hw), Graphics.LEFT | Graphics.TOP); break;
      case 3: g.drawRegion(image, 0, sy, w, eh, Sprite.TRANS_ROT90, ex-(eh-hh), ey-hw, Graphics.LEFT | Graphics.TOP); break;

      case 4:
        g.setClip(ex - hw, ey - hh, w, eh);
        g.clipRect(0, 0, 240, 320);
        g.drawImage(image, ex - hw, ey - hh - sy, Graphics.LEFT | Graphics.TOP);
        break;

      case 5: g.drawRegion(image, 0, sy, w, eh, Sprite.TRANS_ROT180, ex-(w-hw), ey-(eh-hh), Graphics.LEFT | Graphics.TOP); break;
      case 6: g.drawRegion(image, 0, sy, w, eh, Sprite.TRANS_ROT270, ex-hh, ey-(w-hw), Graphics.LEFT | Graphics.TOP); break;
      case 7: g.drawRegion(image, 0, sy, w, eh, Sprite.TRANS_ROT90, ex-(eh-hh), ey-hw, Graphics.LEFT | Graphics.TOP); break;
    }

    // Restores the full area because cases 0 and 4 narrowed the clip.
    g.setClip(0, 0, 240, 320);
  }
}
