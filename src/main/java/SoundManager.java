/*
 * Sound is a lazily created singleton holding one Player per track, loaded from resources when it
 * is built; the static methods forward to it and do nothing before create. Only one track plays at
 * a time, since startTrack stops the current one first. stopTrack saves a playing track and its
 * position in statics, which resumeTrack uses to continue from that point. The volume doubles as
 * the on/off switch: at 0 nothing is started or resumed. Vibration goes through the Display of the
 * midlet instance.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** управление звуками, в виде синглетона*/
public final class SoundManager
{
	/** статический экземпляр, синглтон*/
	public static SoundManager instance = null;

	/** уровень громкости 0-100%*/
	private static int volume = 60;

	/** расширения файлов по типу*/
	private static final String[] extensions = {
			".mid", ".wav"
	};

	/** имена файлов музыки, индексы используются в кодах игры, не менять!*/
	private static final String[] trackNames = {
			 "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8"
	};

	/** типы файлов в соответствии с массивом имен, не менять*/
	private static final int[] trackTypes = {
			  0,    0,    0,    0,    0,    0,    0,    0
	};

	/* проигрыватели, соответствуют массиву имен*/
	private Player[] players;

	/* текущий трек и трек, остановленный во время игры*/
	private int currentTrack = -1;
	/**
	 * Set by stopTrack only when the track was actually playing, and consumed by resumeTrack.
	 */
	private static int lastSelectedTrack = -1;

	/* позиция в остановленной музыке*/
	private static long mediaTime = -1;

	/** если синглтон не создан, создаем*/
	static void create()
	{
		// Repeat calls keep the existing instance, so the players are loaded only once.
		if (instance == null)
		{
			instance = new SoundManager();
		}
	}

	/** проверка включена ли музыка*/
	static boolean isSoundOn()
	{
		if (volume == 0) return false;
		else return true;
	}

	/** включение музыки*/
	static void enableSound()
	{
		// Volume must be raised before resuming, because resumeTrack returns early at volume 0.
		volume = 60;
		resumeAll();
	}

	/** выключение музыки*/
	static void disableSound()
	{
		// Stopping before zeroing lets stopTrack save the playing position for a later
		// enableSound.
		stopAll();
		volume = 0;
	}

	/** остановка музыки*/
	public static void stopAll()
	{
		if (instance != null)
		{
			instance.stopTrack();
		}
	}

	/** включить музыку*/
	public static void play(int id)
	{
		if (instance != null)
		{
			instance.startTrack(id);
		}
	}

	/** продолжить музыку*/
	public static void resumeAll()
	{
		if (instance != null) 
		instance.resumeTrack();
	}

	/** создание*/
	private SoundManager()
	{
		players = new Player[trackNames.length];

		for (int i = 0; i < players.length; i++)
		{
			// Track 0 gets a loop count of -1, which repeats it endlessly, and every other track
			// plays once; the path is built from the name and the extension for its type.
			players[i] =
				loadPlayer("/" + trackNames[i] + extensions[trackTypes[i]], trackTypes[i], (i == 0) ? -1 : 1);
		}
	}

	/** загрузка проигрывателя*/
	private final Player loadPlayer(String item, int type, int loop)
	{
		Player p = null;
		// A missing resource leaves a null entry, which startTrack skips.
		InputStream is = getClass().getResourceAsStream(item);

		if (is != null)
		{
			try
			{
				// зачитываем нужный файл в зависимости от расширения и типа
				p = Manager.createPlayer(is, (type == 0) ? "audio/midi" : "audio/x-wav");
				if (p != null)
					p.realize();
				p.setLoopCount(loop);
			}

			catch (Exception e)
			{
				System.out.println("wrong sound:" + item);
				e.printStackTrace();
				p = null;
			}
		}

		return p;
	}

	/** включить трек*/
	private void startTrack(int id)
	{
		if (players == null) return;

		// Out-of-range ids and tracks that failed to load are ignored silently.
		if (id < 0 || id >= players.length) return;

		if (players[id] == null) return;

		try
		{
			// The same track already playing is left alone; the same track in any other state is
			// started again without calling stopTrack.
			if (currentTrack == id)
			{
				if (players[id].getState() == Player.STARTED)
					return;
			}
			else
			{
				stopTrack();
			}
			currentTrack = id;
			VolumeControl v = (VolumeControl) ((Controllable) players[id]).getControl("VolumeControl");
			if (v != null)
				v.setLevel(volume);
			// With sound off the track is still recorded as current, but it is not started.
			if (volume > 0)
			{
				players[id].prefetch();
				players[id].start();
			}
		}
		catch (Exception e)
		{
			// Clearing currentTrack makes a later stopTrack do nothing.
			currentTrack = -1;
			e.printStackTrace();
		}
	}

	/** остановить трек*/
	private void stopTrack()
	{
		if (players == null) return;
		if (currentTrack < 0) return;
		if (players[currentTrack] == null) return;
		
		try
		{
			// The position is saved only if the track is playing, and an unknown time of -1
			// becomes 0.
			if (players[currentTrack].getState() == Player.STARTED)
			{
				lastSelectedTrack = currentTrack;
				mediaTime = players[currentTrack].getMediaTime();
				if (mediaTime == -1 ) mediaTime = 0;
			}
			else
			{
				lastSelectedTrack = -1;
			}
			if (players[currentTrack].getState() != Player.CLOSED)
			{
				players[currentTrack].stop();
				players[currentTrack].deallocate();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** продолжить трек с места*/
	private void resumeTrack()
	{
		// Resumes currentTrack only after stopTrack has recorded that a track was playing.
		if (lastSelectedTrack < 0)
			return;

		if (players == null)
		{
			return;
		}
		if ((currentTrack < 0) || (currentTrack >= players.length) || (players[currentTrack] == null)
				|| (volume <= 0))
		{
			return;
		}

		try
		{
			VolumeControl v = (VolumeControl) ((Controllable) players[currentTrack]).getControl("VolumeControl");
			if (v != null)
				v.setLevel(volume);
			if (players[currentTrack].getState() != Player.CLOSED)
			{
				players[currentTrack].prefetch();
				players[currentTrack].setMediaTime(mediaTime);
				players[currentTrack].start();
			}

			// Clearing the mark keeps a second resume from replaying the track.
			lastSelectedTrack = -1;

		}
		catch (Exception e)
		{
			// On failure the player is released and both indexes are reset.
			if (players[currentTrack].getState() != Player.CLOSED)
			{
				players[currentTrack].deallocate();
			}
			currentTrack = -1;
			lastSelectedTrack = -1;
			e.printStackTrace();
		}
	}

	/** вибрация*/
	static void vibrate()
	{
		try
		{
			if (GMidlet.instance != null)
			{
				Display.getDisplay(GMidlet.instance).vibrate(500);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/** прекратить вибрация*/
	static void stopVibrate()
	{
		try
		{
			if (GMidlet.instance != null)
			{
				// A duration of 0 stops any vibration that is running.
				Display.getDisplay(GMidlet.instance).vibrate(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
