/*
 * Sets MenuScreen's static settings on every start, then on the first start creates the screen
 * from a class name, shows it and starts it. Later starts and pauses flip the screen's paused flag
 * and call its pause or resume hooks, with prepareSuspend before each change.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet
{
	private MenuScreen screen;

	public MenuMIDlet()
	{
	}

	public void startApp()
	{
		MenuScreen.pathSeparator = "/";
		MenuScreen.debug = false;
		MenuScreen.levelA = 205;
		MenuScreen.levelB = 176;
		MenuScreen.softKeyLeft = -21;
		MenuScreen.softKeyRight = -22;
		MenuScreen.clearKey = -8;
		// screen stays set after the first start, so every later call takes the resume path below.
		if(screen == null)
		{
			MenuScreen.initialize(this);
			try
			{
				// the concrete screen class is loaded by name
				this.screen = (MenuScreen)Class.forName("GameMenu").newInstance();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
			Display.getDisplay(this).setCurrent(this.screen);
			this.screen.start();
			return;
		}
		screen.logText += "startApp() ";
		long now = System.currentTimeMillis();
		// a resume without a preceding pause more than 5 seconds after the last one pauses instead
		if(!screen.paused && now - MenuScreen.lastPauseTime > 5 * 1000)
		{
			MenuScreen.lastPauseTime = now;
			screen.pause();
		} else
		{
			screen.prepareSuspend();
			screen.paused = false;
			screen.resume();
		}
	}

	public void pauseApp()
	{
		screen.logText += "pauseApp() ";
		// The paused check makes repeated pause calls only append to the log.
		if(screen != null && !screen.paused)
		{
			screen.prepareSuspend();
			screen.paused = true;
			screen.pause();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		// screen is null when the screen could not be made
		if(screen != null)
		{
			screen.shutdown();
		}
	}

}
