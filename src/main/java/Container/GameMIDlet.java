/*
 * Ties the phone's MIDlet lifecycle to the game. The constructor stores the instance for
 * getInstance, and startApp creates the screen only on its first call. pauseApp and destroyApp do
 * nothing, so quit ends the MIDlet through notifyDestroyed alone.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet: creates the one GameScreen and starts its thread. GameScreen reaches it through
 * getInstance to show itself and to quit.
 */
public final class GameMIDlet extends MIDlet
{
	private static GameMIDlet instance = null;

	private GameScreen gameScreen = null;

	public GameMIDlet()
	{
		instance = this;
	}

	public static GameMIDlet getInstance()
	{
		return instance;
	}

	public final void setDisplayable(Displayable displayable)
	{
		// Display.getDisplay(this) is this MIDlet's own display, so whatever the screen passes
		// here replaces what the phone shows.
		Display.getDisplay(this).setCurrent(displayable);
	}

	public final void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * startApp runs again when the phone resumes the MIDlet; the screen and its thread are made
	 * only once.
	 */
	protected final void startApp()
	{
		if (gameScreen == null)
		{
			gameScreen = new GameScreen(this);
			gameScreen.startGameThread();
		}
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}
}
