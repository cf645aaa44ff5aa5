/*
 * Sets MenuScreen's static settings on every start, then on the first start creates the screen
 * from a class name, shows it and starts it. Later starts and pauses flip the screen's paused flag
 * and call its pause or resume hooks, with prepareSuspend before each change.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet
{
	private MenuScreen a;

	public MenuMIDlet()
	{
	}

	public void startApp()
	{
		MenuScreen.pathSeparator = "/";
		MenuScreen.debug = false;
		MenuScreen.levelA = 205;
		MenuScreen.levelB = 176;
		MenuScreen.levelC = -21;
		MenuScreen.levelD = -22;
		MenuScreen.levelE = -8;
		int values[] = {65, 22, 6};
		// a stays set after the first start, so every later call takes the resume path below.
		if(a == null)
		{
			MenuScreen.initialize(this);
			try
			{
				// the concrete screen class is loaded by name
				this.a = (MenuScreen)Class.forName("GameMenu").newInstance();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
			Display.getDisplay(this).setCurrent(this.a);
			this.a.start();
			return;
		}
		a.logText += "startApp() ";
		long l = System.currentTimeMillis();
		// a resume without a preceding pause more than 5 seconds after the last one pauses instead
		if(!a.paused && l - MenuScreen.lastPauseTime > 5 * 1000)
		{
			MenuScreen.lastPauseTime = l;
			a.pause();
		} else
		{
			a.prepareSuspend();
			a.paused = false;
			a.resume();
			return;
		}
		return;
	}

	public void pauseApp()
	{
		a.logText += "pauseApp() ";
		// The paused check makes repeated pause calls only append to the log.
		if(a != null && !a.paused)
		{
			a.prepareSuspend();
			a.paused = true;
			a.pause();
		}
	}

	public void destroyApp(boolean flag)
	{
		// a is null when the screen could not be made
		if(a != null)
		{
			a.shutdown();
		}
	}

}
