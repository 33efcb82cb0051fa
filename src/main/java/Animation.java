import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Pooled animations move and change frames; trail entries in activeList are only drawn, so they
 * keep their frame. Images are shared by type and loaded once, by the first constructor call.
 */
public final class Animation
implements Constants
{
	/* --- дескриптор анимаций --- */
	public static Image[] images =
		{
			null, null, null, null, null, null, null, null
		};

	/* --- число кадров и смещения кадров по типам --- */
	public static int[] frameCounts = Constants.frameCounts;

	public static short[][] frameOffsets = Constants.frameOffsets;

	/* --- вызванные анимации --- */

	// анимации, которые двигаются и сменяют кадры
	static Animation[] pool;

	// очередь следов, новый помещается в начало
	static Animation[] activeList;

	/* --- параметры --- */
	// текущеий кадр, 0-n
	int frame = 0, animId = 0;

	// таймер до следующего кадра анимации
	int frameTimer = 0;

	// это живое поле, деактивируется когда насамятся все кадры анимации
	boolean active = true;

	// преобразование: 0 и 4 - без поворота, 1 и 5 - 180, 2 и 6 - 270, 3 и 7 - 90 градусов
	int transform = 0;

	// координаты в пикселях*65536
	int posX = 0, posY = 0;

	// смещение за мс (00000.00)
	int dx = 0, dy = 0;

	// добавить в начало очереди, вытеснив последний
	static void spawnFirst(int x, int y, int id, int transform)
	{
		// уничтожаем самый последний
		Animation last = activeList[activeList.length - 1];
		last.active = false;

		// границы, после которых старые записи меняют тип
		int center = activeList.length / 2;
		int q = activeList.length / 2 + activeList.length / 4;
		Animation a;

		// всех сдвигаем на один в низ
		for (int i = activeList.length - 1; i > 0; i--)
		{
			activeList[i] = activeList[i - 1];
			a = activeList[i];

			// старые записи меняют тип 4 -> 5 -> 6
			if (a.active && i > center)
			{
				// Trails age as they move down the list. Past index 10, type 4 becomes 5, and past
				// index 15, type 5 becomes 6. Only one step happens per shift.
				if (a.animId == 4)
				{
					a.animId = 5;
				}
				else if (i > q && a.animId == 5)
				{
					a.animId = 6;
				}
			}
		}

		// аткивируем нового
		last.posX = x;
		last.posY = y;
		last.dx = 0;
		last.dy = 0;
		last.setAnimation(id);
		last.transform = transform;
		last.frame = 0; // индекс 0
		last.active = true;

		// помещаем вперед
		activeList[0] = last;
	}

	// запустить свободную анимацию из пула
	static void spawnPooled(int x, int y, int dx, int dy, int id, int transform, int frame)
	{
		// ищем свободный спрайт, если такого нет - игнорируем вызов
		for (int i = 0; i < pool.length; i++)
		{
			// When all 20 are busy the call is dropped.
			if (!pool[i].active)
			{
				pool[i].active = true;
				pool[i].posX = x;
				pool[i].posY = y;
				pool[i].dx = dx;
				pool[i].dy = dy;
				pool[i].setAnimation(id);
				pool[i].transform = transform;
				// This is set after setAnimation so the caller's frame wins. A negative frame is a
				// delay: -2 waits two 120 ms ticks, without moving or drawing, before frame 0.
				pool[i].frame = frame;
				return;
			}
		}
	}

	static void init()
	{
		// The first call allocates, and later calls only deactivate, so the objects are reused
		// between levels.
		if (pool == null)
		{
			pool = new Animation[20];

			for (int i = 0; i < pool.length; i++)
				pool[i] = new Animation(false);
		}

		else
		{
			for (int i = 0; i < pool.length; i++)
				pool[i].active = false;
		}

		if (activeList == null)
		{
			activeList = new Animation[20];

			for (int i = 0; i < activeList.length; i++)
				activeList[i] = new Animation(false);
		}

		else
		{
			for (int i = 0; i < activeList.length; i++)
				activeList[i].active = false;
		}
	}

	static void updateAll(int time)
	{
		for (int i = 0; i < pool.length; i++)
			if (pool[i].active)
				pool[i].moveBy(time);
	}

	static void renderList(Graphics g)
	{
		for (int i = 0; i < activeList.length; i++)
			if (activeList[i].active)
				activeList[i].render(g);
	}

	static void renderPool(Graphics g)
	{
		for (int i = 0; i < pool.length; i++)
			if (pool[i].active)
				pool[i].render(g);
	}

	// приватный конструктор
	private Animation(boolean active)
	{
		this.active = active;

		// Each first argument equals the previous first plus second argument (165706 + 444 =
		// 166150). Keep that chain if one entry changes.
		if (images[0] == null)
			images[0] = MainCanvas.loadImage(165706, 444, 0);

		if (images[1] == null)
			images[1] = MainCanvas.loadImage(166150, 758, 0);

		if (images[2] == null)
			images[2] = MainCanvas.loadImage(166908, 357, 0);

		if (images[3] == null)
			images[3] = MainCanvas.loadImage(167265, 345, 0);

		if (images[4] == null)
			images[4] = MainCanvas.loadImage(167610, 313, 0);

		if (images[5] == null)
			images[5] = MainCanvas.loadImage(167923, 195, 0);

		if (images[6] == null)
			images[6] = MainCanvas.loadImage(168118, 203, 0);

		if (images[7] == null)
			images[7] = MainCanvas.loadImage(168321, 177, 0);
	}

	/* --- закрытые методы --- */
	// сброс на первый кадр анимации
	private void setAnimation(int id)
	{
		frame = 0;
		animId = id;
		frameTimer = 120 ;// 120 мс на кадр
	}

	// смена кадров анимации, true если завершена
	private boolean advance(int time)
	{
		// одиночные не анимированы
		if (frameCounts[animId] == 1 && frame == 0)
		{
			return true;
		}

		// ещё не пришло время
		frameTimer -= time;

		if (frameTimer < 0)
		{
			// Adding instead of resetting carries leftover time into the next frame. Only one
			// frame advances per call, however large time is.
			frameTimer += 120;// 8 fps;

			// анимация попробовала завершиться
			if (++frame >= frameCounts[animId])
			{
				frame = 0;
				active = false;

				// типы 0 и 1 оставляют след типа 5 или 6 со случайным поворотом
				if (animId == 1 || animId == 0)
				{
					// nextInt() % 16 gives -15..15, shifted into 16.16 pixels.
					int rdX = MainCanvas.random.nextInt() % 16 << 16;
					int rdY = MainCanvas.random.nextInt() % 16 << 16;

					spawnFirst(posX + rdX, posY + rdY, (animId == 1) ? 5 : 6, Math
							.abs(MainCanvas.random.nextInt()) % 4);
				}

				// остальные оставляют след типа 7
				else
				{
					int rdX = MainCanvas.random.nextInt() % 16 << 16;
					int rdY = MainCanvas.random.nextInt() % 16 << 16;

					spawnFirst(posX + rdX, posY + rdY, 7, transform);
				}

				return true;
			}
		}

		return false;
	}

	/* --- открытые методы --- */
	// смещение на delta
	private void moveBy(int delta)//сколько милисекунд прошло
	{
		//сщитаю новые координаты
		if (active)
		{
			// с отрицательным кадром не двигаются
			if (frame >= 0)
			{
				// dx is 16.16 pixels per ms, so dx = 65536 moves 1 px per ms.
				posX += dx * delta;
				posY += dy * delta;
			}

			// смена кадра
			advance(delta);
		}
	}

	// вывод спрайта
	private void render(Graphics g)
	{
		// отрицательный кадр не рисуется
		if (frame < 0)
		{
			return;
		}

		Image img = images[animId];
		// Frames of one type are stacked vertically in one image, and frameOffsets[id][f] to [f +
		// 1] bound frame f. Each row therefore needs frameCounts + 1 entries.
		int regionStart = frameOffsets[animId][frame];
		int regionEnd = frameOffsets[animId][frame + 1];
		int width = img.getWidth();
		int height = regionEnd - regionStart;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int left = (posX >> 16) - Camera.scrollX;
		int top = (posY >> 16) - Camera.scrollY + Camera.offsetY;

		// The screen is 240 x 320.
		if (((left + width) < 0) || (left > 240))
		{
			return;
		}

		if (((top + height) < 0) || (top > 320))
		{
			return;
		}

		// перенос координат, анимация работает с центром
		// в точке отображения
		switch (transform)
		{
		case 0:
			int xl = left - halfWidth;
			int yl = top - halfHeight;
			g.setClip(xl, yl, width, height);
			g.clipRect(0, 0, 240, 320);
			g.drawImage(img, xl, yl - regionStart, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			g.drawRegion(img, 0, regionStart, width, height, Sprite.TRANS_ROT180, left - (width - halfWidth), top
					- (height - halfHeight), Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			g.drawRegion(img, 0, regionStart, width, height, Sprite.TRANS_ROT270, left - halfHeight, top
					- (width - halfWidth), Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawRegion(img, 0, regionStart, width, height, Sprite.TRANS_ROT90, left - (height - halfHeight), top
					- halfWidth, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			int xlx4 = left - halfWidth;
			g.setClip(xlx4, top - halfHeight, width, height);
			g.clipRect(0, 0, 240, 320);
			g.drawImage(img, xlx4, top - halfHeight - regionStart, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			g.drawRegion(img, 0, regionStart, width, height, Sprite.TRANS_ROT180, left
					- (width - halfWidth), top - (height - halfHeight), Graphics.TOP | Graphics.LEFT);
			break;
		case 6:
			g.drawRegion(img, 0, regionStart, width, height, Sprite.TRANS_ROT270, left - halfHeight,
					top - (width - halfWidth), Graphics.TOP | Graphics.LEFT);
			break;
		case 7:
			g.drawRegion(img, 0, regionStart, width, height, Sprite.TRANS_ROT90, left
					- (height - halfHeight), top - halfWidth, Graphics.TOP | Graphics.LEFT);
			break;
		}
		// The clip is reset so later drawing is not cut to this frame.
		g.setClip(0, 0, 240, 320);
	}
}
