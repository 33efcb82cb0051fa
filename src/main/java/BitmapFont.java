/*
 * Renders text with bitmap fonts whose glyphs sit side by side in strip images, with a table of
 * cumulative x offsets per strip marking where each glyph starts. The constructor, setText and
 * setNumber all go through layout, which loads the font's strips on first use, turns each
 * character into a packed strip and glyph index and sums the pixel width. draw uses that width to
 * apply the anchor, then clips each glyph out of its strip. Strip images are cached in static
 * arrays shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * Extra pixels between neighbouring glyphs, per font; font 0's -1 makes glyphs overlap by one
	 * pixel.
	 */
	public static final int[] letterSpacings = { -1, 2 };
	/**
	 * Advance used for a space and for any character not found in the font's strips.
	 */
	public static final int[] spaceWidths = { 7, 5 };
	/**
	 * A character's position in its strip string is its glyph index in the matching glyphOffsets
	 * row and strip image.
	 */
	private static final String[][] charsets = {
	{
	  "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ",
	  "0123456789!@#$%^&*()-+|][\"\u2116;:?\\.,/\u00A9"},
      {
      "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ",
	  "абвгдежзийклмнопрстуфхцчшщъыьэюя",
	  "0123456789@,.:;()[]!?*\"\u2116$^+-=|\\/#",
	  "abcdefghijklmnopqrstuvwxyz"
	 }
	};
	/**
	 * Filled lazily by loadGlyphImages, one image per strip; entries stay null until that font is
	 * first laid out.
	 */
	private static Image[][] glyphImages = {
	{ null, null }, { null, null, null, null }
	};
	/**
	 * Two numbers per strip, passed as the first two arguments of MainCanvas.loadImage.
	 */
	private static int[][] glyphImageCoords = { { 0, 2869, 2869, 2461 },
		{ 5330, 567, 5897, 468, 6365, 517, 6882, 404 } };
	public static final int[] lineHeights = { 18, 13 };
	/**
	 * Glyph k of a strip spans offset k up to offset k+1, so each row needs one more entry than
	 * its strip has characters; font 1's А spans 0 to 8, so it is 8 px wide.
	 */
	private static final short[][][] glyphOffsets =	{
	 {
      { 0 , 13, 25, 37, 47, 62, 73, 90,101,113,
      125,138,151,164,176,190,202,213,226,239,
      252,267,280,293,305,322,341,355,370,382,
      395,413,426
      },
      { 0 , 12, 23, 35, 47, 60, 70, 82, 93,105,
      117,122,139,153,165,184,198,213,223,231,
      239,253,267,272,279,286,293,313,320,325,
      335,345,350,357,367,384
      }
     },
     {
     { 0 ,  8 , 15, 22, 28, 37, 43, 55, 62, 69,
      76, 83, 91,101,109,117,125,132,139,145,
     152,162,169,178,186,198,211,220,229,
     236,243,256,264
     },
     { 0,6,13,19,24,32,38,48,53,59,
      65,71,78,86,93,100,107,114,119,125,
     131,141,147,155,161,171,182,190,198,204,
     209,219,225
     },
     { 0,7,13,20,27,34,41,48,55,62,
      69,78,80,82,84,86,90,94,98,102,
     104,110,116,122,136,143,151,158,162,169,
     171,176,181,188,188
     },
     { 0,6,13,18,25,31,36,43,50,52,
      55,61,63,73,80,87,94,101,105,110,
     115,122,128,138,144,150,155
     }

     }

     };
	private String text;
	/**
	 * One entry per character: -1 for a space or an unknown character, otherwise the strip index
	 * from bit 24 up and the glyph index in the low 16 bits.
	 */
	private int[] glyphIndices;
	private int textWidth;
	public int fontIndex;

	public BitmapFont(String initialText, int initialFont) {
		layout(initialText, initialFont);
	}

	private static void loadGlyphImages(int font) {
		for (int i = 0; i < charsets[font].length; i++) {
			if (glyphImages[font][i] == null) {
				glyphImages[font][i] = MainCanvas.loadImage(glyphImageCoords[font][i * 2], glyphImageCoords[font][i * 2 + 1], 0);
			}
		}
	}

	public static final int lineHeightOf(int font) {
		return lineHeights[font];
	}

	public final int getLineHeight() {
		return lineHeights[fontIndex];
	}

	public final int getTextWidth() {
		return textWidth;
	}

	public final String toString() {
		return text;
	}

	public final void setNumber(int value) {
		layout("" + value, fontIndex);
	}

	public final void setText(String str) {
		layout(str, fontIndex);
	}

	public final void clear() {
		text = null;
		glyphIndices = null;
	}

	private void layout(String newText, int newFont) {
		// Clearing first means a null text leaves nothing to draw and keeps the previous font
		// index.
		clear();
		if (newText == null) {
			return;
		}
		fontIndex = newFont;
		loadGlyphImages(newFont);
		text = newText;
		int spacing = letterSpacings[newFont];
		glyphIndices = new int[text.length()];
		// Findet man den Buchstaben in charsets, werden Charset-Index und Buchstaben-Index zusammengefasst,
		// um den Buchstaben nachher in draw() zu zeichnen. Siehe: charsets, glyphOffsets
        // Dabei wird die Textbreite aufsummiert
		textWidth = -spacing;

		// textWidth started at -spacing, so n characters get n-1 gaps; font 1 "АБ" gives -2 + 2 +
		// 8 + 2 + 7 = 17 px.
		for (int i = 0; i < glyphIndices.length; i++) {
			textWidth += spacing;
			char letter;

			if ((letter = text.charAt(i)) != ' ') {
				int strip;
				for (strip = 0; strip < charsets[newFont].length; strip++) {
					if ((glyphIndices[i] = charsets[newFont][strip].indexOf(letter)) >= 0) {
						break;
					}
				}

				// No strip matched, so indexOf's -1 is still stored and the character takes a
				// space's width.
				if (glyphIndices[i] < 0) {
					glyphIndices[i] = -1;
					textWidth += spaceWidths[newFont];
				} else {
					textWidth += glyphOffsets[newFont][strip][glyphIndices[i] + 1] - glyphOffsets[newFont][strip][glyphIndices[i]];
					// Strip 2, glyph 5 becomes 0x02000005.
					glyphIndices[i] |= strip << 24;
				}
			}
			// IF physisches LEERZEICHEN
			else {
				glyphIndices[i] = -1;
				textWidth += spaceWidths[newFont];
			}
		}
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		if (text == null) {
			return;
		}
		// The clip is narrowed to the 240x320 screen before being saved, so the per-glyph setClip
		// calls can be undone at the end.
		g.clipRect(0, 0, 240, 320);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int xCoord = x;
		int yCoord = y;
		int lineH 	= lineHeights[fontIndex];
		int spacing = letterSpacings[fontIndex];
		// Anchor bits follow MIDP Graphics: 32 (BOTTOM) lifts the text one line, 1 (HCENTER) and 8
		// (RIGHT) shift it by half or all of textWidth.
		if ((anchor & 32) != 0) {
			yCoord -= lineH;
		}
		if ((anchor & 1) != 0) {
		    // half the size of the text in x direction
			xCoord -= textWidth >> 1;
		} else if ((anchor & 8) != 0) {
			xCoord -= textWidth;
		}
		int charWidth 	= 0;

		for (int i = 0; i < glyphIndices.length; i++)
            {
                //IF fontIndex bietet kein Zeichen an
			if ((glyphIndices[i] & 0xFFFFFFFF << 16) < 0) {
				xCoord += spaceWidths[fontIndex];
			} else {
				// 0x0FFF0000 für 0xG000HHHH
                // G = Charset-Index ; H = Zeichen-Index
                int j = (glyphIndices[i] & 0xFFF0000) >> 24;
				Image image = glyphImages[fontIndex][j];
				short offset	= glyphOffsets[fontIndex][j][glyphIndices[i] & 0xFFFF];
                short nextOffset = glyphOffsets[fontIndex][j][(glyphIndices[i] & 0xFFFF) + 1];
				charWidth = nextOffset - offset;
				// Drawing the whole strip shifted left by offset inside this glyph-sized clip
				// shows only this glyph; 20 is TOP|LEFT.
				g.setClip(xCoord, yCoord, charWidth, lineH);
				if (image != null) {
					g.drawImage(image, xCoord - offset, yCoord, 20);
				}
				xCoord += charWidth + spacing;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Same lookup as layout, plus letter spacing: font 1 'А' gives 8 + 2 = 10; spaces and unknown
	 * characters give space width plus spacing.
	 */
	public static final int charWidth(char letter, int font) {
		if (letter != ' ') {
			for (int i = 0; i < charsets[font].length; i++) {
                               // get index of char, if not present returns -1
				int index = charsets[font][i].indexOf(letter);
				if (index >= 0) {
                                    // difference of neighbouring offsets is the glyph width
					return glyphOffsets[font][i][index + 1] - glyphOffsets[font][i][index] + letterSpacings[font];
				}
			}
		}
		return spaceWidths[font] + letterSpacings[font];
	}
        

}
