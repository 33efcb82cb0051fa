import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Карта уровня (слой 0 - пол, слой 1 - блоки; 32 x 24 тайла по 32 пикс) и окно вида на неё.
 * Уровень - текстовый ресурс "levelN": 24 строки по 32 знака.
 */
public final class Camera
{
	/** карта текущего уровня */
	static Camera tileMap;

	/** левый верхний угол вида на карте, пикс */
	static int scrollX, scrollY;

	/** высота верхней строки и экранная y верха карты */
	static int topBarHeight = 15;
	static int offsetY = topBarHeight;

	/** дрожь от взрыва мины, сбрасывается в build */
	static int shakeX, shakeY;

	/** значки ракеты, реактивного снаряда и мины */
	static Image[] hudImages = new Image[3];

	/** номер загруженного уровня */
	int levelNumber;

	/** [слой][ty * 32 + tx] */
	private static byte[][] layers = new byte[2][32 * 24];

	/** точки появления: x, y тайла и вид (0 - игрок) */
	private static int[] spawns = new int[3 * 32 * 24];
	private static int spawnCount;

	/** рисунки тайлов: слой 0 из d1, слой 1 из d2, 96 байт на значение */
	private static Image[][] tileImages = new Image[2][16];

	Camera()
	{
		tileMap = this;
		for (int i = 0; i < 3; i++)
			hudImages[i] = MainCanvas.loadImage(140439 + i * 200, 200, 0);
		for (int layer = 0; layer < 2; layer++)
			for (int v = 0; v < (layer == 0 ? 2 : 16); v++)
				tileImages[layer][v] = MainCanvas.loadImage(v * 96, 96, 1 + layer);
	}

	void loadLevel(int n)
	{
		levelNumber = n;
		byte[] data = new byte[1024];
		MainCanvas.readResource(data, "level" + n, 0);
		spawnCount = 0;
		for (int ty = 0; ty < 24; ty++)
		{
			for (int tx = 0; tx < 32; tx++)
			{
				// Each map row is 32 characters plus one line-break byte, so the row stride is 33.
				// For example, tile (2, 1) is byte 35. A file with two-byte line ends would shift
				// every row after the first.
				char c = (char) data[ty * 33 + tx];
				// Every tile gets floor 1 and no block unless its character says otherwise. Only
				// '%' gives floor 0, and it always comes with a wall.
				byte floor = 1, block = -1;
				switch (c)
				{
				case '#': block = 0; break;
				case '%': floor = 0; block = 0; break;
				case '~': block = 1; break;
				case '=': block = 7; break;
				case 'X': block = Constants.LEVEL_FLOOR_EXIT; break;
				default:
					// The letters 'a' to 'h' become block values 8 to 15, so 'c' is 10. That
					// matches the 16 images of tileImages[1].
					if (c >= 'a' && c <= 'h') block = (byte) (Constants.LEVEL_FLOOR_MISSILE + c - 'a');
					else if (c == 'P' || (c >= '1' && c <= '5'))
					{
						// A spawn tile keeps floor 1 and an empty block. Each spawn takes three
						// slots: tile x, tile y and kind.
						spawns[spawnCount++] = tx;
						spawns[spawnCount++] = ty;
						// 'P' gives kind 0 (the player), and '1' to '5' give enemy kinds 1 to 5.
						spawns[spawnCount++] = c == 'P' ? 0 : c - '0';
					}
				}
				layers[0][ty * 32 + tx] = floor;
				layers[1][ty * 32 + tx] = block;
			}
		}
	}

	/** игрок в ячейке 0, затем враги в порядке карты */
	static Actor[] createSprites()
	{
		// There is one slot per spawn triple. The player fills slot 0 and enemies fill the rest in
		// map order, so a map without 'P' leaves slot 0 null.
		Actor[] sprites = new Actor[spawnCount / 3];
		int next = 1;
		for (int i = 0; i < spawnCount; i += 3)
		{
			// This is the tile centre in 16.16 fixed point: tile 10 gives 336 << 16.
			int x = (spawns[i] * 32 + 16) << 16, y = (spawns[i + 1] * 32 + 16) << 16;
			if (spawns[i + 2] == 0)
				sprites[0] = new PlayerTank(x, y, Constants.ANGLE_NORTH);
			else
				sprites[next++] = new Enemy(x, y, (byte) spawns[i + 2], Constants.ANGLE_SOUTHWEST);
		}
		return sprites;
	}

	/**
	 * Only the level number and both layers are written, in this order. load reads them back in
	 * the same order.
	 */
	void save(DataOutputStream out) throws IOException
	{
		out.writeInt(levelNumber);
		out.write(layers[0]);
		out.write(layers[1]);
	}

	void load(DataInputStream in) throws IOException
	{
		levelNumber = in.readInt();
		in.readFully(layers[0]);
		in.readFully(layers[1]);
	}

	/** вид следует за игроком в пределах карты, плюс дрожь */
	void build()
	{
		// The view height is what is left between the top bar and the bottom 32 pixels: 320 - 15 -
		// 32 = 273.
		int viewHeight = 320 - offsetY - 32;
		// The clamp keeps the view on the map: x stays between 0 and 1024 - 240 = 784. The shake
		// is added after the clamp and then cleared, so it lasts one build.
		scrollX = Math.max(0, Math.min(32 * 32 - 240, (PlayerTank.instance.x >> 16) - 120)) + shakeX;
		scrollY = Math.max(0, Math.min(24 * 32 - viewHeight, (PlayerTank.instance.y >> 16) - viewHeight / 2)) + shakeY;
		shakeX = 0;
		shakeY = 0;
	}

	/** готовит вид после начала уровня или восстановления */
	void reset()
	{
		shakeX = 0;
		shakeY = 0;
		build();
	}

	static void drawBackdrop(Graphics g)
	{
		int viewHeight = 320 - offsetY - 32;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, offsetY, 240, viewHeight);
		// The end tile is inclusive so a partly shown last row or column is drawn. The min keeps
		// it inside the 24 x 24... the 32 x 24 map.
		for (int ty = Math.max(0, scrollY >> 5); ty <= Math.min(23, (scrollY + viewHeight) >> 5); ty++)
		{
			for (int tx = Math.max(0, scrollX >> 5); tx <= Math.min(31, (scrollX + 240) >> 5); tx++)
			{
				int sx = tx * 32 - scrollX, sy = ty * 32 - scrollY + offsetY;
				// Floor values are 0 or 1, matching the two floor images loaded in the
				// constructor.
				g.drawImage(tileImages[0][layers[0][ty * 32 + tx]], sx, sy, Graphics.TOP | Graphics.LEFT);
				byte block = layers[1][ty * 32 + tx];
				if (block >= 0)
					g.drawImage(tileImages[1][block], sx, sy, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The full clip is restored so later drawing outside the view is not cut off.
		g.setClip(0, 0, 240, 320);
	}

	/** тайл под точкой в пикселях; за краем карты - стена */
	static byte tileAt(int px, int py, int layer)
	{
		// Any point outside the map reads as 0, a wall, on either layer.
		if (px < 0 || py < 0 || px >= 32 * 32 || py >= 24 * 32) return 0;
		return layers[layer][(py >> 5) * 32 + (px >> 5)];
	}

	static byte getTile(int tx, int ty, int layer)
	{
		// There is no bounds check here: tx must be 0..31 and ty must be 0..23.
		return layers[layer][ty * 32 + tx];
	}

	static void setTile(int tx, int ty, int layer, byte value)
	{
		layers[layer][ty * 32 + tx] = value;
	}
}
