import static org.junit.Assert.*;

import org.junit.Test;

/** The activation offer at the menu's exit, on a new start of the MIDlet (a test JVM of its own). */
public class ActivationTest
{
	@Test
	public void offerAtExitGoesToUnpaidActivationAndAddsItsMenuItem() throws Exception
	{
		Phone.menu();
		MenuTest.choose(5, 14);
		assertEquals(StringTable.strings[98], Phone.listText().trim());
		// The left soft key accepts the offer. The unpaid stub then returns to the menu (screen
		// 2), which gains an extra item.
		assertTrue(Phone.pressTo(Phone.LEFT_SOFT, 2));
		assertEquals(7, MainCanvas.menuItems.length);
		assertEquals(StringTable.strings[13], MainCanvas.menuItems[5].toString());
		assertEquals(StringTable.strings[5], MainCanvas.menuItems[6].toString());
		Phone.pressUntil(Phone.DOWN, () -> MainCanvas.menuIndex == 5);
		// The flag is set to true so the loop can see beginActivation put it back to false.
		MainCanvas.dialogResult = true;
		assertTrue(Phone.pressUntil(Phone.FIRE, () -> !MainCanvas.dialogResult));
		assertTrue(Phone.waitScreen(2, 2000));
	}
}
