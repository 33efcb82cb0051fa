/*
 * Drives the player tank. Each update turns held and pressed key bits into idle, move, attack,
 * defend and die states, picks a sprite set by direction, and moves through the overridden
 * tryMove, which also collects pickup tiles and detects the level exit. Attacks fire on a fixed
 * animation frame: the cannon hits the first enemy in range within a wide arc, while missiles and
 * rockets search outward from the nearest living enemy with a wall check and use up ammo. Enemy
 * and rocket hits drain the shield before health, knock the tank back and spawn smoke, flame or
 * debris effects. Ammo, mines, shield and speed level are static fields shared by every instance;
 * they feed three HUD counters, save writes them after the base actor data, and the stream
 * constructor reads them back in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------------

public final class PlayerTank extends Actor
	implements Constants
{

//----------------------------------------------------------------------------

	static PlayerTank instance;

	/**
	 * Builds a fresh tank of type 0 with the cannon selected and the standing sprite, keeping
	 * whatever static ammo and shield values are already set.
	 */
	PlayerTank( int x, int y, byte direction )
	{
		super( x, y, direction );
		type = 0;
		weaponIndex = 0;
		loadSprites();
		setAnimation( HERO_TANK_STAND_1 );
	}

//----------------------------------------------------------------------------

	private void loadSprites()
	{
		// Registers the newest tank as the shared instance, so both constructors make it reachable
		// through PlayerTank.instance.
		instance = this;
		int sizes[] = tankSizes;
		frameSequences = tankSprites;
		frameStarts = tankStart;
		frameImageIndex = tankImageIndex;
		regionTable = tankRegions;
		offsetX = tankPivotX;
		offsetY = tankPivotY;

		collisionX = 10;
		collisionY = 10;

		// The image cache is keyed by type, so a second tank of type 0 reuses the loaded images
		// instead of reading them again.
		if( imageSets[ type ] == null )
		{
			// Images come in (offset, length) pairs from tankSizes, so a table of 2n ints yields n
			// images; they are loaded once per type and shared afterwards.
			imageSets[ type ] = new Image [ sizes.length / 2 ];
			for( int i = 0; i < imageSets[ type ].length; i++ )
				imageSets[ type ][ i ] = MainCanvas.loadImage( sizes[ i * 2 + 0 ],  sizes[ i * 2 + 1 ], 0 );
		}
		images = imageSets[ type ];

		// The counters are static, so refreshing the HUD here makes a restored or new tank show
		// the carried-over values at once.
		mineHud.setNumber( mines );
		missileHud.setNumber( missiles );
		rocketHud.setNumber( rockets );
	}

//----------------------------------------------------------------------------

	PlayerTank( DataInputStream stream )
		throws IOException
	{
		// Base actor data comes first in the stream, mirroring save, which calls super.save before
		// writing its own bytes.
		super( stream, (byte) 0 );
		// Read order must match save(): speedLevel, shield, missiles, rockets, mines, each one byte.
		speedLevel = stream.readByte();
		shield = stream.readByte();
		missiles = stream.readByte();
		rockets = stream.readByte();
		mines = stream.readByte();
		loadSprites();
	}

//----------------------------------------------------------------------------

	public final void save( DataOutputStream stream )
		throws IOException
	{
		super.save( stream );
		stream.writeByte( speedLevel );
		stream.writeByte( shield );
		stream.writeByte( missiles );
		stream.writeByte( rockets );
		stream.writeByte( mines );
	}

