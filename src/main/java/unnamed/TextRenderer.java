/*
 * loadFont must run before any drawing or wrapping, since both use the font it sets. setGraphics
 * must be given the current paint's Graphics first, because that Graphics sits in one static slot
 * shared by every instance. wrapText measures and splits a string once into UTF-8 rows, and
 * drawLines decodes and draws them without measuring again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts in one colour on the Graphics that paintScreen hands over. The glyph
 * art is missing, so the phone's own small font stands in for it. Wrapped rows are kept as UTF-8
 * bytes.
 */
public final class TextRenderer
{
	private static Graphics graphics = null;

	private Font font = null;

	public int lineHeight = 0;

	/**
	 * name is the missing glyph set's; the phone's font is drawn on its 10 px pitch, which the
	 * game's layout is made for (four dialog rows in 40 px).
	 */
	public final void loadFont(String name)
	{
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = 10;
	}

	public static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	/**
	 * The string files are plain writeUTF data.
	 */
	public static DataInputStream openDataStream(InputStream stream)
	{
		return new DataInputStream(stream);
	}

	/**
	 * Takes Graphics anchors. VCENTER, which Graphics refuses for text, centres the line on y, and
	 * an anchor with no vertical or no horizontal part is taken as TOP or LEFT there.
	 */
	public final void drawString(String text, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// Example: with lineHeight 10, a line centred on y = 50 is drawn TOP from y = 45.
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
			y -= lineHeight / 2;
		}

		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0)
		{
			anchor |= Graphics.TOP;
		}

		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
		{
			anchor |= Graphics.LEFT;
		}

		graphics.setFont(font);
		// The colour is set on every call, so every text is white whatever was drawn in between.
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Breaks text into rows no wider than width pixels: at each '\n', and otherwise after the last
	 * space that fits, or inside a word that alone is wider.
	 */
	public final byte[][] wrapText(String text, int width)
	{
		Vector rows = new Vector();
		int start = 0;
		int lastSpace = -1;

		// i runs one past the end, so the last row is emitted the same way as a line break.
		for (int i = 0; i <= text.length(); i++)
		{
			if ((i == text.length()) || (text.charAt(i) == '\n'))
			{
				rows.addElement(text.substring(start, i));
				start = i + 1;
				lastSpace = -1;
				continue;
			}

			if (text.charAt(i) == ' ')
			{
				lastSpace = i;
			}

			// The width measured covers start..i inclusive. The i > start test gives every row at
			// least one character, so a glyph wider than width still advances.
			if ((i > start) && (font.substringWidth(text, start, i - start + 1) > width))
			{
				// Example: in "ab cd" with room only for "ab c", the overflow at d breaks at the
				// space, giving row "ab", and the next row starts at c.
				int end = lastSpace > start ? lastSpace : i;

				rows.addElement(text.substring(start, end));
				start = lastSpace > start ? lastSpace + 1 : i;
				lastSpace = -1;
			}
		}

		byte[][] result = new byte[rows.size()][];

		for (int i = 0; i < result.length; i++)
		{
			try
			{
				result[i] = ((String) rows.elementAt(i)).getBytes("UTF-8");
			}

			catch (UnsupportedEncodingException e)
			{
				result[i] = new byte[0];
			}
		}

		return result;
	}

	/**
	 * Draws rows one lineHeight apart from y + offsetY, aligned on x by the horizontal part of
	 * anchor. With clip set only the band from y down height pixels shows.
	 */
	public final void drawLines(byte[][] rows, int x, int y, int height, int offsetY, int anchor, boolean clip)
	{
		if (clip)
		{
			// The clip spans the full 128 px width. The end of drawLines restores the full 128 x
			// 116 clip whether or not it clipped.
			graphics.setClip(0, y, 128, height);
		}

		for (int i = 0; i < rows.length; i++)
		{
			try
			{
				// The vertical part of anchor is dropped and each row is drawn TOP from its own y.
				// Example: offsetY -10 with lineHeight 10 brings row 1 to y.
				drawString(new String(rows[i], "UTF-8"), x, y + offsetY + i * lineHeight, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
			}

			catch (UnsupportedEncodingException e)
			{
			}
		}

		graphics.setClip(0, 0, 128, 116);
	}
}
