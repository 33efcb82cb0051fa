import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Старт игры: грузит тексты, создаёт холст и запускает его поток. Активация здесь - заглушка
 * вместо службы оплаты оператора: она всегда отвечает "не оплачено".
 */
public final class GMidlet extends MIDlet
{
	/** текущий мидлет */
	static GMidlet instance;

	/** код активации; null, пока экран 14 его не задал */
	static String activationCode = null;

	/** версия из описателя (MIDlet-Version) */
	static String version = "";

	private MainCanvas canvas;

	public GMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		// startApp runs again after pauseApp. An existing canvas means a resume, and the canvas
		// must not be built twice.
		if (canvas != null)
		{
			// возврат после pauseApp
			canvas.onResume();
			return;
		}
		// getAppProperty returns null when the descriptor lacks the key.
		version = getAppProperty("MIDlet-Version");
		try
		{
			// тексты нужны раньше холста: его статические подписи берутся из StringTable
			StringTable.load("/texts");
		}
		catch (Exception e)
		{
			// A failed text load is only printed; the canvas is still created.
			e.printStackTrace();
		}
		canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		// The game loop runs on its own thread, so startApp returns at once.
		new Thread(canvas).start();
	}

	protected void pauseApp()
	{
		if (canvas != null) canvas.onPause();
	}

	/** MainCanvas.run вызывает после сохранения настроек */
	protected void destroyApp(boolean unconditional)
	{
		// Nothing is saved here: whoever calls this must have saved first.
		notifyDestroyed();
	}

	/**
	 * Активация - платная покупка у оператора. Службы оплаты здесь нет: это заглушка, которая
	 * всегда отвечает "не оплачено" (MainCanvas.dialogResult остаётся false).
	 */
	void beginActivation()
	{
		MainCanvas.dialogResult = false;
	}

	/** заглушка: без оплаты активировать нечего, код не создаётся */
	void finishActivation()
	{
	}
}
