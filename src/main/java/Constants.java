/**
 * Shared numbers of the game: directions, keys, states, animations, sounds, tiles, the balance
 * tables and the frame tables of the sprites packed in d0.
 */
public interface Constants
{
	// направления, как в Actor.angleForDirection: 0 N, 1 S, 2 W, 3 E, 4 NE, 5 SW, 6 NW, 7 SE
	byte ANGLE_NORTH = 0;
	byte ANGLE_SOUTH = 1;
	byte ANGLE_WEST = 2;
	byte ANGLE_EAST = 3;
	byte ANGLE_NORTHEAST = 4;
	byte ANGLE_SOUTHWEST = 5;
	byte ANGLE_NORTHWEST = 6;
	byte ANGLE_SOUTHEAST = 7;

	// единичные векторы направлений: 1048 = 0.016 пикс/мс в 16.16
	int[] dirCos = { 0, 0, -1048, 1048, 741, -741, -741, 741 };
	int[] dirSin = { -1048, 1048, 0, 0, -741, 741, -741, 741 };

	// биты клавиш из MainCanvas.keyMask: стрелка или цифра
	int KEYS_MOVE_NORTH = 0x201;
	int KEYS_MOVE_SOUTH = 0x8002;
	int KEYS_MOVE_WEST = 0x804;
	int KEYS_MOVE_EAST = 0x2008;
	int KEYS_MOVE_NORTHWEST = 0x100;
	int KEYS_MOVE_NORTHEAST = 0x400;
	int KEYS_MOVE_SOUTHWEST = 0x4000;
	int KEYS_MOVE_SOUTHEAST = 0x10000;

	// состояния, общие для игрока и врагов
	byte HERO_S_IDLE = 0;
	byte HERO_S_MOVE = 1;
	byte HERO_S_ATTACK = 2;
	byte HERO_S_DEFEND = 3;
	byte HERO_S_DIE = 4;
	byte HERO_S_DEAD = 5;

	// анимации игрока; _1 - диагональный набор
	int HERO_TANK_STAND_0 = 0;
	int HERO_TANK_MOVE_0 = 1;
	int HERO_TANK_DEFEND_0 = 2;
	int HERO_TANK_CANNON_0 = 5;
	int HERO_TANK_MISSILE_0 = 6;
	int HERO_TANK_STAND_1 = 7;
	int HERO_TANK_MOVE_1 = 8;
	int HERO_TANK_DEFEND_1 = 9;
	int HERO_TANK_CANNON_1 = 10;
	int HERO_TANK_MISSILE_1 = 11;
	int HERO_TANK_ROCKET_0 = 12;
	int HERO_TANK_ROCKET_1 = 13;

	// оружие игрока
	int HERO_CANNON = 0;
	int HERO_MISSILE = 1;
	int HERO_ROCKET = 2;

	// скорость игрока по уровню улучшения 0..2
	int HERO_LEVEL_SPEED = 0;
	/**
	 * Indexed as levelSpeeds[HERO_LEVEL_SPEED][PlayerTank.speedLevel].
	 */
	int[][] levelSpeeds = { { 4, 5, 6 } };
	// дальность пушки и оружия, пикс
	int cannonRange = 96;
	int[] weaponRanges = { 96, 192, 224 };
	// урон по оружию (у врагов 100 жизни)
	byte[][] weaponDamages = { { 34, 50, 100 } };

	// звуки s1..s8
	int SND_ROCKET = 5;
	int SND_HERO_HIT = 6;
	int SND_PICKUP = 7;

	// тайлы слоя блоков: -1 пусто, 0 стена, 1 стоп движению, 7 стоп всем кроме игрока
	int LEVEL_TILE_BLOCK = 1;
	int LEVEL_FLOOR_EXIT = 2;
	int LEVEL_FLOOR_MISSILE = 8;
	int LEVEL_FLOOR_MINE = 9;
	int LEVEL_FLOOR_SHIELD = 10;
	int LEVEL_FLOOR_HEAL = 11;
	int LEVEL_FLOOR_SPEED = 12;
	int LEVEL_FLOOR_ROCKETS = 13;
	int LEVEL_FLOOR_MISSILE_SHOT = 14;
	int LEVEL_FLOOR_ROCKETS_SHOT = 15;