//----------------------------------------------------------------------------

	final void update( int deltaTime, int pressedKeys, int heldKeys )
	{
		// A dead tank does nothing each frame except hand control back to the game screen.
		if( state == HERO_S_DEAD )
		{
			MainCanvas.gameScreen.finishGame();
			return;
		}

		byte newState = state;
		byte newDirection = direction;

		if( state == HERO_S_IDLE || state == HERO_S_MOVE )
		{
			// The animation advances before input is read, so a direction change this frame takes
			// effect through setAnimation below.
			advance( deltaTime, true, 0 );
		}

		if( state == HERO_S_IDLE || state == HERO_S_MOVE )
		{
			newState = HERO_S_MOVE;

			     // When several direction keys are held, the first match in this chain wins, so
			     // north beats every other key.
			     if( ( heldKeys & KEYS_MOVE_NORTH    ) != 0 ) newDirection = ANGLE_NORTH;
			else if( ( heldKeys & KEYS_MOVE_NORTHEAST) != 0 ) newDirection = ANGLE_NORTHEAST;
			else if( ( heldKeys & KEYS_MOVE_EAST     ) != 0 ) newDirection = ANGLE_EAST;
			else if( ( heldKeys & KEYS_MOVE_SOUTHEAST) != 0 ) newDirection = ANGLE_SOUTHEAST;
			else if( ( heldKeys & KEYS_MOVE_SOUTH    ) != 0 ) newDirection = ANGLE_SOUTH;
			else if( ( heldKeys & KEYS_MOVE_WEST     ) != 0 ) newDirection = ANGLE_WEST;
			else if( ( heldKeys & KEYS_MOVE_SOUTHWEST) != 0 ) newDirection = ANGLE_SOUTHWEST;
			else if( ( heldKeys & KEYS_MOVE_NORTHWEST) != 0 ) newDirection = ANGLE_NORTHWEST;
			else
			{
				// no direction key: stop moving
				newState = HERO_S_IDLE;
			}

			// An attack starts only on a fresh press, not while the key is held, because
			// pressedKeys is tested instead of heldKeys.
			if( ( pressedKeys & 0x1080 ) != 0 )
			{
				newState = HERO_S_ATTACK;
			}

			if( ( pressedKeys & 0x40000 ) != 0 )
			{
				cycleWeapon();
			}

			// A mine is dropped only when one is left, and the HUD is updated before the shell
			// appears at the tank's position.
			if( ( pressedKeys & 0x80000 ) != 0 )
			{
				if( mines > 0 )
				{
					mines--;
					mineHud.setNumber( mines );
					Shell.spawn( x, y );
				}
			}
		}

		// Animation and velocity are reset only when direction or state actually changes, so a
		// held key does not restart the move animation every frame.
		if(direction != newDirection || state != newState )
		{
			direction = newDirection;
			state = newState;

			if( state == HERO_S_MOVE )
			{
				// The diagonals, ANGLE_NORTHEAST upward, use the "_1" sprite set and the rest use "_0";
				// every state switch below follows the same split.
				if( direction >= ANGLE_NORTHEAST )
					setAnimation( HERO_TANK_MOVE_1 );
				else
					setAnimation( HERO_TANK_MOVE_0 );

				// Velocity is the unit direction scaled by the speed for the current speed level, so
				// speedLevel stays within the range of levelSpeeds.
				velX = dirCos[ direction ] * levelSpeeds[ HERO_LEVEL_SPEED ][ speedLevel ];
				velY = dirSin[ direction ] * levelSpeeds[ HERO_LEVEL_SPEED ][ speedLevel ];
			}

			if( state == HERO_S_IDLE )
			{
				if( direction >= ANGLE_NORTHEAST )
					setAnimation( HERO_TANK_STAND_1 );
				else
					setAnimation( HERO_TANK_STAND_0 );

				velX = 0;
				velY = 0;
			}

			if( state == HERO_S_ATTACK )
			{
				switch( weaponIndex )
				{
				case HERO_CANNON:
					if( direction >= ANGLE_NORTHEAST )
						setAnimation( HERO_TANK_CANNON_1 );
					else
						setAnimation( HERO_TANK_CANNON_0 );
					break;
				case HERO_MISSILE:
					if( direction >= ANGLE_NORTHEAST )
						setAnimation( HERO_TANK_MISSILE_1 );
					else
						setAnimation( HERO_TANK_MISSILE_0 );
					break;
				case HERO_ROCKET:
					if( direction >= ANGLE_NORTHEAST )
						setAnimation( HERO_TANK_ROCKET_1 );
					else
						setAnimation( HERO_TANK_ROCKET_0 );
					break;
				}
				// Attacking stops the tank, so the tank fires from a standstill.
				velX = 0;
				velY = 0;
			}
		}

		// move forward
		if( state == HERO_S_MOVE )
		{
			// Velocity is per unit of time, so the step grows with deltaTime.
			tryMove( velX * deltaTime, velY * deltaTime );
		}
		//---------------------------------------------------------------------------
		if( state == HERO_S_DEFEND )
		{
			// While defending, the tank keeps sliding at the unit velocity set by the hit handler
			// until advance returns true; then it either dies or drops back to idle.
			if( advance( deltaTime, true, 0 ) )
			{
				if( healthPercent <= 0 )
				{
					die();
				}
				else
				{
					velY = velX = 0;
					state = HERO_S_IDLE;

					if( direction >= ANGLE_NORTHEAST )
						setAnimation( HERO_TANK_STAND_1 );
					else
						setAnimation( HERO_TANK_STAND_0 );
				}
			}
			else
			{
				tryMove( velX * deltaTime, velY * deltaTime );
			}
		}
		//---------------------------------------------------------------------------
		if( state == HERO_S_ATTACK )
		{
			// The frame before advancing is kept so each shot fires only on the frame where the
			// animation first reaches its trigger frame, not on every update spent on it.
			int prevFrame = frameIndex;

			if( advance( deltaTime, true, 0 ) )
			{
				state = HERO_S_IDLE;
				if( direction >= ANGLE_NORTHEAST )
					setAnimation( HERO_TANK_STAND_1 );
				else
					setAnimation( HERO_TANK_STAND_0 );
			}

			// The cannon fires when the animation enters frame 4, missiles and rockets when it
			// enters frame 1.
			if( weaponIndex == HERO_CANNON && frameIndex == 4 && prevFrame != frameIndex )
				fireCannon();

			if( weaponIndex >= HERO_MISSILE && frameIndex == 1 && prevFrame != frameIndex)
			{
				fireAtNearest();
				if( weaponIndex == HERO_MISSILE )
				{
					missiles--;
					missileHud.setNumber( missiles );
					if( missiles <= 0 )
						cycleWeapon();
				}
				else if( weaponIndex == HERO_ROCKET )
				{
					rockets--;
					rocketHud.setNumber( rockets );
					if( rockets <= 0 )
					{
						// With rockets empty, the cycle runs rocket to cannon, and then, when
						// missiles remain, a second call goes on to missiles; with no missiles the
						// tank is left on the cannon.
						if( missiles > 0 ) cycleWeapon();
						cycleWeapon();
					}
				}
			}
		}
		//---------------------------------------------------------------------------
		if( state == HERO_S_DIE )
		{
			decreaseLife( deltaTime );
		}
	}

