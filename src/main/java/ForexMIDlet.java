/*
 * Application entry point. The constructor publishes the static instance and starts the Draw
 * engine. startApp re-attaches and restores the current displayable after a hide, and quit saves a
 * form with screenId 30 before ending the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ForexMIDlet extends MIDlet
{
	public static ForexMIDlet instance;
	private Draw engine;

	public ForexMIDlet()
	{
		instance = this;
		engine = new Draw();
		engine.start();
	}

	public void startApp() throws MIDletStateChangeException
	{
		Draw.attach( this );

		if ( FormController.hiddenByKeys )
		{
			Draw.display().setCurrent( Draw.currentDisplayable );
			FormController.hiddenByKeys = false;
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp( boolean unconditional ) throws MIDletStateChangeException
	{
		Display.getDisplay( instance ).setCurrent( null );
		notifyDestroyed();
	}

	public static void quit()
	{
		FormController quitter = new FormController( null, null );
		quitter.screenId = 30;
		FormController.saveForm( quitter );
		instance.notifyDestroyed();
	}
}
