package freecell;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the shared Display and the current Game as statics, which the other screens reach
 * directly.
 */
public class Freecell extends MIDlet implements MenuListener
{
	// Context of the "game"

	public static Game					game;

	private static Menu						main_menu = null;
	public static CardPack					cardPack = null;
	private	int								mode = 0;

	private static boolean					hasContinue = false;

	private static final int				MENU = 0;
	private static final int				GRID = 1;
	private static final int				TOPLEFT = Graphics.TOP|Graphics.LEFT;
	private static final int				CENTERED = Graphics.TOP|Graphics.HCENTER;

	/** Static reference to this */
	private static Freecell					staticThis;

	//
	// Classic record types for storing with serialization
	//

	static final byte						FORMAT_VERSION = 1;
	static final byte						SAVE_GAME_RECORD = 1;
	static final byte						KEYCODE_RECORD = 2;
	static final byte						STATISTICS_RECORD = 3;
	static final String						REC_STORE_SAVE = "Save_Games";
	/**
	 * Holds the autosaved game in record 1; a record here enables the Continue entry.
	 */
	static final String						REC_STORE_CONTINUE = "Continue_Game";

	public static Display					display;

	//
	// For the static menu screen
	//

	static final int						MENU_CONTINUE = 1;
	static final int						MENU_NEW_GAME = 2;
	static final int						MENU_HELP = 3;
	static final int						MENU_SPECIFIC_LEVEL = 4;
	static final int						MENU_EXIT = 99;

	/**
	 * Keeps the backlight on while running
	 */
	private BackliteThread					backlite_thread = null;

	/**
	 * Start (or resume) the MIDlet
	 * @throws MIDletStateChangeException
	 */
	public void startApp() throws MIDletStateChangeException
	{
		/*
		 * Static reference used by the static methods
		 */

		staticThis = this;

		// Must be set before the backlight thread starts, since that thread exits as soon as
		// display is null.
		display = Display.getDisplay(this);

		// Any earlier thread is stopped first, so a resume after a pause never runs two.
		startBackliteThread();

		// A resume keeps the game in memory and the screen it left; only a fresh start shows the menu.
		if (game == null)
			mainMenu();
	}

	/**
	 * Clearing display also ends the backlight loop on its next pass.
	 */
	public void pauseApp()
	{
		// Don't leak Display objects on MIDlet suspend
		display = null;

		// Kill background threads
		stopBackliteThread();
	}

	/**
	 * Destroy cleans up everything and saves the current game
	 */
	public void destroyApp(boolean unconditional)
	{
		// The thread stops here before saving, so the second stop below does nothing.
		pauseApp();

		if (game!=null)
		{
			// Writes the continue store, so the next launch offers Continue.
			game.save();
			game=null;
		}
		stopBackliteThread();
	}

	private void stopBackliteThread()
	{
		if (backlite_thread != null)
		{
			backlite_thread.terminate();
			backlite_thread = null;
		}
	}

	private void startBackliteThread()
	{
		stopBackliteThread();

		backlite_thread = new BackliteThread();

		Thread t = new Thread(backlite_thread);
		t.start();
	}

	//
	// Static menus could be done directly, dynamic menus, need instance methods
	//

	public static void mainMenu()
	{
                RecordStore rs=null;

		//
		// Check for continue menu
		//

		hasContinue = false;
		try
		{
			// With false, a missing store throws instead of being created, which leaves
			// hasContinue false.
			rs = RecordStore.openRecordStore(REC_STORE_CONTINUE, false);
			if (rs.getNumRecords() > 0)
			{
				hasContinue = true;
			}
		}
		catch (RecordStoreException e)
		{
			/* ignore */
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (RecordStoreException e)
			{
				/* ignore */
			}
		}

		//
		// Game setup
		//

                game = new Game();

		if (hasContinue)
		{
			game.loadContinue();	// Restore the saved game
			// clearGame() marks "no game" with -1, so a number of 0 or below means there is
			// nothing to continue.
			if (game.getGameNumber()<=0)
				hasContinue=false;
		}

		//
		// After the fact, without any thrown database error, the load could fail
		// So need to check the game number.
		//

		if (hasContinue)
		{
			// Labels and selection codes are parallel arrays; keep their positions matched.
			String[][] m1 = {{ "Continue (" + game.getGameNumber() + ")", "New Game", "Enter Game Number","Help", "Exit" }};
			int m2[][] = {{ MENU_CONTINUE, MENU_NEW_GAME, MENU_SPECIFIC_LEVEL,MENU_HELP, MENU_EXIT }};

			main_menu = new Menu(display, staticThis, m1, m2);
		}
		else
		{
			String[][] m1 = {{ "New Game", "Enter Game Number","Help", "Exit" }};
			int m2[][] = {{ MENU_NEW_GAME, MENU_SPECIFIC_LEVEL,MENU_HELP, MENU_EXIT }};

			main_menu = new Menu(display, staticThis, m1, m2);
		}
	}

	//
	// Using MenuListener interface
	//

	public void menuSelection(int selection)
	{
		GameNumberScreen	gns;
		switch (selection)
		{
                case MENU_HELP:
                        Alert about=new Alert("HELP","Use the keys 1 to 8 to choose the card stacks.  '9' chooses the Free cells, '0' chooses the Ace stacks. '*' for undo (up to 10 moves). You can exit the game at any time and your game position will be saved.",null,null);
                        about.setTimeout(Alert.FOREVER);
                        if (display!=null)
                                display.setCurrent(about);
                        break;

		case MENU_SPECIFIC_LEVEL:
			gns = new GameNumberScreen(main_menu,game);
			display.setCurrent(gns);
			break;

		case MENU_NEW_GAME:
			// Abandoning a game that could be continued counts as a loss before the new deal.
			if (hasContinue)
				game.gameLost();
                        game.newGame();
			_playGame();
			break;

		case MENU_CONTINUE:
			// Reads the store again, replacing the state loaded for the menu.
			game.loadContinue();
			_playGame();
			break;

		case MENU_EXIT:
			destroyApp(false);
			notifyDestroyed();
			break;

		default:
		}
	}


	//
	// Show the game screen
	//
        private void _playGame()
        {
                GameDisplay gd;
                gd=new GameDisplay(game);
                display.setCurrent(gd);
        }

	/**
	 * Class to handle background lighting thread for handsets that need
	 * it
	 */

	private class BackliteThread implements Runnable
	{
		private boolean			stop = false;
		/**
		 * terminate() runs on another thread, so stop is read and written under this lock.
		 */
		private Object			stop_mutex = new Object();

		public void terminate()
		{
			synchronized (stop_mutex)
			{
				stop = true;
			}
		}

		public void run()
		{
			try
			{
				while (true)
				{
					synchronized (stop_mutex)
					{
						if (stop)
						{
							break;
						}
					}

					// Being mainMenu, this could be invoked before the
					// display has yet been allocated
					if (display == null) break;

					// Renews a 10 second backlight every 15 ms, well before it runs out.
					Thread.sleep(15);

					// No need to sync with stop, the internals of display
					// hopefully handle thread flow control except to turn
					// off lighting or not.

					if (display != null)
					{
						display.flashBacklight(10000);
					}
				}
			}
			catch (InterruptedException e)
			{
				// Do nothing - stop backlight
			}
		}
	}
}
