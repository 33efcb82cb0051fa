import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Enemy extends Actor implements Constants
{
  int lastHeroX = 0, lastHeroY = 0;  // последняя позиция у игрока

  boolean heroVisible = false;         // видит ли перса
  boolean lostHero = false;            // потери персонаж
  byte moveSpeed, turnRate;    // скорости передвижения и поворотов (параметры ИИ)

  Enemy(int x, int y, byte kind, byte dir)
  {
    super(x, y, dir);
    this.kind = kind;

    // Frame tables must be set before setAnimation, which reads them.
    setupFrames();
    setAnimation(7);
    // ставим скорость перемещения
    moveSpeed = moveSpeeds[this.kind][GameScreen.bestLevel];
    turnRate = turnRates[this.kind][GameScreen.bestLevel];
    System.out.println("2who=" + kind + " ANIMATION_FRAME=" + frameData);
  }

  private void setupFrames()
  {
    int[] info = null;

    switch (kind)
    {
      case 1:
        info = kind1Sizes;
        frameData = kind1Frames;
        frameStarts = kind1Start;
        frameEnds = kind1End;
        frameCounts = kind1Counts;

        hitBoxes = kind1Boxes;
        hitOffsets = kind1Offsets;
        hitWidth = 10;   hitHeight = 10;
        ranges = kind1Ranges;
        break;

      case 2:
        info = kind2Sizes;
        frameData = kind2Frames;
        frameStarts = kind2Start;
        frameEnds = kind2End;
        frameCounts = kind2Counts;

        hitBoxes = kind2Boxes;
        hitOffsets = kind2Offsets;
        hitWidth = 10;   hitHeight = 10;
        ranges = kind2Ranges;
        break;

      case 3:
        info = kind3Sizes;
        frameData = kind3Frames;
        frameStarts = kind3Start;
        frameEnds = kind3End;
        frameCounts = kind3Counts;

        hitBoxes = kind3Boxes;
        hitOffsets = kind3Offsets;
        hitWidth = 10;   hitHeight = 10;
        ranges = kind3Ranges;
        break;

      case 4:
        info = kind4Sizes;
        frameData = kind4Frames;
        frameStarts = kind4Start;
        frameEnds = kind4End;
        frameCounts = kind4Counts;

        hitBoxes = kind4Boxes;
        hitOffsets = kind4Offsets;
        hitWidth = 10;   hitHeight = 10;
        ranges = kind4Ranges;
        break;

      case 5:
        info = kind5Sizes;
        frameData = kind5Frames;
        frameStarts = kind5Start;
        frameEnds = kind5End;
        frameCounts = kind5Counts;

        hitBoxes = kind5Boxes;
        hitOffsets = kind5Offsets;
        hitWidth = 10;   hitHeight = 10;
        ranges = kind5Ranges;
        break;
    }

    // спрайты пока используются общие
    if (imageSets[kind] == null)
    {
      imageSets[kind] = new Image[info.length / 2];
      for (int i=0; i<imageSets[kind].length; ++i)
      {
        imageSets[kind][i] = MainCanvas.loadImage(info[i*2], info[i*2+1], 0);
      }
    }
    images = imageSets[kind];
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
    turnRate = dis.readByte();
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
    dos.writeByte(turnRate);
  }

  /**
   * Логика врага в состоянии 2
   * @param dt истекшее время
   */
  private void updateState(int dt)
  {
    int prevAnimFrame = animFrame;
    // When moveStep returns true the attack animation is treated as finished and the enemy goes
    // back to idle.
    if (moveStep(dt, true, 0))
    {
      resetIdle();
      return;
    }

    switch (kind)
    {
      case 1:
        // Damage lands once, on the frame the animation first reaches the attack frame, not on
        // every tick it stays there.
        if (animFrame == 5 && prevAnimFrame != animFrame)
          if (isHeroInRange())
            PlayerTank.instance.onMissileHit(this);
      break;

      case 2:
        if (animFrame == 2 && prevAnimFrame != animFrame)
          if (isHeroInRange())
            PlayerTank.instance.onMissileHit(this);
      break;

      case 3:
        // Player state 4 forces kind 3 into mode 0, the close attack.
        if (PlayerTank.instance.state == 4)
        {
          mode = 0;
        }

        if (mode == 0)
        {
          if (animFrame == 1 && prevAnimFrame != animFrame)
            if (isHeroInRange())
              PlayerTank.instance.onMissileHit(this);
        }
        else if (isHeroWithin(2))
        {
          if (animFrame == 1 && prevAnimFrame != animFrame)
            if (isHeroInRange())
              PlayerTank.instance.onMissileHit(this);
        }
        else if (animFrame == 1 && prevAnimFrame != animFrame)
        {
          // hero is too far - fire a projectile instead
          spawnEffect();
        }
      break;

      case 4:
        if (mode == 1)
        {
          if (animFrame == 11 && prevAnimFrame != animFrame)
            if (isHeroInRange())
              PlayerTank.instance.onMissileHit(this);
        }
        else
        {
          if (animFrame == 4 && prevAnimFrame != animFrame)
            if (isHeroInRange())
              PlayerTank.instance.onMissileHit(this);
        }
      break;

      case 5:
        if (animFrame == 1 && prevAnimFrame != animFrame)
          if (isHeroInRange())
            PlayerTank.instance.onMissileHit(this);
      break;
    }
  }

  private boolean isHeroInRange()
  {
    return isHeroWithin(mode);
  }

  /**
   * Index selects a radius in ranges; the axis checks reject far targets before the
   * squared-distance test.
   */
  private boolean isHeroWithin(int index)
  {
    // A player in state 5 can never be hit or seen.
    if (PlayerTank.instance.state == 5)
      return false;

    int dx = Math.abs(PlayerTank.instance.posX - posX) >> 16;
    int dy = Math.abs(PlayerTank.instance.posY - posY) >> 16;

    int radius = ranges[index];

    return (dx < radius && dy < radius && (dx*dx + dy*dy < radius*radius));
  }

  /**
   * Логика врага в состоянии 0
   * @param dt истекшее время
   */
  private void updateWander(int dt)
  {
    timer += dt;

    if (!moveStep(dt, true, 0))
      return;

    if (checkHeroVisible())
    {
      // the hero has been spotted - turn to it
      int angle = angleTo((PlayerTank.instance.posX - posX), (PlayerTank.instance.posY - posY));

      // Only turns toward the hero when the angle difference is under this threshold; otherwise it
      // keeps standing until the timer starts a walk.
      if (Math.abs(heading - angle) < 154414)
      {
        // the hero is roughly ahead
        if (isHeroInRange())
        {
          startChase();
          return;
        }

        byte oldDir = direction;
        heading = angle;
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
    else if (timer > 2000)
    {
      startWalk();
    }
  }

  private void resetIdle()
  {
    lostHero = false;
    timer = 0;
    state = 0;
    velX = 0; velY = 0;
    if (direction >= 4) setAnimation(7);
    else setAnimation(0);
  }

  private void startWalk()
  {
    lostHero = false;
    timer = 0;
    state = 1;
    velX = cosTable[direction] * moveSpeed;
    velY = sinTable[direction] * moveSpeed;
    if (direction >= 4) setAnimation(8);
    else setAnimation(1);
  }

  private void startChase()
  {
    timer = 0;
    state = 2;
    velX = 0;
    velY = 0;

    heading = angleTo(PlayerTank.instance.posX - posX, PlayerTank.instance.posY - posY);
    updateFacing();

    if (mode == 0)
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
    resetMotion();

    // the enemy hit a barrier - it shouln't get stuck,
    // so try turning to nearby directions
    final int turnStep = 51471;
    int angleStart = heading;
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

      if (isClear(dx, dy))
      {
        // free direction found - set it for movement
        this.heading = heading;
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
        if (isClear(dx, dy))
        {
          this.heading = back;
          updateFacing();
          break;
        }
      }
    }

    // set movement in the new heading
    velX = Fixed.mul(1048, Fixed.cos(this.heading)) * moveSpeed;
    velY = Fixed.mul(1048, Fixed.sin(this.heading)) * moveSpeed;

    if (direction >= 4) setAnimation(8);
    else setAnimation(1);
  }

  /**
   * Логика врага в состоянии 1
   * @param dt истекшее время
   */
  private void updateChase(int dt)
  {
    moveStep(dt, true, 0);

    // the enemy has spotted the hero at some point - chase him
    if (!lostHero && (checkHeroVisible() || heroVisible))
    {
      // update chase timeout, we check if the hero is visbale below
      timer = 0;
      // Chases the last remembered position, not necessarily the current one.
      int heading = angleTo(lastHeroX - posX, lastHeroY - posY);

      if (Math.abs(this.heading - heading) < 154414)
      {
        // the last known hero position is roughly ahead
        if (checkHeroVisible() && isHeroInRange())
        {
          startChase();
          return;
        }

        this.heading = heading;
        byte oldDir = direction;
        updateFacing();

        // set movement in the new heading
        velX = Fixed.mul(1048, Fixed.cos(this.heading)) * moveSpeed;
        velY = Fixed.mul(1048, Fixed.sin(this.heading)) * moveSpeed;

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
        timer = 0;
        heroVisible = false;
        lostHero = true;
        pickNewDirection();
      }
    }
    // the hero is not being followed - keep moving
    else
    {
      timer += dt;

      // collided with a wall - lose the "saw hero" flag and turn
      // to an available direction
      if (!tryMove(velX * dt, velY * dt))
      {
        timer = 0;
        heroVisible = false;
        lostHero = true;
        pickNewDirection();
        timer = 0;
      }
      // after a while allow chasing the hero again
      else if (lostHero && timer > 1000)
      {
        lostHero = false;
        timer = 0;
      }
      // haven't seen the hero for too long - return to idle behavior
      else if (timer > 2000)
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
    if (PlayerTank.instance.state == 5)
      return false;

    int dx = (PlayerTank.instance.posX - posX) >> 16;
    int dy = (PlayerTank.instance.posY - posY) >> 16;
    int distSq = dx*dx + dy*dy;

    // too far
    if (distSq > 160 * 160) return false;

    if (!PlayerTank.instance.isVisibleFrom(posX, posY))
      return false;

    // successfully spotted the hero - remember his position
    heroVisible = true;
    lastHeroX = PlayerTank.instance.posX;
    lastHeroY = PlayerTank.instance.posY;

    System.out.println(" heroVisible -YES");

    return heroVisible;
  }

  /**
   * Логика врага в состоянии 3
   * @param dt истекшее время
   */
  private void updateRest(int dt)
  {
    if (moveStep(dt, true, 0))
    {
      velY = velX = 0;
      state = 0;
      heading = angleTo(PlayerTank.instance.posX - posX, PlayerTank.instance.posY - posY);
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
      case 0:
        updateWander(dt);
        break;
      case 1:
        updateChase(dt);
        break;
      case 2:
        updateState(dt);
        break;
      case 3:
        updateRest(dt);
        break;
      case 4:
        updateDying(dt);
        break;
      case 5:
        updateRespawn(dt);
        break;
    }
  }

  private void updateRespawn(int dt)
  {
    // Respawn only happens on level 12; elsewhere state 5 enemies stay inactive.
    if (GameScreen.level == 12)
    {
      if ((timer -= dt) < 0)
      {
        // Waits until no live actor is within 64 pixels on both axes, so the respawn does not
        // overlap it.
        if (!isSpaceFree())
          return;

        health = 100;
        state = 0;
        setAnimation(0);
      }
      else
      {
        timer -= dt;
      }
    }
  }

  private boolean isSpaceFree()
  {
    Actor[] sprites = GameScreen.sprites;
    for (int i=0; i<sprites.length; ++i)
    {
      if (sprites[i] != this && sprites[i].state < 4)
      {
        // 4194304 is 64 pixels in 16.16 fixed point.
        if (Math.abs(posX - sprites[i].posX) < 4194304 &&
            Math.abs(posY - sprites[i].posY) < 4194304)
          return false;
      }
    }
    return true;
  }

  final void takeHit(PlayerTank hero)
  {
    if (state == 5)
      return;
    // атака главгероя
    health -= hero.getWeaponType();

    // зашатали сходим с линии выстрела
    if (health > 0)
    {
      state = 3;  // выводим из заданного состояния на время

      if (direction >= 4) 
        setAnimation(9);
      else setAnimation(2);

      velX = cosTable[direction];
      velY = sinTable[direction];

      // Knocks the enemy back along the hero's facing; if the longer push is blocked, a third of
      // it is tried.
      if (!tryMove(cosTable[hero.direction] * 120 * 3, sinTable[hero.direction] * 120 * 3))
      {
        tryMove(cosTable[hero.direction] * 120, sinTable[hero.direction] * 120);
      }
    }
    else
    {
      health = 0;
      // The state check keeps a repeated killing hit from restarting the death.
      if (state != 4) startDying(500);
    }

    // эффект взрыва
    if (hero.mode == 0)
    {
      int dir;
      // Folds the direction into 0 to 3 before picking the effect frame.
      if ((dir = hero.direction) >= 4) dir -= 4;

      int angle = (hero.heading + 102943);
      int rnd = MainCanvas.random.nextInt();
      // On a coin flip the spawn angle is turned by a further half turn and the direction switched
      // to its pair.
      if (Math.abs(rnd & 1) == 0)
      {
        angle += 205887;
        if (dir % 2 == 0) ++dir;
        else --dir;
      }

      while (angle > 411774) angle -= 411774;

      int velX = Fixed.mul(Fixed.cos(angle), 1048);
      int velY = Fixed.mul(Fixed.sin(angle), 1048);
      int curX = posX + (velX << 10);
      int curY = posY + (velY << 10);

      // rnd & 3 equal to 3 spawns no effect.
      switch (rnd & 3)
      {
        case 0:
        case 1:
          Animation.spawnPooled(curX, curY, velX << 1, velY << 1, 0, dir, 0); 
          break;
        case 2: 
          Animation.spawnPooled(curX, curY, velX << 1, velY << 1, 1, dir, 0); 
          break;
      }
    }
    else if (hero.mode == 1 ||
             hero.mode == 2)
    {
      int velX = Fixed.mul(Fixed.cos(hero.heading), 1048);
      int velY = Fixed.mul(Fixed.sin(hero.heading), 1048);
      // The remainder can be negative, so the sideways offset goes to either side of the hit line.
      int i = MainCanvas.random.nextInt() % 3;

      int curX = posX + (velX << 10) + (velY << 8) * i;
      int curY = posY + (velY << 10) + (velX << 8) * i;

      Animation.spawnPooled(curX, curY, velX << 1, velY << 1, 2, hero.direction, 0); 
    }
  }

  private void spawnEffect()
  {
    int velX = Fixed.mul(Fixed.cos(heading), 1048);
    int velY = Fixed.mul(Fixed.sin(heading), 1048);

    // Starts the projectile ahead of the enemy with five times the unit velocity; the enemy's
    // direction becomes the Effect type, which picks its rotation.
    Effect.spawn(posX + (velX << 10), posY + (velY << 10), 
      (velX << 2) + velX, (velY << 2) + velY, direction);
  }
}
