/*
 * Plays whole battles on the running MIDlet and checks them through the game's static state and
 * the objects in GameScreen. Most tests open rank 1 through alone, which also empties the player's
 * stocks so each test grants only what it checks. Positions are tile centres in 16.16 fixed point,
 * (tile * 32 + 16) << 16, so x >> 21 gives the tile column. The After hook leaves each battle so
 * the next test starts from the menu, and tests that open several battles in one method call
 * Phone.leave between them.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The battle's jobs, started from the menu and stepped frame by frame through GameScreen.update. */
public class BattleTest
{
	/**
	 * Key bits for the star and pound keys; the arrow and digit bits in Constants stop at 0x10000.
	 * In these tests star cycles the weapon and pound lays a mine.
	 */
	static final int BIT_STAR = 0x40000, BIT_POUND = 0x80000;

	@After
	public void backToMenu() throws Exception
	{
		Phone.leave();
	}

	@Test
	public void rankStartsItsLevelWithItsIntroText() throws Exception
	{
		// Rank n opens level n - 1, so rank 3 loads level 2, and the level's intro text is listed
		// first.
		GameScreen g = Phone.battle(3);
		assertEquals(2, GameScreen.level);
		assertEquals(2, g.world.levelNumber);
		assertTrue(Phone.listText().startsWith(StringTable.strings[29].substring(0, 10)));
		// FIRE closes the intro, which empties the list, before the battle takes input.
		Phone.tick(Phone.BIT_FIRE, 0);
		assertNull(MainCanvas.listItems);
	}