	// по виду (0 - игрок) и сложности: скорость и урон врага
	byte[][] moveSpeeds = { { 0, 0, 0 }, { 2, 2, 3 }, { 2, 3, 3 }, { 1, 2, 2 }, { 3, 3, 4 }, { 2, 3, 4 } };
	byte[][] attackDamages = { { 0, 0, 0 }, { 3, 4, 6 }, { 2, 3, 5 }, { 3, 5, 7 }, { 4, 6, 8 }, { 3, 4, 6 } };
	// очки за вид врага по сложности
	int[][] KILL_SCORES = { { 10, 15, 20 }, { 15, 20, 30 }, { 20, 30, 40 }, { 25, 35, 50 }, { 30, 45, 60 } };
	// сколько лежит остов, мс
	int[] REMOVE_DELAYS = { 12000, 9000, 6000 };

	// спрайты танков: два рисунка (прямой и диагональный) по 4 кадра 24x24
	byte[] tankStart = { 0, 4 };
	byte[] tankImageIndex = { 0, 0, 0, 0, 1, 1, 1, 1 };
	short[][] tankRegions = { { 0, 24, 48, 72, 96 }, { 0, 24, 48, 72, 96 } };
	byte[] tankPivotX = { 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[] tankPivotY = { 12, 12, 12, 12, 12, 12, 12, 12 };

	// игрок: 0 стоит, 1 едет, 2 удар, 3 гибнет, 4 остов, 5 пушка, 6 ракета, 7..11 диагональные,
	// 12 и 13 реактивный снаряд
	int[] tankSizes = { 66976, 200, 67176, 200 };
	/**
	 * Entries are frame numbers 0..6. They index tankImageIndex and the pivots, which have 8
	 * entries each.
	 */
	byte[][] tankSprites = { { 0 }, { 0, 1 }, { 2, 2, 2 }, { 2, 3 }, { 3 }, { 0, 0, 1, 1, 2, 0 }, { 0, 1, 1, 0 },
		{ 4 }, { 4, 5 }, { 6, 6, 6 }, { 4, 4, 5, 5, 6, 4 }, { 4, 5, 5, 4 }, { 0, 1, 1, 0 }, { 4, 5, 5, 4 } };

	// враги: 0 стоит, 1 едет, 2 удар, 3 гибнет, 4 остов, 5 и 6 атака, 7..11 диагональные
	int[] kind1Sizes = { 67376, 200, 67576, 200 };
	byte[][] kind1Frames = { { 0 }, { 0, 1 }, { 2, 2, 2 }, { 2, 3 }, { 3 }, { 0, 0, 1, 1, 0, 1, 0 }, { 0, 0, 1, 1, 0, 1, 0 },
		{ 4 }, { 4, 5 }, { 6, 6, 6 }, { 4, 4, 5, 5, 4, 5, 4 }, { 4, 4, 5, 5, 4, 5, 4 } };
	/**
	 * The kinds share the tank layout arrays by reference, so changing one of these arrays changes
	 * every kind.
	 */
	byte[] kind1Start = tankStart;
	byte[] kind1ImageIndex = tankImageIndex;
	short[][] kind1Regions = tankRegions;
	byte[] kind1PivotX = tankPivotX;
	byte[] kind1PivotY = tankPivotY;
	int[] kind1Ranges = { 48, 56, 40 };

	int[] kind2Sizes = { 67776, 200, 67976, 200 };
	byte[][] kind2Frames = { { 0 }, { 0, 1 }, { 2, 2, 2 }, { 2, 3 }, { 3 }, { 0, 1, 1, 0 }, { 0, 1, 1, 0 },
		{ 4 }, { 4, 5 }, { 6, 6, 6 }, { 4, 5, 5, 4 }, { 4, 5, 5, 4 } };
	byte[] kind2Start = tankStart;
	byte[] kind2ImageIndex = tankImageIndex;
	short[][] kind2Regions = tankRegions;
	byte[] kind2PivotX = tankPivotX;
	byte[] kind2PivotY = tankPivotY;
	int[] kind2Ranges = { 40, 48, 40 };

	// вид 3 в режиме 1 стреляет издали (Effect), вблизи бьёт сам
	int[] kind3Sizes = { 68176, 200, 68376, 200 };
	byte[][] kind3Frames = { { 0 }, { 0, 1 }, { 2, 2, 2 }, { 2, 3 }, { 3 }, { 0, 1, 0 }, { 0, 1, 0 },
		{ 4 }, { 4, 5 }, { 6, 6, 6 }, { 4, 5, 4 }, { 4, 5, 4 } };
	byte[] kind3Start = tankStart;
	byte[] kind3ImageIndex = tankImageIndex;
	short[][] kind3Regions = tankRegions;
	byte[] kind3PivotX = tankPivotX;
	byte[] kind3PivotY = tankPivotY;
	int[] kind3Ranges = { 48, 150, 48 };

	int[] kind4Sizes = { 68576, 200, 68776, 200 };
	byte[][] kind4Frames = { { 0 }, { 0, 1 }, { 2, 2, 2 }, { 2, 3 }, { 3 }, { 0, 0, 1, 1, 1, 0 },
		{ 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 0 },
		{ 4 }, { 4, 5 }, { 6, 6, 6 }, { 4, 4, 5, 5, 5, 4 }, { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 5, 4 } };
	byte[] kind4Start = tankStart;
	byte[] kind4ImageIndex = tankImageIndex;
	short[][] kind4Regions = tankRegions;
	byte[] kind4PivotX = tankPivotX;
	byte[] kind4PivotY = tankPivotY;
	int[] kind4Ranges = { 48, 64, 40 };

	int[] kind5Sizes = { 68976, 200, 69176, 200 };
	/**
	 * This is the same array as kind3Frames, not a copy.
	 */
	byte[][] kind5Frames = kind3Frames;
	byte[] kind5Start = tankStart;
	byte[] kind5ImageIndex = tankImageIndex;
	short[][] kind5Regions = tankRegions;
	byte[] kind5PivotX = tankPivotX;
	byte[] kind5PivotY = tankPivotY;
	int[] kind5Ranges = { 40, 48, 40 };

	// антенна вида 1: точка (x, y) на кадр анимации и точка крепления на рисунок
	byte[] MARKER_PATH = { -6, -16, -6, -17, -6, -16, -6, -15, -6, -16, -6, -17, -6, -16, -6, -15, -6, -16,
		-6, -17, -6, -16, -6, -15, -6, -16 };
	byte[][] ANIM_MARKER_POINTS = { MARKER_PATH, MARKER_PATH, MARKER_PATH, MARKER_PATH, MARKER_PATH, MARKER_PATH,
		MARKER_PATH, MARKER_PATH, MARKER_PATH, MARKER_PATH, MARKER_PATH, MARKER_PATH };
	/**
	 * There are eight (x, y) pairs, one per tank frame 0..7.
	 */
	byte[] FRAME_MARKER_POINTS = { -4, -6, -4, -6, -4, -6, -4, -6, -4, -6, -4, -6, -4, -6, -4, -6 };

	// вспышка выстрела игрока: 6 полос по 8 пикс
	byte[] EFFECT_X = { 4, 4, 4, 4 };
	byte[] EFFECT_Y = { 22, 22, 22, 22 };
	/**
	 * Seven edges bound the six 8-px strips.
	 */
	short[] EFFECT_REGIONS = { 0, 8, 16, 24, 32, 40, 48 };

	// Animation: 0 дым, 1 огонь, 2 осколки, 3 вспышка, 4..6 след остова (стареет), 7 след
	int FX_SMOKE = 0;
	int FX_FLAME = 1;
	/**
	 * Each offsets row has one more edge than its frame count: 4 frames take 5 offsets.
	 */
	int[] frameCounts = { 4, 4, 4, 3, 1, 1, 1, 1 };
	short[][] frameOffsets = { { 0, 16, 32, 48, 64 }, { 0, 16, 32, 48, 64 }, { 0, 16, 32, 48, 64 }, { 0, 16, 32, 48 },
		{ 0, 24 }, { 0, 24 }, { 0, 24 }, { 0, 16 } };

	// снаряд врага (Effect): две полосы; урон по сложности
	short[] spriteOffsets = { 0, 8, 16 };
	byte[] shotDamages = { 6, 9, 12 };

	// мина: 3 кадра по 12 пикс; взрыв: 3 кадра по 24 пикс
	short[] shellOffsets = { 0, 12, 24, 36 };
	short[] explosionOffsets = { 0, 24, 48, 72 };
}