//----------------------------------------------------------------------------

	private void fireAtNearest()
	{
		SoundManager.play( SND_ROCKET );

		updateAngle();

		// Missiles and rockets hit at most one enemy per shot: the first one, searching from the
		// nearest, that is in range, in the firing arc and not behind a wall.
		Enemy enemies [] = GameScreen.enemies;

		// the nearest living enemy is checked first
		int minD = -1;
		// Nearness uses Manhattan distance on raw coordinates; ties keep the lower index because
		// only a strictly smaller distance replaces the current best.
		int minI = -1;
		for( int i = 0; i < enemies.length; i++ )
		if( enemies[ i ].state != HERO_S_DEAD )
		{
			int d = Math.abs( enemies[ i ].x - x ) + Math.abs( enemies[ i ].y - y );
			if( minI < 0 )
			{
				minI = i;
				minD = d;
			}
			else if( minD > d )
			{
				minI = i;
				minD = d;
			}
		}

		// If every enemy is dead minI stays -1; it is clamped to 0 so the modulo below stays in
		// bounds, and the loop then skips the dead entries.
		if( minI < 0 ) minI = 0;

		int i = minI;
		// The search goes round the array by index starting at the nearest enemy, not in order of
		// distance; with an empty array the loop does not run.
		for( int attempts = 0; attempts < enemies.length; attempts++ )
		{
			i = ( minI + attempts ) % enemies.length;
			if( enemies[i].state == HERO_S_DEAD ) continue;
			// Shifting by 16 turns the coordinate difference into the units that weaponRanges
			// uses, and range is a square box test on each axis.
			int distX = Math.abs( ( enemies[i].x - x ) >> 16 );
			int distY = Math.abs( ( enemies[i].y - y ) >> 16 );

			if( distX < weaponRanges[ weaponIndex ] && distY < weaponRanges[ weaponIndex ] )
			{
				int dx = enemies[i].x - x;
				int dy = enemies[i].y - y;
				int a = angleTo( dx, dy );
				// wrap the angle difference into the range 0..pi (fixed point)
				int da = Math.abs( a - angle );
				// 411774 is twice 205887, so a difference past 205887 is measured the short way
				// round.
				if( da > 205887 ) da = 411774 - da;
				if( da <= 25735 )
				{
					// the shot is blocked if any tile on the way is a wall
					boolean clearShot = true;
					// The number of samples comes from the longer axis divided by 16; when it is 0
					// the loop below does not run and the shot counts as clear.
					int d = Math.abs( dx ) > Math.abs( dy ) ? Math.abs( ( dx >> 16 ) / 16 ) : Math.abs( ( dy >> 16 ) / 16 );
					// Points are sampled in even steps from the tank toward the enemy, starting at
					// the tank itself with j equal to 0.
					for( int j = 0; j < d; j++ )
					if( 0 == Camera.tileAt( x + ( dx * j / d )>>16, y + ( dy * j / d )>>16, LEVEL_TILE_BLOCK ))
					{
						clearShot = false;
						break;
					}

					if( clearShot )
					{
						enemies[i].takeHit( this );
						break;
					}
				}
			}
		}
	}