	@Test
	public void tankMovesInEightDirectionsAndWallsAndTanksStopIt() throws Exception
	{
		Phone.battle(1);
		Phone.tick(Phone.BIT_FIRE, 0);
		PlayerTank p = Phone.alone(15, 12);
		// The order follows the angles N, S, W, E, NE, SW, NW, SE; the four raw bits are the
		// diagonal KEYS_MOVE_* values.
		int[] keys = { Constants.KEYS_MOVE_NORTH, Constants.KEYS_MOVE_SOUTH, Constants.KEYS_MOVE_WEST,
			Constants.KEYS_MOVE_EAST, 0x400, 0x4000, 0x100, 0x10000 };
		// Expected signs of the offset from the start centre; screen y grows downward, so north is
		// -1.
		int[][] signs = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }, { 1, -1 }, { -1, 1 }, { -1, -1 }, { 1, 1 } };
		for (int k = 0; k < keys.length; k++)
		{
			Phone.place(p, 15, 12);
			Phone.ticks(4, 0, keys[k]);
			// The start centre is 15 * 32 + 16 = 496 px, so moving east must leave x above 496 and
			// moving west below it.
			assertEquals("key " + k, signs[k][0], Integer.signum((p.x >> 16) - (15 * 32 + 16)));
			assertEquals("key " + k, signs[k][1], Integer.signum((p.y >> 16) - (12 * 32 + 16)));
		}
		// a wall two tiles east stops the tank at its edge
		Phone.place(p, 15, 12);
		Phone.tick(0, 0);
		Camera.setTile(17, 12, 1, (byte) 0);
		Phone.ticks(30, 0, Constants.KEYS_MOVE_EAST);
		// The wall at column 17 begins at 544 px; the tank's front, 10 px past its centre, must
		// stop short of that while the tank has still moved east.
		assertTrue((p.x >> 16) + 10 < 17 * 32 && (p.x >> 16) > 15 * 32 + 16);
		// so does an enemy tank to the west
		Phone.place(p, 15, 12);
		Phone.enemy(2, 13, 12).moveSpeed = 0;
		Phone.ticks(30, 0, Constants.KEYS_MOVE_WEST);
		// The still enemy at column 13 is centred at 432 px, so the player must stay beyond 442
		// px, with the 10 px front allowance.
		assertTrue((p.x >> 16) > 13 * 32 + 16 + 10);
	}

	/** the battle on rank 1 with the intro closed and the player alone at tile (tx, ty) */
	static PlayerTank alone(int tx, int ty) throws Exception
	{
		Phone.battle(1);
		Phone.tick(Phone.BIT_FIRE, 0);
		// -1 appears to mean the weapon is not owned: star skips it and a shot pickup stays on the
		// map.
		PlayerTank.missiles = -1;
		PlayerTank.rockets = -1;
		PlayerTank.mines = 0;
		PlayerTank.shield = 0;
		PlayerTank.speedLevel = 0;
		return Phone.alone(tx, ty);
	}

	@Test
	public void cannonHitsAnEnemyAheadWithinReach() throws Exception
	{
		PlayerTank p = alone(10, 12);
		Enemy near = Phone.enemy(1, 12, 12), far = Phone.enemy(1, 16, 12), behind = Phone.enemy(1, 8, 12);
		near.moveSpeed = far.moveSpeed = behind.moveSpeed = 0;
		// Two frames of east movement turn the tank east before it fires.
		Phone.ticks(2, 0, Constants.KEYS_MOVE_EAST);
		Phone.ticks(12, Phone.BIT_FIRE, 0);
		// The cannon does 34 of 100, so near ends at 66. Near is 64 px away, inside the 96 px
		// cannon range; far is 192 px away and behind is to the west, so neither is hit.
		assertEquals(66, near.healthPercent);
		assertEquals(100, far.healthPercent);
		assertEquals(100, behind.healthPercent);
	}

	@Test
	public void missilesHitTheNearestEnemyAheadUnlessAWallStandsBetween() throws Exception
	{
		PlayerTank p = alone(10, 12);
		Enemy target = Phone.enemy(2, 14, 12), aside = Phone.enemy(2, 10, 6);
		target.moveSpeed = aside.moveSpeed = 0;
		PlayerTank.missiles = 10;
		p.weaponIndex = Constants.HERO_MISSILE;
		Phone.ticks(2, 0, Constants.KEYS_MOVE_EAST);
		Phone.ticks(8, Phone.BIT_FIRE, 0);
		// A missile does 50, so the target 128 px ahead ends at 50; the enemy six rows north is
		// off the line of fire.
		assertEquals(50, target.healthPercent);
		assertEquals(100, aside.healthPercent);
		assertEquals(9, PlayerTank.missiles);
		// A wall between the player and the target blocks the next missile, although it is still
		// spent.
		Camera.setTile(12, 12, 1, (byte) 0);
		Phone.ticks(8, Phone.BIT_FIRE, 0);
		assertEquals(50, target.healthPercent);
		assertEquals(8, PlayerTank.missiles);
		// the last missile hands over to the rockets without spending one
		PlayerTank.missiles = 1;
		PlayerTank.rockets = 3;
		Phone.ticks(8, Phone.BIT_FIRE, 0);
		assertEquals(0, PlayerTank.missiles);
		assertEquals(3, PlayerTank.rockets);
		assertEquals(Constants.HERO_ROCKET, p.weaponIndex);
	}

	@Test
	public void starCyclesOnlyThroughWeaponsThatHaveAmmo() throws Exception
	{
		PlayerTank p = alone(10, 12);
		// With no missiles and no rockets, star stays on the cannon.
		Phone.tick(BIT_STAR, 0);
		assertEquals(Constants.HERO_CANNON, p.weaponIndex);
		PlayerTank.rockets = 3;
		Phone.tick(BIT_STAR, 0);
		assertEquals(Constants.HERO_ROCKET, p.weaponIndex);
		PlayerTank.missiles = 5;
		// From the rocket, star wraps to the cannon, then goes on to the missiles once they have
		// ammo.
		Phone.tick(BIT_STAR, 0);
		assertEquals(Constants.HERO_CANNON, p.weaponIndex);
		Phone.tick(BIT_STAR, 0);
		assertEquals(Constants.HERO_MISSILE, p.weaponIndex);
	}

	@Test
	public void mineBlowsUpTanksInReachAndOnlyTheMarkedWalls() throws Exception
	{
		PlayerTank p = alone(10, 12);
		Enemy e = Phone.enemy(4, 12, 12);
		e.moveSpeed = 0;
		// Floor 0 under a wall marks it as breakable, as '%' does in Camera.loadLevel; the wall at
		// (8, 13) keeps floor 1.
		Camera.setTile(8, 11, 0, (byte) 0);
		Camera.setTile(8, 11, 1, (byte) 0);
		Camera.setTile(8, 13, 1, (byte) 0);
		PlayerTank.mines = 1;
		Phone.tick(BIT_POUND, 0);
		assertEquals(0, PlayerTank.mines);
		// The second pound lays nothing, because no mines are left; the player then moves far away
		// so the blast does not reach it.
		Phone.tick(BIT_POUND, 0);
		Phone.place(p, 20, 12);
		Phone.ticks(180, 0, 0);
		assertEquals(Constants.HERO_S_DEAD, e.state);
		assertEquals(100, p.healthPercent);
		// The marked wall is gone and its floor turned to 1, while the unmarked wall stays.
		assertEquals(-1, Camera.getTile(8, 11, 1));
		assertEquals(1, Camera.getTile(8, 11, 0));
		assertEquals(0, Camera.getTile(8, 13, 1));
	}

	@Test
	public void pickupsGiveTheirGoodsAndVanish() throws Exception
	{
		PlayerTank p = alone(5, 12);
		p.healthPercent = 50;
		// Tile values 8 to 15 go in columns 6 to 13, one of each pickup, in the tank's path east
		// from column 5.
		for (int t = 8; t <= 15; t++) Camera.setTile(t - 2, 12, 1, (byte) t);
		Phone.ticks(60, 0, Constants.KEYS_MOVE_EAST);
		assertTrue(p.x >> 21 >= 13);
		for (int t = 6; t <= 13; t++) assertEquals(-1, Camera.getTile(t, 12, 1));
		// Tile 8 in column 6 gives the missiles before tile 14 in column 12 adds its shots, so the
		// shots find the weapon already owned.
		assertEquals(10 + 5, PlayerTank.missiles);
		assertEquals(2, PlayerTank.mines);
		assertEquals(100, PlayerTank.shield);
		assertEquals(70, p.healthPercent);
		assertEquals(1, PlayerTank.speedLevel);
		// Tile 13 in column 11 gives the rockets and tile 15 in column 13 adds to them, which also
		// selects the rocket weapon.
		assertEquals(4 + 2, PlayerTank.rockets);
		assertEquals(Constants.HERO_ROCKET, p.weaponIndex);
	}

	@Test
	public void pickupsAtTheirCapStayOnTheMapAndShotsNeedTheWeapon() throws Exception
	{
		PlayerTank p = alone(5, 12);
		// Four mines seems to be the cap, and health is already full, so these pickups stay; with
		// no missile weapon the shot pickup stays too.
		PlayerTank.mines = 4;
		Camera.setTile(6, 12, 1, (byte) Constants.LEVEL_FLOOR_MINE);
		Camera.setTile(7, 12, 1, (byte) Constants.LEVEL_FLOOR_HEAL);
		Camera.setTile(8, 12, 1, (byte) Constants.LEVEL_FLOOR_MISSILE_SHOT);
		Phone.ticks(30, 0, Constants.KEYS_MOVE_EAST);
		assertTrue(p.x >> 21 >= 9);
		assertEquals(Constants.LEVEL_FLOOR_MINE, Camera.getTile(6, 12, 1));
		assertEquals(Constants.LEVEL_FLOOR_HEAL, Camera.getTile(7, 12, 1));
		assertEquals(Constants.LEVEL_FLOOR_MISSILE_SHOT, Camera.getTile(8, 12, 1));
		assertEquals(-1, PlayerTank.missiles);
	}

	@Test
	public void everyEnemyKindFindsThePlayerAndAttacks() throws Exception
	{
		for (int kind = 1; kind <= 5; kind++)
		{
			PlayerTank p = alone(10, 12);
			Enemy e = Phone.enemy(kind, 13, 12);
			// Weapon 0 keeps each kind on its close attack; the loop allows up to 600 frames for
			// the enemy to see and reach the player.
			e.weaponIndex = 0;
			for (int t = 0; t < 600 && p.healthPercent == 100; t++) Phone.tick(0, 0);
			assertTrue("kind " + kind, p.healthPercent < 100);
			assertTrue("kind " + kind, e.heroVisible);
			// Each kind needs a fresh battle, because alone starts a new one.
			Phone.leave();
		}
	}

	@Test
	public void hitEnemyStaggersThenDiesWithItsScoreAndLeavesAWreck() throws Exception
	{
		PlayerTank p = alone(10, 12);
		Enemy e = Phone.enemy(5, 12, 12);
		e.moveSpeed = 0;
		int score = GameScreen.levelScore;
		p.direction = Constants.ANGLE_EAST;
		// The first hit staggers the enemy into DEFEND; ten frames later it has left that state.
		e.takeHit(p);
		assertEquals(Constants.HERO_S_DEFEND, e.state);
		Phone.ticks(10, 0, 0);
		assertTrue(e.state != Constants.HERO_S_DEFEND);
		// Three cannon hits do 3 * 34 = 102, which kills a 100-health enemy, and kind 5 scores
		// from KILL_SCORES row 4 at the current difficulty.
		e.takeHit(p);
		e.takeHit(p);
		assertEquals(Constants.HERO_S_DIE, e.state);
		assertEquals(score + Constants.KILL_SCORES[4][GameScreen.difficulty], GameScreen.levelScore);
		assertEquals(1, GameScreen.levelCounts[4]);
		Phone.ticks(10, 0, 0);
		assertEquals(Constants.HERO_S_DEAD, e.state);
		Phone.ticks(300, 0, 0);
		assertEquals("no respawn below level 12", Constants.HERO_S_DEAD, e.state);
	}

	@Test
	public void rocketOfKindThreeHurtsThePlayerFromAfar() throws Exception
	{
		PlayerTank p = alone(10, 12);
		Enemy e = Phone.enemy(3, 14, 12);
		// Mode 1 makes kind 3 fire Effect shots from 128 px instead of ramming.
		e.weaponIndex = 1;
		e.moveSpeed = 0;
		boolean flying = false;
		for (int t = 0; t < 300 && p.healthPercent == 100; t++)
		{
			Phone.tick(0, 0);
			for (int i = 0; i < Effect.pool.length; i++) flying |= Effect.pool[i].active;
		}
		assertTrue(flying);
		// Exactly one Effect hit has landed before the loop stops.
		assertEquals(100 - Effect.damage, p.healthPercent);
	}

	@Test
	public void shieldTakesDamageBeforeHealth() throws Exception
	{
		PlayerTank p = alone(10, 12);
		Enemy e = Phone.enemy(1, 12, 12);
		PlayerTank.shield = 3;
		// A shield of 3 absorbs the first 3 points and the rest falls on health; once the shield
		// is empty, the next attack hits health in full.
		p.onEnemyAttack(e);
		assertEquals(0, PlayerTank.shield);
		assertEquals(100 - (e.attackDamage - 3), p.healthPercent);
		p.onEnemyAttack(e);
		assertEquals(100 - (e.attackDamage - 3) - e.attackDamage, p.healthPercent);
	}

	@Test
	public void exitEndsTheLevelWithItsSummaryAndOkStartsTheNext() throws Exception
	{
		PlayerTank p = alone(27, 2);
		// The exit tile sits two columns east; the one enemy dies first, so the summary counts 1
		// of 1.
		Camera.setTile(29, 2, 1, (byte) Constants.LEVEL_FLOOR_EXIT);
		Phone.enemy(2, 20, 20).die();
		Phone.ticks(30, 0, Constants.KEYS_MOVE_EAST);
		GameScreen g = MainCanvas.gameScreen;
		// State 2 is the level summary; FIRE and one more frame load the next level as state 1.
		assertEquals(2, g.state);
		assertEquals(1, GameScreen.level);
		assertTrue(Phone.listText().contains(StringTable.strings[91] + "1 / 1"));
		Phone.tick(Phone.BIT_FIRE, 0);
		Phone.tick(0, 0);
		assertEquals(1, g.state);
		assertEquals(1, g.world.levelNumber);
		assertTrue(GameScreen.enemies.length > 0);
		// a summary saved with the exit key goes on to the next level too
		Phone.tick(Phone.BIT_FIRE, 0);
		Phone.alone(27, 2);
		Camera.setTile(29, 2, 1, (byte) Constants.LEVEL_FLOOR_EXIT);
		Phone.ticks(30, 0, Constants.KEYS_MOVE_EAST);
		assertEquals(2, g.state);
		// The right soft key on the summary saves it, and continuing that save after OK goes on to
		// level 2.
		Phone.tick(Phone.BIT_RIGHT_SOFT, 0);
		Phone.canvas.onResume();
		g = continueSaved(g);
		Phone.tick(Phone.BIT_FIRE, 0);
		Phone.tick(0, 0);
		assertEquals(1, g.state);
		assertEquals(2, GameScreen.level);
		assertEquals(2, g.world.levelNumber);
	}

	/** from the main menu, the play list's continue resumes the saved battle in a new game screen */
	static GameScreen continueSaved(GameScreen old) throws Exception
	{
		// The first FIRE on the menu opens the play list (screen 4) and the second, on its first
		// item, continues the saved battle. The loop waits up to 3 s for a new GameScreen.
		assertTrue(Phone.pressTo(Phone.FIRE, 4));
		assertTrue(Phone.pressTo(Phone.FIRE, 3));
		for (int t = 0; t < 3000 && (MainCanvas.gameScreen == null || MainCanvas.gameScreen == old); t += 50) Thread.sleep(50);
		Phone.hold();
		return MainCanvas.gameScreen;
	}

	@Test
	public void deathShowsTheCurtainAndOkRestartsTheLevel() throws Exception
	{
		PlayerTank p = alone(10, 12);
		p.die();
		GameScreen g = MainCanvas.gameScreen;
		// State 3 is the death curtain, reached within 200 frames.
		for (int t = 0; t < 200 && g.state == 1; t++) Phone.tick(0, 0);
		assertEquals(3, g.state);
		// the curtain saved with the exit key comes back with its message
		pause();
		choose(3, 2);
		g = continueSaved(g);
		assertEquals(3, g.state);
		Phone.ticks(12, 0, 0);
		// After twelve frames the curtain has slid fully down, to the screen height of 320;
		// painting it must work with its message restored.
		assertEquals(320, g.transitionY);
		g.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		Phone.tick(Phone.BIT_FIRE, 0);
		Phone.tick(0, 0);
		assertEquals(1, g.state);
		// OK restarts the same level (rank 1 is level 0) with full health.
		assertEquals(0, GameScreen.level);
		assertEquals(100, GameScreen.player.healthPercent);
	}

	@Test
	public void lastLevelRespawnsEnemiesAndDeathRecordsTheScore() throws Exception
	{
		GameScreen g = Phone.battle(13);
		Phone.tick(Phone.BIT_FIRE, 0);
		assertEquals(12, GameScreen.level);
		PlayerTank p = Phone.alone(3, 3);
		Enemy e = Phone.enemy(1, 20, 20);
		e.moveSpeed = 0;
		// On level 12 a killed enemy comes back: within 400 frames it is idle again with full
		// health.
		e.killWithDelay(500);
		for (int t = 0; t < 400 && e.state != Constants.HERO_S_IDLE; t++) Phone.tick(0, 0);
		assertEquals(Constants.HERO_S_IDLE, e.state);
		assertEquals(100, e.healthPercent);
		GameScreen.levelScore = 4321;
		p.die();
		for (int t = 0; t < 200 && g.state == 1; t++) Phone.tick(0, 0);
		// Death on this level ends in state 4 and adds the score to the records.
		assertEquals(4, g.state);
		assertTrue(java.util.Arrays.toString(MainCanvas.highScores).contains("4321"));
	}

	/** the right soft key saves the battle and opens the pause menu, with the canvas running again */
	static void pause() throws Exception
	{
		Phone.tick(Phone.BIT_RIGHT_SOFT, 0);
		assertEquals(10, Phone.screen());
		assertTrue(MainCanvas.hasSavedGame);
		Phone.canvas.onResume();
		Phone.waitScreen(10, 2000);
	}

	static void choose(final int item, int screen) throws Exception
	{
		// Moves the cursor to item, then FIRE must reach screen.
		Phone.pressUntil(Phone.DOWN, () -> MainCanvas.menuIndex == item);
		assertTrue(Phone.pressTo(Phone.FIRE, screen));
	}

	@Test
	public void pauseMenuResumesTheSameBattleAndOpensOptionsAndHelp() throws Exception
	{
		PlayerTank p = alone(10, 12);
		GameScreen g = MainCanvas.gameScreen;
		pause();
		// From the pause, options has two items; from the main menu a third one, item 2, cycles
		// difficulty.
		choose(1, 5);
		assertEquals(2, MainCanvas.menuItems.length);
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 10));
		choose(2, 7);
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 10));
		Phone.pressUntil(Phone.UP, () -> MainCanvas.menuIndex == 0);
		assertTrue(Phone.pressTo(Phone.FIRE, 3));
		// Item 0 of the pause menu resumes the very same GameScreen with the tank where it stood.
		assertSame(g, MainCanvas.gameScreen);
		assertEquals(1, g.state);
		assertEquals((10 * 32 + 16) << 16, p.x);
	}

	@Test
	public void savedBattleContinuesFromThePlayList() throws Exception
	{
		PlayerTank p = alone(7, 9);
		Enemy e = Phone.enemy(4, 15, 15);
		e.moveSpeed = 0;
		e.healthPercent = 33;
		p.healthPercent = 42;
		PlayerTank.missiles = 7;
		PlayerTank.mines = 3;
		p.weaponIndex = Constants.HERO_MISSILE;
		Camera.setTile(3, 3, 1, (byte) Constants.LEVEL_FLOOR_MINE);
		GameScreen.levelScore = 77;
		pause();
		choose(3, 2);
		// The map and stock are changed after saving so that the checks below prove they come back
		// from the save.
		Camera.setTile(3, 3, 1, (byte) -1);
		PlayerTank.missiles = 0;
		continueSaved(MainCanvas.gameScreen);
		assertEquals(StringTable.strings[11], MainCanvas.rankLabels[0]);
		PlayerTank q = GameScreen.player;
		assertNotSame(p, q);
		assertEquals((7 * 32 + 16) << 16, q.x);
		assertEquals((9 * 32 + 16) << 16, q.y);
		assertEquals(42, q.healthPercent);
		assertEquals(Constants.HERO_MISSILE, q.weaponIndex);
		assertEquals(7, PlayerTank.missiles);
		assertEquals(3, PlayerTank.mines);
		assertEquals(77, GameScreen.levelScore);
		assertEquals(Constants.LEVEL_FLOOR_MINE, Camera.getTile(3, 3, 1));
		assertEquals(1, GameScreen.enemies.length);
		assertEquals(33, GameScreen.enemies[0].healthPercent);
		assertEquals(e.x, GameScreen.enemies[0].x);
	}

	@Test
	public void choosingARankOverASavedBattleAsksFirst() throws Exception
	{
		alone(10, 12);
		pause();
		choose(3, 2);
		// With a save, item 2 of the play list asks first on screen 22. The right soft key backs
		// out and keeps the save, while FIRE drops it and starts level 1.
		assertTrue(Phone.pressTo(Phone.FIRE, 4));
		choose(2, 22);
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 4));
		assertTrue(MainCanvas.hasSavedGame);
		choose(2, 22);
		assertTrue(Phone.pressTo(Phone.FIRE, 3));
		assertFalse(MainCanvas.hasSavedGame);
		Phone.waitBattle();
		assertEquals(1, GameScreen.level);
	}
}
