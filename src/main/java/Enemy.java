import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Enemy extends Actor implements Constants
{
  int lastHeroX = 0, lastHeroY = 0;  // последняя позиция у игрока

  boolean heroVisible = false;         // видит ли перса
  boolean lostHero = false;            // потери персонаж
  byte moveSpeed, attackDamage;    // скорость передвижения и урон атаки (параметры ИИ)

  Enemy(int x, int y, byte kind, byte dir)
  {
    super(x, y, dir);
    this.type = kind;

    // Frame tables must be set before setAnimation, which reads them.
    setupFrames();
    setAnimation(7);
    // ставим скорость перемещения
    moveSpeed = moveSpeeds[this.type][GameScreen.difficulty];
    attackDamage = attackDamages[this.type][GameScreen.difficulty];
    System.out.println("2who=" + kind + " ANIMATION_FRAME=" + frameSequences);
  }

  private void setupFrames()
  {
    int[] info = null;

    switch (type)
    {
      case 1:
        info = kind1Sizes;
        frameSequences = kind1Frames;
        frameStarts = kind1Start;
        frameImageIndex = kind1ImageIndex;
        regionTable = kind1Regions;

        offsetX = kind1PivotX;
        offsetY = kind1PivotY;
        collisionX = 10;   collisionY = 10;
        attackRanges = kind1Ranges;
        break;

      case 2:
        info = kind2Sizes;
        frameSequences = kind2Frames;
        frameStarts = kind2Start;
        frameImageIndex = kind2ImageIndex;
        regionTable = kind2Regions;

        offsetX = kind2PivotX;
        offsetY = kind2PivotY;
        collisionX = 10;   collisionY = 10;
        attackRanges = kind2Ranges;
        break;

      case 3:
        info = kind3Sizes;
        frameSequences = kind3Frames;
        frameStarts = kind3Start;
        frameImageIndex = kind3ImageIndex;
        regionTable = kind3Regions;

        offsetX = kind3PivotX;
        offsetY = kind3PivotY;
        collisionX = 10;   collisionY = 10;
        attackRanges = kind3Ranges;
        break;

      case 4:
        info = kind4Sizes;
        frameSequences = kind4Frames;
        frameStarts = kind4Start;
        frameImageIndex = kind4ImageIndex;
        regionTable = kind4Regions;

        offsetX = kind4PivotX;
        offsetY = kind4PivotY;
        collisionX = 10;   collisionY = 10;
        attackRanges = kind4Ranges;
        break;

      case 5:
        info = kind5Sizes;
        frameSequences = kind5Frames;
        frameStarts = kind5Start;
        frameImageIndex = kind5ImageIndex;
        regionTable = kind5Regions;

        offsetX = kind5PivotX;
        offsetY = kind5PivotY;
        collisionX = 10;   collisionY = 10;
        attackRanges = kind5Ranges;
        break;
    }

    // спрайты пока используются общие
    if (imageSets[type] == null)
    {
      imageSets[type] = new Image[info.length / 2];
      for (int i=0; i<imageSets[type].length; ++i)
      {
        imageSets[type][i] = MainCanvas.loadImage(info[i*2], info[i*2+1], 0);
      }
    }
    images = imageSets[type];
  }

  // * Загружение -----------------------------------------------------------

  public Enemy(DataInputStream dis, byte ver)
    throws IOException
  {
    super(dis, ver);
    // The load path calls setupFrames itself because frames are not saved.
    setupFrames();

    // Field order here must match save exactly.
    heroVisible = dis.readBoolean();
    lostHero = dis.readBoolean();
    lastHeroX = dis.readInt();
    lastHeroY = dis.readInt();
    moveSpeed = dis.readByte();
    attackDamage = dis.readByte();
  }

  public final void save(DataOutputStream dos)
    throws IOException
  {
    super.save(dos);

    dos.writeBoolean(heroVisible);
    dos.writeBoolean(lostHero);
    dos.writeInt(lastHeroX);
    dos.writeInt(lastHeroY);
    dos.writeByte(moveSpeed);
    dos.writeByte(attackDamage);
  }

  /**
   * Логика врага в состоянии 2
   * @param dt истекшее время
   */
  private void updateAttack(int dt)
  {
    int prevAnimFrame = frameIndex;
    // When advance returns true the attack animation is treated as finished and the enemy goes
    // back to idle.
    if (advance(dt, true, 0))
    {
      resetIdle();
      return;
    }

    switch (type)
    {
      case 1:
        // Damage lands once, on the frame the animation first reaches the attack frame, not on
        // every tick it stays there.
        if (frameIndex == 5 && prevAnimFrame != frameIndex)
          if (isHeroInRange())
            PlayerTank.instance.onEnemyAttack(this);
      break;

      case 2:
        if (frameIndex == 2 && prevAnimFrame != frameIndex)
          if (isHeroInRange())
            PlayerTank.instance.onEnemyAttack(this);
      break;

      case 3:
        // Player state 4 forces kind 3 into mode 0, the close attack.
        if (PlayerTank.instance.state == HERO_S_DIE)
        {
          weaponIndex = 0;
        }

        if (weaponIndex == 0)
        {
          if (frameIndex == 1 && prevAnimFrame != frameIndex)
            if (isHeroInRange())
              PlayerTank.instance.onEnemyAttack(this);
        }
        else if (isHeroWithin(2))
        {
          if (frameIndex == 1 && prevAnimFrame != frameIndex)
            if (isHeroInRange())
              PlayerTank.instance.onEnemyAttack(this);
        }
        else if (frameIndex == 1 && prevAnimFrame != frameIndex)
        {
          // hero is too far - fire a projectile instead
          fireShot();
        }
      break;

      case 4:
        if (weaponIndex == 1)
        {
          if (frameIndex == 11 && prevAnimFrame != frameIndex)
            if (isHeroInRange())
              PlayerTank.instance.onEnemyAttack(this);
        }
        else
        {
          if (frameIndex == 4 && prevAnimFrame != frameIndex)
            if (isHeroInRange())
              PlayerTank.instance.onEnemyAttack(this);
        }
      break;

      case 5:
        if (frameIndex == 1 && prevAnimFrame != frameIndex)
          if (isHeroInRange())
            PlayerTank.instance.onEnemyAttack(this);
      break;
    }
  }

  private boolean isHeroInRange()
  {
    return isHeroWithin(weaponIndex);
  }

  /**
   * Index selects a radius in attackRanges; the axis checks reject far targets before the
   * squared-distance test.
   */
  private boolean isHeroWithin(int index)
  {
    // A player in state 5 can never be hit or seen.
    if (PlayerTank.instance.state == HERO_S_DEAD)
      return false;

    int dx = Math.abs(PlayerTank.instance.x - x) >> 16;
    int dy = Math.abs(PlayerTank.instance.y - y) >> 16;

    int radius = attackRanges[index];

    return (dx < radius && dy < radius && (dx*dx + dy*dy < radius*radius));
  }

  /**
   * Логика врага в состоянии 0
   * @param dt истекшее время
   */
  private void updateWander(int dt)
  {
    lifeTimer += dt;

    if (!advance(dt, true, 0))
      return;

    if (checkHeroVisible())
    {
      // the hero has been spotted - turn to it
      int angle = angleTo((PlayerTank.instance.x - x), (PlayerTank.instance.y - y));

      // Only turns toward the hero when the angle difference is under this threshold; otherwise it
      // keeps standing until the lifeTimer starts a walk.
      if (Math.abs(this.angle - angle) < 154414)
      {
        // the hero is roughly ahead
        if (isHeroInRange())
        {
          startAttack();
          return;
        }

        byte oldDir = direction;
        this.angle = angle;
        updateFacing();

        // The walk starts only when the facing did not change on this tick.
        if (oldDir == direction)
        {
          startWalk();
          return;
        }

        // facing changed - show the standing animation for the new direction
        if (direction >= 4) setAnimation(7);
        else setAnimation(0);
      }
    }
    // the hero isn't visible - after some time start to walk again
    else if (lifeTimer > 2000)
    {
      startWalk();
    }
  }

  private void resetIdle()
  {
    lostHero = false;
    lifeTimer = 0;
    state = HERO_S_IDLE;
    velX = 0; velY = 0;
    if (direction >= 4) setAnimation(7);
    else setAnimation(0);
  }

  private void startWalk()
  {
    lostHero = false;
    lifeTimer = 0;
    state = HERO_S_MOVE;
    velX = dirCos[direction] * moveSpeed;
    velY = dirSin[direction] * moveSpeed;
    if (direction >= 4) setAnimation(8);
    else setAnimation(1);
  }

  private void startAttack()
  {
    lifeTimer = 0;
    state = HERO_S_ATTACK;
    velX = 0;
    velY = 0;

    angle = angleTo(PlayerTank.instance.x - x, PlayerTank.instance.y - y);
    updateFacing();

    if (weaponIndex == 0)
    {
      if (direction >= 4) setAnimation(10);
      else setAnimation(5);
    }
    else
    {
      if (direction >= 4) setAnimation(11);
      else setAnimation(6);
    }
  }

  private void pickNewDirection()
  {
    updateAngle();

    // the enemy hit a barrier - it shouln't get stuck,
    // so try turning to nearby directions
    final int turnStep = 51471;
    int angleStart = angle;
    // A local copy shadows the field; the field only changes when a clear direction is found.
    int heading = angleStart;

    // - try the angles
    for (int i=0; i<8; ++i)
    {
      heading += turnStep;
      while (heading >= 411774) heading -= 411774;

      // Probes 16 pixels ahead in the candidate heading.
      int dx = Fixed.mul(16 * 65536, Fixed.cos(heading));
      int dy = Fixed.mul(16 * 65536, Fixed.sin(heading));

      if (canMove(dx, dy))
      {
        // free direction found - set it for movement
        this.angle = heading;
        updateFacing();
        break;
      }

      // on the first pass also try turning the other way
      if (i == 0)
      {
        // On the first pass the opposite turn is also tried, wrapped back into range.
        int back = angleStart - turnStep;
        while (back < 0) back += 411774;

        dx = Fixed.mul(16 * 65536, Fixed.cos(back));
        dy = Fixed.mul(16 * 65536, Fixed.sin(back));
        if (canMove(dx, dy))
        {
          this.angle = back;
          updateFacing();
          break;
        }
      }
    }

    // set movement in the new heading
    velX = Fixed.mul(1048, Fixed.cos(this.angle)) * moveSpeed;
    velY = Fixed.mul(1048, Fixed.sin(this.angle)) * moveSpeed;

    if (direction >= 4) setAnimation(8);
    else setAnimation(1);
  }

  /**
   * Логика врага в состоянии 1
   * @param dt истекшее время
   */
  private void updateChase(int dt)
  {
    advance(dt, true, 0);

    // the enemy has spotted the hero at some point - chase him
    if (!lostHero && (checkHeroVisible() || heroVisible))
    {
      // update chase timeout, we check if the hero is visbale below
      lifeTimer = 0;
      // Chases the last remembered position, not necessarily the current one.
      int heading = angleTo(lastHeroX - x, lastHeroY - y);

      if (Math.abs(this.angle - heading) < 154414)
      {
        // the last known hero position is roughly ahead
        if (checkHeroVisible() && isHeroInRange())
        {
          startAttack();
          return;
        }

        this.angle = heading;
        byte oldDir = direction;
        updateFacing();

        // set movement in the new heading
        velX = Fixed.mul(1048, Fixed.cos(this.angle)) * moveSpeed;
        velY = Fixed.mul(1048, Fixed.sin(this.angle)) * moveSpeed;

        // see if the facing direction changed and update animation if necessary
        if (oldDir != direction)
        {
          if (direction >= 4) setAnimation(8);
          else setAnimation(1);
        }
      }

      // move in the heading - turn off the "see hero" flag if we hit a wall
      if (!tryMove(velX * dt, velY * dt))
      {
        lifeTimer = 0;
        heroVisible = false;
        lostHero = true;
        pickNewDirection();
      }
    }
    // the hero is not being followed - keep moving
    else
    {
      lifeTimer += dt;

      // collided with a wall - lose the "saw hero" flag and turn
      // to an available direction
      if (!tryMove(velX * dt, velY * dt))
      {
        lifeTimer = 0;
        heroVisible = false;
        lostHero = true;
        pickNewDirection();
        lifeTimer = 0;
      }
      // after a while allow chasing the hero again
      else if (lostHero && lifeTimer > 1000)
      {
        lostHero = false;
        lifeTimer = 0;
      }
      // haven't seen the hero for too long - return to idle behavior
      else if (lifeTimer > 2000)
      {
        resetIdle();
      }
    }
  }

  /**
   * Метод проверки: видит ли враг персонажа.
   * @return true - если врагу видно перс, false - если в противном случае.
   */
  private boolean checkHeroVisible()
  {
    if (PlayerTank.instance.state == HERO_S_DEAD)
      return false;

    int dx = (PlayerTank.instance.x - x) >> 16;
    int dy = (PlayerTank.instance.y - y) >> 16;
    int distSq = dx*dx + dy*dy;

    // too far
    if (distSq > 160 * 160) return false;

    if (!PlayerTank.instance.isVisibleFrom(x, y))
      return false;

    // successfully spotted the hero - remember his position
    heroVisible = true;
    lastHeroX = PlayerTank.instance.x;
    lastHeroY = PlayerTank.instance.y;

    System.out.println(" heroVisible -YES");

    return heroVisible;
  }

  /**
   * Логика врага в состоянии 3
   * @param dt истекшее время
   */
  private void updateHit(int dt)
  {
    if (advance(dt, true, 0))
    {
      velY = velX = 0;
      state = HERO_S_IDLE;
      angle = angleTo(PlayerTank.instance.x - x, PlayerTank.instance.y - y);
      updateFacing();

      if (direction >= 4) setAnimation(7);
      else setAnimation(0);
    }
    else tryMove(velX * dt, velY * dt);
  }

  final void updateAi(int dt)
  {
    switch (state)
    {
      case HERO_S_IDLE:
        updateWander(dt);
        break;
      case HERO_S_MOVE:
        updateChase(dt);
        break;
      case HERO_S_ATTACK:
        updateAttack(dt);
        break;
      case HERO_S_DEFEND:
        updateHit(dt);
        break;
      case HERO_S_DIE:
        decreaseLife(dt);
        break;
      case HERO_S_DEAD:
        updateRespawn(dt);
        break;
    }
  }

  private void updateRespawn(int dt)
  {
    // Respawn only happens on level 12; elsewhere state 5 enemies stay inactive.
    if (GameScreen.level == 12)
    {
      if (lifeTimer < 0)
      {
        // Waits until no live actor is within 64 pixels on both axes, so the respawn does not
        // overlap it.
        if (!isSpaceFree())
          return;

        healthPercent = 100;
        state = HERO_S_IDLE;
        setAnimation(0);
      }
      else
      {
        lifeTimer -= dt;
      }
    }
  }

  private boolean isSpaceFree()
  {
    Actor[] sprites = GameScreen.sprites;
    for (int i=0; i<sprites.length; ++i)
    {
      if (sprites[i] != this && sprites[i].state < HERO_S_DIE)
      {
        // 4194304 is 64 pixels in 16.16 fixed point.
        if (Math.abs(x - sprites[i].x) < 4194304 &&
            Math.abs(y - sprites[i].y) < 4194304)
          return false;
      }
    }
    return true;
  }

  final void takeHit(PlayerTank hero)
  {
    if (state == HERO_S_DEAD)
      return;
    // атака главгероя
    healthPercent -= hero.getWeaponDamage();

    // зашатали сходим с линии выстрела
    if (healthPercent > 0)
    {
      state = HERO_S_DEFEND;  // выводим из заданного состояния на время

      if (direction >= 4) 
        setAnimation(9);
      else setAnimation(2);

      velX = dirCos[direction];
      velY = dirSin[direction];

      // Knocks the enemy back along the hero's facing; if the longer push is blocked, a third of
      // it is tried.
      if (!tryMove(dirCos[hero.direction] * 120 * 3, dirSin[hero.direction] * 120 * 3))
      {
        tryMove(dirCos[hero.direction] * 120, dirSin[hero.direction] * 120);
      }
    }
    else
    {
      healthPercent = 0;
      // The state check keeps a repeated killing hit from restarting the death.
      if (state != HERO_S_DIE) killWithDelay(500);
    }

    // эффект взрыва
    if (hero.weaponIndex == HERO_CANNON)
    {
      int dir;
      // Folds the direction into 0 to 3 before picking the effect frame.
      if ((dir = hero.direction) >= 4) dir -= 4;

      int angle = (hero.angle + 102943);
      int rnd = MainCanvas.random.nextInt();
      // On a coin flip the spawn angle is turned by a further half turn and the direction switched
      // to its pair.
      if ((rnd & 1) == 0)
      {
        angle += 205887;
        if (dir % 2 == 0) ++dir;
        else --dir;
      }

      while (angle > 411774) angle -= 411774;

      int velX = Fixed.mul(Fixed.cos(angle), 1048);
      int velY = Fixed.mul(Fixed.sin(angle), 1048);
      int curX = x + (velX << 10);
      int curY = y + (velY << 10);

      // rnd & 3 equal to 3 spawns no effect.
      switch (rnd & 3)
      {
        case 0:
        case 1:
          Animation.spawnPooled(curX, curY, velX << 1, velY << 1, FX_SMOKE, dir, 0); 
          break;
        case 2: 
          Animation.spawnPooled(curX, curY, velX << 1, velY << 1, FX_FLAME, dir, 0); 
          break;
      }
    }
    else if (hero.weaponIndex == HERO_MISSILE ||
             hero.weaponIndex == HERO_ROCKET)
    {
      int velX = Fixed.mul(Fixed.cos(hero.angle), 1048);
      int velY = Fixed.mul(Fixed.sin(hero.angle), 1048);
      // The remainder can be negative, so the sideways offset goes to either side of the hit line.
      int i = MainCanvas.random.nextInt() % 3;

      int curX = x + (velX << 10) + (velY << 8) * i;
      int curY = y + (velY << 10) - (velX << 8) * i;

      Animation.spawnPooled(curX, curY, velX << 1, velY << 1, 2, hero.direction, 0); 
    }
  }

  private void fireShot()
  {
    int velX = Fixed.mul(Fixed.cos(angle), 1048);
    int velY = Fixed.mul(Fixed.sin(angle), 1048);

    // Starts the projectile ahead of the enemy with five times the unit velocity; the enemy's
    // direction becomes the Effect's direction, which picks its rotation.
    Effect.spawn(x + (velX << 10), y + (velY << 10), 
      (velX << 2) + velX, (velY << 2) + velY, direction);
  }
}
