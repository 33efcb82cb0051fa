/*
 * Checks game rules directly on the MIDlet's classes, after Phone.menu() has booted the emulator
 * once so that images, fonts and the running canvas exist. Actors are saved and read back through
 * their stream constructors, kills and records are applied to the live static tallies, and private
 * helpers such as wrapText are reached by reflection through Phone. The tests that change shared
 * statics (difficulty, highScores) set them back at the end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: saved actors, kills, records, text wrapping, frame tables, levels. */
public class RulesTest
{
	@BeforeClass
	public static void phone() throws Exception
	{
		// Runs once for the class; the later tests rely on the resources and statics that the
		// started MIDlet has loaded.
		Phone.menu();
	}

	/**
	 * Returns a stream over exactly the bytes that save wrote, so a reader constructor can be
	 * checked against the writer.
	 */
	static DataInputStream saved(Actor a) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		a.save(new DataOutputStream(bytes));
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	static void assertSameActor(Actor a, Actor b)
	{
		assertEquals(a.type, b.type);
		assertEquals(a.x, b.x);
		assertEquals(a.velX, b.velX);
		assertEquals(a.velY, b.velY);
		assertEquals(a.angle, b.angle);
		assertEquals(a.weaponIndex, b.weaponIndex);
		assertEquals(a.lifeTimer, b.lifeTimer);
		assertEquals(a.healthPercent, b.healthPercent);
		assertEquals(a.frameIndex, b.frameIndex);
	}

	@Test
	public void restoredTanksKeepTheirState() throws Exception
	{
		PlayerTank p = new PlayerTank(100 << 16, 200 << 16, Constants.ANGLE_EAST);
		p.velX = 3000;
		p.velY = -2000;
		p.angle = 12345;
		p.weaponIndex = Constants.HERO_ROCKET;
		p.lifeTimer = 700;
		p.healthPercent = 61;
		DataInputStream in = saved(p);
		// The player's stream begins with a 0 byte, which is read off before the reader
		// constructor takes the rest.
		assertEquals(0, in.readByte());
		assertSameActor(p, new PlayerTank(in));

		Enemy e = new Enemy(300 << 16, 40 << 16, (byte) 4, Constants.ANGLE_SOUTH);
		e.velX = -1048;
		e.angle = 54321;
		e.weaponIndex = 1;
		e.lifeTimer = 1500;
		e.frameIndex = 0;
		e.lastHeroX = 77 << 16;
		in = saved(e);
		// For an enemy, the leading byte is read and handed to the constructor; Java evaluates
		// in.readByte() before the constructor runs.
		Enemy f = new Enemy(in, in.readByte());
		assertSameActor(e, f);
		assertEquals(e.lastHeroX, f.lastHeroX);
		assertEquals(e.moveSpeed, f.moveSpeed);
	}

	@Test
	public void aKillCountsOnceAndAddsItsScore() throws Exception
	{
		// Builds a game on the running canvas before the kill is counted against GameScreen's
		// static tallies.
		new GameScreen(Phone.canvas);
		GameScreen.difficulty = 1;
		Enemy e = new Enemy(300 << 16, 40 << 16, (byte) 3, Constants.ANGLE_SOUTH);
		// The second call on the same enemy must not count again. Kind 3 is tallied in
		// levelCounts[2], and its score is KILL_SCORES[2][1]: row kind minus one, column
		// difficulty 1.
		e.killWithDelay(500);
		e.killWithDelay(500);
		assertEquals(1, GameScreen.levelCounts[2]);
		assertEquals(0, GameScreen.levelCounts[0] + GameScreen.levelCounts[1] + GameScreen.levelCounts[3]);
		assertEquals(Constants.KILL_SCORES[2][1], GameScreen.levelScore);
		// difficulty is static, so it is reset for later tests.
		GameScreen.difficulty = 0;
	}