//----------------------------------------------------------------------------

	private void fireCannon()
	{
		updateAngle();
		Enemy enemies [] = GameScreen.enemies;
		// The cannon scans in array order and hits only the first living enemy in the box and the
		// arc, which allows twice the angle difference that missiles and rockets do.
		for( int i = 0; i < enemies.length; i++ )
		{
			if( enemies[i].state == HERO_S_DEAD ) continue;
			int distX = Math.abs( ( enemies[i].x - x ) >> 16 );
			int distY = Math.abs( ( enemies[i].y - y ) >> 16 );

			if( distX < cannonRange && distY < cannonRange )
			{
				int a = angleTo( enemies[i].x - x, enemies[i].y - y );
				int da = Math.abs( a - angle );
				if( da > 205887 ) da = 411774 - da;

				System.out.println( "ROTATE: angle=" + Fixed.toDegrees( angle ) + " a=" + Fixed.toDegrees( a ) + "da=" + Fixed.toDegrees( da ) );
				if( da <= 51471 )
				{
					SoundManager.play( SND_HERO_HIT );
					enemies[i].takeHit( this );
					break;
				}
			}
		}
	}

//----------------------------------------------------------------------------

	final void onEnemyAttack( Enemy enemy )
	{
		// already dead
		if( state == HERO_S_DEAD ) return;

		SoundManager.play( SND_HERO_HIT );
		SoundManager.vibrate();

		// A hit arriving with health already at or below zero kills the tank at once; otherwise
		// damage is applied and the defend animation starts.
		if( healthPercent > 0 )
		{
			if( shield > 0 )
			{
				// Damage is taken from the shield first, and any overflow below zero is passed on
				// to healthPercent; for example shield 5 hit for 12 leaves shield 0 and healthPercent reduced by 7.
				shield -= enemy.attackDamage;
				if( shield < 0 )
				{
					healthPercent += shield;
					shield = 0;
				}
			}
			else
			{
				healthPercent -= enemy.attackDamage;
			}
			state = HERO_S_DEFEND;
			if( direction >= ANGLE_NORTHEAST )
				setAnimation( HERO_TANK_DEFEND_1 );
			else
				setAnimation( HERO_TANK_DEFEND_0 );

			// The unit velocity here drives the slide that the DEFEND branch of update applies
			// each frame.
			velX = dirCos[ direction ];
			velY = dirSin[ direction ];

			// Knockback tries a push of 360 along the attacker's direction and falls back to 120
			// when the longer move is blocked.
			if( !tryMove( dirCos[ enemy.direction ] * 120 * 3, dirSin[ enemy.direction ] * 120 * 3 ) )
			{
				tryMove( dirCos[ enemy.direction ] * 120, dirSin[ enemy.direction ] * 120 );
			}
		}
		else
		{
			die();
		}
		{
			// The effect below spawns in both branches, including right after die.
			int eDir = enemy.direction;
			if( eDir >= ANGLE_NORTHEAST ) eDir -= ANGLE_NORTHEAST;
			// 102943 is half of 205887, so the effect leaves a quarter turn from the enemy's
			// angle, or, on an even random bit, a further half turn the other way, with the sprite
			// direction's parity flipped to match.
			int eAngle = enemy.angle + 102943;
			int r = MainCanvas.random.nextInt();
			if( ( r & 1 ) == 0 )
			{
				eAngle += 205887;
				if( eDir % 2 == 0 ) eDir++;
				else eDir--;
			}
			while( eAngle > 411774 ) eAngle -= 411774;
			// The fixed-point offset is scaled up by shifting left 10 for the spawn point and left
			// 1 for the effect's speed.
			int dx = Fixed.mul( Fixed.cos( eAngle ), 0x00000418 );
			int dy = Fixed.mul( Fixed.sin( eAngle ), 0x00000418 );
			int spawnX = x + ( dx << 10 );
			int spawnY = y + ( dy << 10 );
			// An even r gives r&3 of 0 or 2, so smoke or flame; an odd r gives 1 or 3, so smoke or
			// nothing.
			switch( r & 3 )
			{
			case 0:
			case 1:
				Animation.spawnPooled( spawnX, spawnY, dx << 1, dy << 1, FX_SMOKE, eDir, 0 );
				break;
			case 2:
				Animation.spawnPooled( spawnX, spawnY, dx << 1, dy << 1, FX_FLAME, eDir, 0 );
				break;
			}
		}
	}

