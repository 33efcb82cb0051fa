/*
 * Keeps a fixed pool of shells, each of which steps through three states on the elapsed
 * milliseconds passed to updateAll: flying, then blinking, then exploding. A blinking shell
 * explodes when its timer runs out or when any actor comes within 16 px. Each explosion shakes the
 * camera, hits actors within 96 px and rewrites nearby map tiles. Coordinates are 16.16 pixel
 * values, and init must run before spawn, updateAll or renderAll, since they all index the pool.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shell
implements Constants
{
	/* --- служебные ресурсы --- */
	public static Image shellImage, explosionImage;

	/**
	 * Ten reusable shells that init creates; the active flag marks a busy slot.
	 */
	static Shell[] pool;

	/* --- параметры снаряда --- */

	// текущие координаты снаряда
	int posX, posY;

	// время жизни снаряда
	int timer = 0;

	/* --- переменные состояния --- */

	// 0 - летит, 1 - моргает, 2 - взрывается
	int state = 0;

	// занят ли
	boolean active = true;

	// кадр анимации и его таймер
	int frame = 0, frameTimer = 0;

	// создать новую
	static void spawn(int x, int y)
	{
		// Reuses the first free slot; when all ten are busy the call is dropped and no sound
		// plays.
		for (int i = 0; i < pool.length; i++)
		{
			if (!pool[i].active)
			{
				pool[i].state = 0;
				pool[i].active = true;
				pool[i].posX = x;
				pool[i].posY = y;
				// For the first 5000 ms the shell only flies, and it blinks from then until the
				// timer drops below zero.
				pool[i].timer = 10000;
				pool[i].frameTimer = 120;
				pool[i].frame = 0;
				SoundManager.play(1);
				return;
			}
		}
	}

	/**
	 * Only the first call allocates; later calls leave the active flags as they are, so live
	 * shells carry over.
	 */
	static void init()
	{
	    //запас снарядов
		if (pool == null)
		{
			pool = new Shell[10];

			for (int i = 0; i < pool.length; i++)
				pool[i] = new Shell(false);
		}
	}

	static void updateAll(int time)
	{
		for (int i = 0; i < pool.length; i++)
			if (pool[i].active)
				pool[i].update(time);
	}

	static void renderAll(Graphics g)
	{
		for (int i = 0; i < pool.length; i++)
			if (pool[i].active)
				pool[i].render(g);
	}

	// приватный конструктор
	private Shell(boolean active)
	{
		this.active = active;

		// The images are statics shared by all shells, so only the first constructed shell loads
		// them.
		if (shellImage == null)
			shellImage = MainCanvas.loadImage(168994, 302, 0);

		if (explosionImage == null)
			explosionImage = MainCanvas.loadImage(169296, 815, 0);
	}

	private void update(int delta)//сколько миллисикунд прошло
	{
		//------ убавляю жизнь
		timer -= delta;

		switch (state)
		{
		case 0: // просто летит
			// Proximity is not checked while flying, only in the blinking state.
			if (timer < 5000) // ну если время 5 сек
			{
				state = 1; // переключаюсь на моргание
				frame = 0;
				frameTimer = 120;
			}
			break;

		case 1: // моргаю
			frameTimer -= delta;

			if (frameTimer < 0)
			{
				frameTimer = 120;
				// Toggles between 0 and 1; render adds 1 in this state, so strip frames 1 and 2
				// alternate every 120 ms.
				frame = 1 - frame;
			}

			// Expiry is checked before proximity, so a timed-out shell explodes even with nobody
			// near.
			if (timer < 0)// время вышло
			{
				state = 2;
				timer = 1000;
				frame = 0;
				frameTimer = 120;
				SoundManager.play(2);
				SoundManager.vibrate();
				return;
			}

			// проверяем нет ли игроков поблизости
			{
				Actor[] arr = GameScreen.sprites;
				int objX,objY,shellX=posX,shellY=posY;
				
				for (int i = 0; i < arr.length; i++)
				{
					objX=arr[i].x;
					objY=arr[i].y;
					
					// Box test on the absolute 16.16 difference shifted to pixels, so a gap of
					// 15.9 px triggers and 16 px does not.
					if (Math.abs(shellX - objX) >> 16 < 16)
						if (Math.abs(shellY - objY) >> 16 < 16)
						{
							// переключаюсь на взрыв
							state = 2;
							timer = 1000;
							frame = 0;
							frameTimer = 120;
							SoundManager.play(2);
							SoundManager.vibrate();
							return;
						}
				}
			}
			break;

		case 2: // взрываюсь
			// камера дрожит от взрыва
			Camera.shakeX = MainCanvas.random.nextInt() % 4;
			Camera.shakeY = MainCanvas.random.nextInt() % 4;

			frameTimer -= delta;

			if (frameTimer < 0)
			{
				frameTimer = 120;
				frame++;

				// скрываем его, нанося повреждения окружению
				if (frame > 2)
				{
					active = false;
					// Actors are hit first, and the tiles are cleared after that.
					damageNearby();
					clearTiles();
				}
			}
			break;
		}
	}

	// наносим повреждения близким игрокам
	private void damageNearby()
	{
		// обсчитываем всех мобов в пределах дамага
		
		Actor[] arr = GameScreen.sprites;
		Actor mob;
		int objX,objY,shellX=posX,shellY=posY;

		for (int i = 0; i < arr.length; i++)
		{
			mob = arr[i];
			
			// Actors of type 5 are never damaged.
			if (mob.type == 5)
			{
				// такие пропускаем
			}

			else
			{
				objX=mob.x;
				objY=mob.y;
				
				// если близко то ранить мобов снарядом
				if (Math.abs(shellX - objX) >> 16 < 96)
					if (Math.abs(shellY - objY) >> 16 < 96)
					{
						mob.onHit(this);
					}
			}
		}
	}

	// очищаем регион
	private void clearTiles()
	{
		// расчитываем регион очистки
		int startX = Math.max(0, ((posX >> 16) - 96) >> 5);
		int startY = Math.max(0, ((posY >> 16) - 96) >> 5);

		int endX = Math.min(31, ((posX >> 16) + 96) >> 5);
		int endY = Math.min(23, ((posY >> 16) + 96) >> 5);

		for (int x = startX; x <= endX; x++)
		{
			for (int y = startY; y <= endY; y++)
			{
				// клетку 0 заменяем на 1 и стираем второй слой
				if (Camera.getTile(x, y, 0) == 0)
				{
					Camera.setTile(x, y, 0, (byte) 1);
					Camera.setTile(x, y, LEVEL_TILE_BLOCK, (byte) -1);
				}
			}
		}
	}

	private void render(Graphics g)
	{
		Image img = null;
		short[] ofs = null;

		switch (state)
		{
		case 0:
			ofs = shellOffsets;
			img = shellImage;
			break;
		case 1:
			ofs = shellOffsets;
			img = shellImage;
			break;
		default:
			ofs = explosionOffsets;
			img = explosionImage;
			break;
		}

		// The image is a vertical strip; ofs holds each frame's start row, and the next entry
		// marks its end.
		int regionIndex = frame;
		if (state == 1) regionIndex++;
		int regionStart = ofs[regionIndex];
		int regionEnd = ofs[regionIndex + 1];
		int width = img.getWidth();
		int height = regionEnd - regionStart;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int left = (posX >> 16) - Camera.scrollX;
		int top = (posY >> 16) - Camera.scrollY + Camera.offsetY;

		if (((left + width) < 0) || (left > 240))
		{
			return;
		}

		if (((top + height) < 0) || (top > 320))
		{
			return;
		}

		int xl = left - halfWidth;
		int yl = top - halfHeight;
		// The clip limits output to one frame while the whole strip is drawn shifted up by
		// regionStart; clipRect then intersects that area with the 240x320 screen.
		g.setClip(xl, yl, width, height);
		g.clipRect(0, 0, 240, 320);
		g.drawImage(img, xl, yl - regionStart, Graphics.TOP | Graphics.LEFT);

		if (state == 2)
		{
			// Four extra copies move out diagonally by 8 px per frame, so at frame 2 they sit 16
			// px off.
			byte[] dx = {
					-8, 8, -8, 8
			};
			byte[] dy = {
					-8, 8, 8, -8
			};

			// большой взрыв
			for (int j = 0; j < 4; j++)
			{
				int xLeft = xl + dx[j] * frame;
				int yTop = yl + dy[j] * frame;
				g.setClip(xLeft, yTop, width, height);
				g.clipRect(0, 0, 240, 320);
				g.drawImage(img, xLeft, yTop - regionStart, Graphics.TOP | Graphics.LEFT);
			}

		}

		// Restores the full-screen clip so later drawing is not confined.
		g.setClip(0, 0, 240, 320);
	}
}