	@Test
	public void recordsStayInDescendingOrderWithTiesBelow() throws Exception
	{
		// This is the live static array, so scores sees every change recordScore makes; it is
		// zeroed at both ends of the test.
		int[] scores = MainCanvas.highScores;
		java.util.Arrays.fill(scores, 0);
		MainCanvas.recordScore(50);
		MainCanvas.recordScore(80);
		// Marks the first 50, so the test can tell which 50 sits above after the tie arrives.
		MainCanvas.highScoreDates[1] = 1;
		MainCanvas.recordScore(50);
		assertArrayEquals(new int[] { 80, 50, 50, 0, 0, 0, 0, 0, 0, 0 }, scores);
		assertEquals("an equal score goes below the old one", 1, MainCanvas.highScoreDates[1]);
		// The scores 100 to 109 fill all ten slots, pushing out 80 and both 50s, with 109 on top
		// and 100 at the bottom.
		for (int i = 0; i < 10; i++) MainCanvas.recordScore(100 + i);
		assertEquals(109, scores[0]);
		assertEquals(100, scores[9]);
		// A score equal to the bottom one leaves slots 8 and 9 as 101 and 100.
		MainCanvas.recordScore(100);
		assertEquals(100, scores[9]);
		assertEquals(101, scores[8]);
		java.util.Arrays.fill(scores, 0);
	}

	@Test
	public void arcFunctionsAndHeadingsPointTheRightWay()
	{
		// Values are 16.16 fixed point with radians scaled by 65536. For example, acos(0.5) = π/3
		// ≈ 1.0472, which gives 68629, and angleTo(one, -one) = 7π/4, which gives 360302. A
		// tolerance of 600 is about 0.009 rad.
		int half = 32768;
		assertEquals(68629, Fixed.acos(half), 600);
		assertEquals(34315, Fixed.asin(half), 600);
		assertEquals(137258, Fixed.acos(-half), 600);
		assertEquals(-34315, Fixed.asin(-half), 600);
		int one = 65536;
		assertEquals(0, Actor.angleTo(one, 0), 600);
		assertEquals(102943, Actor.angleTo(0, one), 600);
		assertEquals(205887, Actor.angleTo(-one, 0), 600);
		assertEquals(308830, Actor.angleTo(0, -one), 600);
		assertEquals(360302, Actor.angleTo(one, -one), 600);
	}

	static String[] wrap(String text, int width) throws Exception
	{
		// The last argument, 1, matches the font index that width() passes to charWidth.
		return (String[]) Phone.call(MainCanvas.class, "wrapText", new Class[] { String.class, int.class, int.class },
			new Object[] { text, new Integer(width), new Integer(1) });
	}

	static int width(String text)
	{
		int w = 0;
		for (int i = 0; i < text.length(); i++) w += BitmapFont.charWidth(text.charAt(i), 1);
		return w;
	}

	@Test
	public void textWrapsAtSpacesAndKeepsPunctuationOnTheLine() throws Exception
	{
		// One pixel wider than the first two words, so the third moves down. The later cases cover
		// a newline forcing a break, a comma staying on its line, an overlong word cut at six
		// letters, and empty text giving no lines.
		String[] lines = wrap("аааа бббб вввв", width("аааа бббб") + 1);
		assertArrayEquals(new String[] { "аааа бббб", "вввв" }, lines);
		assertArrayEquals(new String[] { "аа", "бб" }, wrap("аа\nбб", 200));
		int width = width("аааааа") + 1;
		lines = wrap("аааааа, бб", width);
		assertEquals("аааааа,", lines[0]);
		lines = wrap("ааааааааааааа", width);
		assertEquals("аааааа", lines[0]);
		assertEquals(0, wrap("", 100).length);
	}

	@Test
	public void glyphsOfEveryStripSpanTheirImage() throws Exception
	{
		String[][] charsets = (String[][]) Phone.get(BitmapFont.class, "charsets");
		for (int font = 0; font < 2; font++)
		{
			// Constructing a font loads the glyph strips that are read next; each strip's width
			// must equal its characters' widths without the letter spacing.
			new BitmapFont("", font);
			javax.microedition.lcdui.Image[] strips = ((javax.microedition.lcdui.Image[][]) Phone.get(BitmapFont.class, "glyphImages"))[font];
			for (int i = 0; i < charsets[font].length; i++)
			{
				int w = 0;
				for (int c = 0; c < charsets[font][i].length(); c++)
					w += BitmapFont.charWidth(charsets[font][i].charAt(c), font) - BitmapFont.letterSpacings[font];
				assertEquals("font " + font + " strip " + i, strips[i].getWidth(), w);
			}
		}
	}

	static void assertTableFits(String name, byte[][] frames, byte[] starts, byte[] sets, short[][] regions,
		byte[] pivots, int imageCount)
	{
		for (int a = 0; a < frames.length; a++)
			for (int f = 0; f < frames[a].length; f++)
			{
				int id = frames[a][f];
				if (id < 0) continue;
				String where = name + " animation " + a + " frame " + f;
				// sets[id] picks the image, and starts[image] is that image's first id. For
				// example, id 7 with start 5 gives region 2, so that image's region table needs
				// more than 3 entries.
				assertTrue(where, id < sets.length && id < pivots.length && sets[id] < imageCount);
				int region = id - starts[sets[id]];
				assertTrue(where, region >= 0 && region + 1 < regions[sets[id]].length);
			}
	}