//----------------------------------------------------------------------------

	final byte getWeaponDamage()
	{
		// Damage is read from row 0 of weaponDamages, indexed by the current weapon.
		return weaponDamages [ 0 ][ weaponIndex ];
	}

//----------------------------------------------------------------------------

	private void cycleWeapon()
	{
		// Each case steps to the next weapon and recurses to skip it when its ammo is empty; the
		// rocket case always ends the chain by going back to the cannon. For example, cannon with
		// 0 missiles and 3 rockets goes missile, then rocket, and stops there.
		switch( weaponIndex )
		{
		case HERO_CANNON:
			weaponIndex++;
			if( missiles <= 0 )
				cycleWeapon();
			break;

		case HERO_MISSILE:
			weaponIndex++;
			if( rockets <= 0 )
				cycleWeapon();
			break;

		case HERO_ROCKET:
			weaponIndex = HERO_CANNON;
			break;
		}
	}

//----------------------------------------------------------------------------

	final void onRocketHit( Effect rocket )
	{
		// already dead
		if( state == HERO_S_DEAD ) return;

		SoundManager.play( SND_HERO_HIT );
		SoundManager.vibrate();

		if( healthPercent > 0 )
		{
			if( shield > 0 )
			{
				// Rocket damage comes from the static Effect.damage, not from the rocket passed
				// in; overflow past the shield reaches health just as in onEnemyAttack.
				shield -= Effect.damage;
				if( shield < 0 )
				{
					healthPercent += shield;
					shield = 0;
				}
			}
			else
			{
				healthPercent -= Effect.damage;
			}
			state = HERO_S_DEFEND;
			if( direction >= ANGLE_NORTHEAST )
				setAnimation( HERO_TANK_DEFEND_1 );
			else
				setAnimation( HERO_TANK_DEFEND_0 );

			velX = dirCos[ direction ];
			velY = dirSin[ direction ];

			if( !tryMove( dirCos[ rocket.direction ] * 120 * 3, dirSin[ rocket.direction ] * 120 * 3 ) )
			{
				tryMove( dirCos[ rocket.direction ] * 120, dirSin[ rocket.direction ] * 120 );
			}
		}
		else
		{
			die();
		}
		{
			// Debris flies back against the rocket's path at half its velocity, starts offset by
			// that half velocity shifted left 9, and moves at a quarter of it.
			int dx	= -rocket.velX >> 1;
			int dy = -rocket.velY >> 1;
			int spawnX = x + ( dx << 9 );
			int spawnY = y + ( dy << 9 );
			// The parity of the rocket's direction is flipped, so 2 becomes 3 and 7 becomes 6, and
			// the result is reduced modulo 8.
			int dir	= ( rocket.direction & 1 ) == 0 ? rocket.direction + 1 : rocket.direction - 1;
			dir %= 8;
			Animation.spawnPooled( spawnX, spawnY, dx >> 2, dy >> 2, 2, dir, 0 );
		}
	}

	static BitmapFont mineHud = new BitmapFont( "", 1 );
	static BitmapFont missileHud = new BitmapFont( "", 1 );
	static BitmapFont rocketHud = new BitmapFont( "", 1 );
	static byte speedLevel = 0;
	static byte shield = 0;
	/**
	 * Missiles and rockets start at -1, which the pickup code treats differently from 0: plain
	 * pickups raise it to 0 before adding, while the _SHOT tiles give nothing until the count is
	 * at least 0.
	 */
	static byte missiles = -1;
	static byte rockets = -1;
	static byte mines = 0;

