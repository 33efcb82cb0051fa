/*
 * Drives the menu screens with key presses on the running MIDlet and checks screen numbers, static
 * flags and list texts. Phone.menu puts each test at the main menu (screen 2), and choose and
 * showScreen move between screens, waiting for the canvas thread. Music state is read from
 * SoundManager's private players by reflection, and tests that change saved settings restore their
 * defaults afterwards.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The screens outside the battle, run with keys on the real MIDlet. */
public class MenuTest
{
	MainCanvas canvas;

	@Before
	public void atTheMenu() throws Exception
	{
		canvas = Phone.menu();
	}

	static void choose(final int item, int screen) throws Exception
	{
		Phone.pressUntil(Phone.DOWN, () -> MainCanvas.menuIndex == item);
		assertTrue("item " + item, Phone.pressTo(Phone.FIRE, screen));
	}

	static void showScreen(int screen) throws Exception
	{
		// setScreen is not public, so it is called by reflection, then the test waits up to 2 s
		// for the screen to show.
		Phone.call(MainCanvas.class, "setScreen", new Class[] { int.class }, new Object[] { new Integer(screen) });
		Phone.waitScreen(screen, 2000);
	}

	/** whether the music plays, once the canvas's frame that changed it has finished */
	static boolean musicPlays(boolean expected) throws Exception
	{
		// Polls for up to 20 * 50 ms = 1 s, so a frame that switches music has time to finish.
		for (int t = 0; t < 20 && musicPlays() != expected; t++) Thread.sleep(50);
		return musicPlays();
	}

	static boolean musicPlays() throws Exception
	{
		java.lang.reflect.Field f = SoundManager.class.getDeclaredField("players");
		f.setAccessible(true);
		// Only the first player is checked, for the menu music.
		return ((Player[]) f.get(SoundManager.instance))[0].getState() == Player.STARTED;
	}

