/*
 * Pairs a menu label with an action code. draw hands its Graphics to TextRenderer's shared static
 * slot before drawing, because the font draws on whichever Graphics was set last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of the main menu. action is what activateMenuItem runs for it.
 */
public final class MenuItem
{
	private GameScreen screen = null;

	private String label;

	public int action;

	public MenuItem(GameScreen screen, String label, int action)
	{
		this.screen = screen;
		this.label = label;
		this.action = action;
	}

	/**
	 * Draws the label and then text, centred on x with y as their top.
	 */
	public final void draw(Graphics graphics, int x, int y, String text)
	{
		TextRenderer.setGraphics(graphics);
		screen.font.drawString(label + text, x, y, Graphics.TOP | Graphics.HCENTER);
	}
}