//----------------------------------------------------------------------------

	final boolean tryMove( int dx, int dy )
	{
		if( super.tryMove( dx, dy ) )
		{
			// Pickups and the exit are checked only after a move succeeds, using the tile under
			// the tank's centre.
			byte t = Camera.tileAt( x >> 16, y >> 16, LEVEL_TILE_BLOCK );
			if( t == LEVEL_FLOOR_EXIT )
			{ MainCanvas.gameScreen.levelComplete(); return true; }
			// pickup tiles
			if( t >= LEVEL_FLOOR_MISSILE && t <= LEVEL_FLOOR_ROCKETS_SHOT )
			{
				switch( t )
				{
				case LEVEL_FLOOR_MISSILE:
				{
					// A pickup at the cap returns early, so the tile is not cleared and stays on
					// the map. For example, 45 missiles plus 10 gives 55, which is capped to 50.
					if( missiles >= 50 ) return true;
					if( missiles < 0 ) missiles = 0;
					missiles += 10;
					if( missiles > 50 ) missiles = 50;
					missileHud.setNumber( missiles );
					weaponIndex = HERO_MISSILE;
					break;
				}
				case LEVEL_FLOOR_MINE:
				{
					// Mines go up by 2 with a cap of 4, so 3 becomes 5 and then 4.
					if( mines >= 4 ) return true;
					mines += 2;
					if( mines > 4 ) mines = 4;
					mineHud.setNumber( mines );
					break;
				}
				case LEVEL_FLOOR_SHIELD:
				{
					if( shield >= 100 ) return true;
					shield = 100;
					break;
				}
				case LEVEL_FLOOR_HEAL:
				{
					// Healing adds 20 up to 100, so 90 becomes 100.
					if( healthPercent >= 100 ) return true;
					healthPercent += 20;
					if( healthPercent >= 100 ) healthPercent = 100;
					break;
				}
				case LEVEL_FLOOR_SPEED:
				{
					// The speed level stops at 2, and update uses it as a column of levelSpeeds.
					if( speedLevel >= 2 ) return true;
					speedLevel++;
					break;
				}
				case LEVEL_FLOOR_ROCKETS:
				{
					if( rockets >= 20 ) return true;
					if( rockets < 0 ) rockets = 0;
					rockets += 4;
					if( rockets > 20 ) rockets = 20;
					rocketHud.setNumber( rockets );
					weaponIndex = HERO_ROCKET;
					break;
				}
				case LEVEL_FLOOR_MISSILE_SHOT:
				{
					if( missiles < 0 || missiles >= 50 ) return true;
					weaponIndex = HERO_MISSILE;
					missiles += 5;
					if( missiles > 50 ) missiles = 50;
					missileHud.setNumber( missiles );
					break;
				}
				case LEVEL_FLOOR_ROCKETS_SHOT:
				{
					if( rockets < 0 || rockets >= 20 ) return true;
					weaponIndex = HERO_ROCKET;
					rockets += 2;
					if( rockets > 20 ) rockets = 20;
					rocketHud.setNumber( rockets );
					break;
				}
				}
				// Only a pickup that was actually applied reaches this point, where it plays the
				// sound and clears the tile to -1.
				SoundManager.play( SND_PICKUP );
				Camera.setTile( x >> 21, y >> 21, LEVEL_TILE_BLOCK, (byte)-1 );
			}

			return true;
		}
		return false;
	}

//----------------------------------------------------------------------------

}
//----------------------------------------------------------------------------