	@Test
	public void everyFrameTableIndexesImagesAndRegionsThatExist() throws Exception
	{
		// These calls load the shared image sets and tables that the checks below read.
		new Camera();
		Animation.init();
		Effect.initPool();
		Shell.init();
		new PlayerTank(0, 0, Constants.ANGLE_NORTH);
		assertTableFits("player", Constants.tankSprites, Constants.tankStart, Constants.tankImageIndex,
			Constants.tankRegions, Constants.tankPivotX, Actor.imageSets[0].length);
		assertEquals(14, Constants.tankSprites.length);
		assertTrue(Constants.tankSprites[Constants.HERO_TANK_CANNON_0].length >= 5);
		int[] strikes = { 5, 2, 1, 4, 1 };
		for (int kind = 1; kind <= 5; kind++)
		{
			Enemy e = new Enemy(0, 0, (byte) kind, Constants.ANGLE_NORTH);
			assertTableFits("kind " + kind, e.frameSequences, e.frameStarts, e.frameImageIndex, e.regionTable,
				e.offsetY, Actor.imageSets[kind].length);
			// a takes the values 5, 6, 10 and 11, jumping by 4 after 6. Each of these attacks must
			// be longer than strikes[kind - 1] frames, or longer than 11 for kind 4's animations 6
			// and 11.
			for (int a = 5; a <= 11; a += (a == 6 ? 4 : 1))
				assertTrue("kind " + kind + " attack " + a, e.frameSequences[a].length > (kind == 4 && (a == 6 || a == 11) ? 11 : strikes[kind - 1]));
			for (int i = 0; i < Actor.imageSets[kind].length; i++) assertNotNull(Actor.imageSets[kind][i]);
		}
		for (int a = 0; a < 12; a++) assertTrue(Constants.ANIM_MARKER_POINTS[a].length >= 2 * Constants.kind1Frames[a].length);
		for (int i = 0; i < 8; i++)
		{
			assertNotNull(Animation.images[i]);
			// frameOffsets holds one more entry than there are frames; the last entry is an end
			// offset that must lie within the image.
			assertEquals(Constants.frameCounts[i] + 1, Constants.frameOffsets[i].length);
			assertTrue(Constants.frameOffsets[i][Constants.frameCounts[i]] <= Animation.images[i].getHeight());
		}
		assertNotNull(Effect.image);
		assertNotNull(Shell.shellImage);
		assertNotNull(Shell.explosionImage);
		for (int i = 0; i < 3; i++) assertNotNull(Camera.hudImages[i]);
		assertNotNull(MainCanvas.scrollImage);
		assertNotNull(MainCanvas.cursorImage);
		assertNotNull(MainCanvas.titleImage);
		assertNotNull(MainCanvas.footerImage);
	}

	@Test
	public void everyLevelHasThePlayerFirstEnemiesAndAnExitButTheLast() throws Exception
	{
		Camera map = new Camera();
		// The level0 resource fills exactly 792 bytes, and readResource returns that count.
		assertEquals("a buffer that the level just fills", 792, MainCanvas.readResource(new byte[792], "level0", 0));
		for (int level = 0; level < 13; level++)
		{
			map.loadLevel(level);
			Actor[] actors = Camera.createSprites();
			assertTrue("level " + level, actors[0] instanceof PlayerTank);
			assertTrue("level " + level, actors.length > 1);
			for (int i = 1; i < actors.length; i++) assertTrue(actors[i] instanceof Enemy);
			boolean exit = false;
			for (int y = 0; y < 24; y++)
				for (int x = 0; x < 32; x++)
					exit |= Camera.getTile(x, y, 1) == Constants.LEVEL_FLOOR_EXIT;
			// Levels 0 to 11 need an exit tile and level 12 has none. tileAt gives 0 off the map
			// and -1 at the player's own pixel.
			assertEquals("level " + level, level < 12, exit);
			assertEquals(0, Camera.tileAt(-1, 100, 1));
			assertEquals(0, Camera.tileAt(100, 24 * 32, 1));
			assertEquals(-1, Camera.tileAt(actors[0].x >> 16, actors[0].y >> 16, 1));
		}
	}
}