	@Test
	public void splashChoosesSoundAndLoadingWaitsThreeSeconds() throws Exception
	{
		showScreen(0);
		// The right soft key on the splash goes to loading (screen 1) with sound off.
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 1));
		assertFalse(MainCanvas.soundOn);
		Thread.sleep(1000);
		// After 1 s FIRE does not leave loading; about 3.2 s after it began, a key reaches the
		// menu.
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.screen());
		Thread.sleep(2200);
		assertTrue(Phone.pressTo(Phone.LEFT, 2));
		assertFalse(SoundManager.isSoundOn());
		showScreen(0);
		assertTrue(Phone.pressTo(Phone.FIRE, 1));
		assertTrue(MainCanvas.soundOn);
		Thread.sleep(3000);
		assertTrue(Phone.pressTo(Phone.FIRE, 2));
		assertTrue(SoundManager.isSoundOn());
	}

	@Test
	public void menuCursorStopsAtBothEndsAndEachItemOpensItsScreen() throws Exception
	{
		Phone.press(Phone.UP);
		assertEquals(0, MainCanvas.menuIndex);
		for (int i = 0; i < 8; i++) Phone.press(Phone.DOWN);
		assertEquals(MainCanvas.menuItems.length - 1, MainCanvas.menuIndex);
		// Items 0 to 4 open play 4, records 6, options 5, help 7 and about 8; the right soft key
		// returns to 2.
		int[] screens = { 4, 6, 5, 7, 8 };
		for (int i = 0; i < screens.length; i++)
		{
			Phone.pressUntil(Phone.UP, () -> MainCanvas.menuIndex == 0);
			choose(i, screens[i]);
			assertTrue("back from " + screens[i], Phone.pressTo(Phone.RIGHT_SOFT, 2));
		}
	}

	@Test
	public void optionsToggleSoundAndVibrationAndCycleDifficulty() throws Exception
	{
		choose(2, 5);
		boolean sound = MainCanvas.soundOn, vibration = MainCanvas.vibrationOn;
		int level = GameScreen.difficulty;
		// The flags change on a canvas frame, so FIRE repeats until they do; the music must follow
		// the sound flag.
		assertTrue(Phone.pressUntil(Phone.FIRE, () -> MainCanvas.soundOn != sound));
		assertEquals(MainCanvas.soundOn, musicPlays(MainCanvas.soundOn));
		assertTrue(Phone.pressUntil(Phone.FIRE, () -> MainCanvas.soundOn == sound));
		assertEquals(sound, musicPlays(sound));
		choose(1, 5);
		assertTrue(Phone.pressUntil(Phone.FIRE, () -> MainCanvas.vibrationOn != vibration));
		choose(2, 5);
		for (int i = 1; i <= 3; i++)
		{
			// Difficulty wraps modulo 3; from 2 it goes 0, 1, 2, and the item's label ends with
			// strings[79 + next].
			final int next = (level + i) % 3;
			assertTrue(Phone.pressUntil(Phone.FIRE, () -> GameScreen.difficulty == next));
			assertTrue(MainCanvas.menuItems[2].toString().endsWith(StringTable.strings[79 + next]));
		}
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 2));
	}

	@Test
	public void settingsComeBackOnTheNextStart() throws Exception
	{
		MainCanvas.vibrationOn = false;
		GameScreen.difficulty = 2;
		MainCanvas.saveParams();
		MainCanvas.vibrationOn = true;
		GameScreen.difficulty = 0;
		// loadParams is private; it must bring back what saveParams stored, and the defaults are
		// then saved back.
		Phone.call(MainCanvas.class, "loadParams", new Class[0], new Object[0]);
		assertFalse(MainCanvas.vibrationOn);
		assertEquals(2, GameScreen.difficulty);
		GameScreen.difficulty = 0;
		MainCanvas.vibrationOn = true;
		MainCanvas.saveParams();
	}

	@Test
	public void recordsShowTenRowsAndConfirmClearsThem() throws Exception
	{
		MainCanvas.highScores[0] = 57;
		MainCanvas.highScoreDates[0] = new java.util.GregorianCalendar(2026, 2, 9).getTime().getTime();
		choose(1, 6);
		assertEquals(10, MainCanvas.listItems.length);
		// The day of month of the stored time heads the row, its month selects monthNames[2], and
		// the score is padded to four digits.
		assertEquals("9", MainCanvas.listItems[0].toString());
		assertEquals("    " + MainCanvas.monthNames[2], MainCanvas.dateTexts[0].toString());
		assertEquals("0057", MainCanvas.scoreTexts[0].toString());
		assertEquals("--", MainCanvas.dateTexts[9].toString());
		assertEquals("---", MainCanvas.scoreTexts[9].toString());
		// FIRE asks for confirmation (step 2) with strings[61]; the left soft key confirms and the
		// table is emptied.
		assertTrue(Phone.pressUntil(Phone.FIRE, () -> Phone.step() == 2));
		assertEquals(StringTable.strings[61], Phone.listText().trim());
		assertTrue(Phone.pressUntil(Phone.LEFT_SOFT, () -> Phone.step() == 1));
		assertEquals(0, MainCanvas.highScores[0]);
		assertEquals("---", MainCanvas.scoreTexts[0].toString());
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 2));
	}

	@Test
	public void helpShowsTheControlsPageByPage() throws Exception
	{
		choose(3, 7);
		assertTrue(Phone.listText().startsWith(StringTable.strings[64].substring(0, 20)));
		for (int t = 0; t < 40 && MainCanvas.listVisible == 0; t++) Thread.sleep(50);
		// The number of rows that fit on one page; DOWN scrolls by up to that many.
		final int page = MainCanvas.listVisible;
		assertTrue(page > 0 && page < MainCanvas.listItems.length);
		assertTrue(Phone.pressUntil(Phone.DOWN, () -> MainCanvas.listScroll == page));
		assertTrue(Phone.pressUntil(Phone.UP, () -> MainCanvas.listScroll == 0));
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 2));
	}

	@Test
	public void aboutShowsTheVersionAndTheHiddenCodeItsMessage() throws Exception
	{
		choose(4, 8);
		assertTrue(Phone.listText().contains(StringTable.strings[66] + "1.0.0"));
		int[] keys = { '1', '2', '3', '4', '5' };
		for (int i = 0; i < keys.length; i++)
		{
			final int length = i + 1;
			// A wrong code is dropped after its fifth key, so after five presses the length is 5 %
			// 5 = 0.
			Phone.pressUntil(keys[i], () -> MainCanvas.enteredCode.length() == length % 5);
		}
		assertEquals("", MainCanvas.enteredCode);
		String code = StringTable.strings[70];
		for (int i = 0; i < code.length(); i++)
		{
			final int length = i + 1;
			// Typing strings[70] unlocks; the flag is reset afterwards.
			Phone.pressUntil(code.charAt(i), () -> MainCanvas.enteredCode.length() == length);
		}
		assertTrue(MainCanvas.codeUnlocked);
		MainCanvas.codeUnlocked = false;
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 2));
	}

	@Test
	public void hiddenCanvasPausesUntilAKeyRestartsTheMusic() throws Exception
	{
		MainCanvas.soundOn = true;
		SoundManager.enableSound();
		SoundManager.play(0);
		canvas.hideNotify();
		assertFalse(musicPlays());
		// Hiding stops the music and pauses the canvas. Showing it again clears paused but keeps
		// hidden, so the music stays off until a key press.
		assertTrue(MainCanvas.hidden);
		assertTrue(canvas.paused);
		canvas.showNotify();
		assertFalse(canvas.paused);
		Thread.sleep(300);
		assertTrue(MainCanvas.hidden);
		assertFalse(musicPlays());
		assertTrue(Phone.pressUntil(Phone.FIRE, () -> !MainCanvas.hidden));
		assertEquals(2, Phone.screen());
		assertTrue(musicPlays(true));
	}

	@Test
	public void exitPassesTheActivationOfferThenAsksSavesTheSettingsAndEndsTheMidlet() throws Exception
	{
		choose(5, 14);
		// The activation offer (screen 14) passes with the right soft key to the exit question,
		// and backing out adds a seventh menu item.
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 9));
		assertEquals(StringTable.strings[60], Phone.listText().trim());
		assertTrue(Phone.pressTo(Phone.RIGHT_SOFT, 2));
		assertEquals(7, MainCanvas.menuItems.length);
		choose(6, 9);
		MainCanvas.vibrationOn = false;
		// Vibration is turned off just before exiting, so the settings record saved at exit holds
		// it; its first byte is expected to be 0, and vibration is turned back on afterwards.
		assertTrue(Phone.pressUntil(Phone.LEFT_SOFT, () -> Phone.screen() == -1));
		for (int t = 0; t < 40 && org.microemu.MIDletBridge.getMIDletContext(GMidlet.instance) != null; t++)
			Thread.sleep(50);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(GMidlet.instance));
		RecordStore rs = RecordStore.openRecordStore("tim", false);
		assertEquals(0, rs.getRecord(1)[0]);
		rs.closeRecordStore();
		MainCanvas.vibrationOn = true;
	}
}
