import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

/**
 * Starts the real MIDlet once under MicroEmulator's headless runner (the MIDlet's classes are the
 * tests' own) and plays keys into its canvas as a player does.
 */
final class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** key bits of MainCanvas.keyMask */
	static final int BIT_FIRE = 0x80, BIT_RIGHT_SOFT = 0x20;

	static MainCanvas canvas;

	static synchronized MainCanvas start() throws Exception
	{
		// Starts again when no canvas is known yet or when the emulator no longer holds a context
		// for the MIDlet.
		if (canvas == null || org.microemu.MIDletBridge.getMIDletContext(GMidlet.instance) == null)
		{
			// Cleared so that the wait below runs and a canvas from the old run is never returned.
			canvas = null;
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GMidlet",
				"--propertiesjad", "target/tankbattle.jad" });
			// Polls up to 200 times at 50 ms, about 10 s. On timeout, canvas stays null.
			for (int i = 0; i < 200 && canvas == null; i++)
			{
				Thread.sleep(50);
				canvas = (MainCanvas) Display.getDisplay(GMidlet.instance).getCurrent();
			}
		}
		return canvas;
	}

	static void press(int key) throws InterruptedException
	{
		canvas.keyPressed(key);
		// The key is held 160 ms so the canvas's loop sees it down in at least one frame.
		Thread.sleep(160);
		canvas.keyReleased(key);
		Thread.sleep(240);
	}

	interface Cond
	{
		boolean ok() throws Exception;
	}

	/** presses the key until the condition holds (a press that lands between two frames can be lost) */
	static boolean pressUntil(int key, Cond c) throws Exception
	{
		// At most 8 presses, each followed by up to 6 × 50 ms of waiting, about 8 × (400 + 300) ms
		// before giving up.
		for (int t = 0; t < 8 && !c.ok(); t++)
		{
			press(key);
			for (int w = 0; w < 6 && !c.ok(); w++) Thread.sleep(50);
		}
		return c.ok();
	}

	static boolean pressTo(int key, final int screen) throws Exception
	{
		// The screen counts as reached only once its step has left 0.
		return pressUntil(key, () -> screen() == screen && step() != 0);
	}

	static Object get(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object call(Class c, String name, Class[] types, Object[] args) throws Exception
	{
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static int screen() throws Exception
	{
		return ((Integer) get(MainCanvas.class, "screenState")).intValue();
	}

	static int step() throws Exception
	{
		return ((Integer) get(MainCanvas.class, "screenStep")).intValue();
	}

	static boolean waitScreen(int screen, int millis) throws Exception
	{
		for (int t = 0; t < millis && (screen() != screen || step() == 0); t += 50) Thread.sleep(50);
		// Reports only the screen, so a step still at 0 after the wait is accepted.
		return screen() == screen;
	}

	/** the main menu with the cursor on the first item, from wherever the start left it */
	static MainCanvas menu() throws Exception
	{
		start();
		if (screen() == 0)
		{
			waitScreen(0, 2000);
			pressTo(LEFT_SOFT, 1);
			Thread.sleep(3000);
			pressTo(FIRE, 2);
		}
		if (screen() > 2)
		{
			// a test that failed midway left another screen open
			MainCanvas.clearList();
			call(MainCanvas.class, "setScreen", new Class[] { int.class }, new Object[] { new Integer(2) });
		}
		if (!waitScreen(2, 3000)) throw new IllegalStateException("not at the menu: " + screen());
		pressUntil(UP, () -> MainCanvas.menuIndex == 0);
		return canvas;
	}

	/** all the texts of the open list, joined */
	static String listText()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; MainCanvas.listItems != null && i < MainCanvas.listItems.length; i++)
			sb.append(MainCanvas.listItems[i]).append(' ');
		return sb.toString();
	}

	// --- the battle ---

	/**
	 * Picks rank number rank (1-based, among the ranks) from the play list, waits for its level and
	 * then holds the canvas's own loop, so that the test steps the battle with tick().
	 */
	static GameScreen battle(int rank) throws Exception
	{
		menu();
		MainCanvas.hasSavedGame = false;
		pressTo(FIRE, 4);
		for (int i = 1; i < rank; i++)
		{
			final int next = i;
			// Rank 1 is index 0, so rank n takes n - 1 presses down.
			pressUntil(DOWN, () -> MainCanvas.menuIndex == next);
		}
		pressTo(FIRE, 3);
		waitBattle();
		hold();
		return MainCanvas.gameScreen;
	}

	/** waits until the canvas's game is playing a level */
	static void waitBattle() throws InterruptedException
	{
		for (int t = 0; t < 3000 && (MainCanvas.gameScreen == null || MainCanvas.gameScreen.state != 1); t += 50)
			Thread.sleep(50);
	}

	static void hold() throws InterruptedException
	{
		// Stops the canvas's own loop so that only tick() moves the battle. The sleep lets a frame
		// already running end first.
		canvas.onPause();
		Thread.sleep(300);
	}

	/** one 75 ms frame with the given new presses and held keys */
	static void tick(int pressed, int held)
	{
		MainCanvas.gameScreen.update(75, pressed, held, 0);
	}

	static void ticks(int n, int pressed, int held)
	{
		// A new press goes into the first frame only, while held keys stay down in every frame.
		for (int i = 0; i < n; i++) tick(i == 0 ? pressed : 0, held);
	}

	/** the battle with the player alone at tile (tx, ty), on a map cleared of blocks */
	static PlayerTank alone(int tx, int ty)
	{
		// Clears layer 1 inside the border: columns 1 to 30 and rows 1 to 22 of the 32 × 24 map.
		for (int y = 1; y < 23; y++)
			for (int x = 1; x < 31; x++)
				Camera.setTile(x, y, 1, (byte) -1);
		GameScreen.enemies = new Enemy[0];
		GameScreen.sprites = new Actor[] { GameScreen.player };
		return place(GameScreen.player, tx, ty);
	}

	static PlayerTank place(PlayerTank p, int tx, int ty)
	{
		// Tile centre in 16.16 fixed point with 32-pixel tiles: tile 2 gives (2 * 32 + 16) << 16 =
		// 80 << 16.
		p.x = (tx * 32 + 16) << 16;
		p.y = (ty * 32 + 16) << 16;
		return p;
	}

	/** adds an enemy of the kind at tile (tx, ty) */
	static Enemy enemy(int kind, int tx, int ty)
	{
		// The enemy is appended, and sprites is rebuilt with the player first and the enemies
		// after it in order.
		Enemy e = new Enemy((tx * 32 + 16) << 16, (ty * 32 + 16) << 16, (byte) kind, (byte) 5);
		Enemy[] t = new Enemy[GameScreen.enemies.length + 1];
		System.arraycopy(GameScreen.enemies, 0, t, 0, t.length - 1);
		t[t.length - 1] = e;
		GameScreen.enemies = t;
		Actor[] s = new Actor[t.length + 1];
		s[0] = GameScreen.player;
		System.arraycopy(t, 0, s, 1, t.length);
		GameScreen.sprites = s;
		return e;
	}

	/** back to the main menu with the canvas's loop running again */
	static void leave() throws Exception
	{
		canvas.returnToMenu();
		// Undoes hold() so the canvas runs its own loop again.
		canvas.onResume();
		waitScreen(2, 2000);
	}
}
