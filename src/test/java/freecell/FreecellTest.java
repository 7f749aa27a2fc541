package freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, in this JVM with a memory record store,
 * and drives it through the emulator's display access as the phone's keys would.
 */
public class FreecellTest
{
	@Before
	public void startEmulator() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "freecell.Freecell" });
		awaitStart();
	}

	@After
	public void stopMIDlet() throws Exception
	{
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	// ---- the jobs, one test each ----

	@Test
	public void startShowsMainMenu()
	{
		assertEquals("New Game|Enter Game Number|Help|Exit", menuItems());
	}

	@Test
	public void newGameOverSavedGameCountsLossAndDeals() throws Exception
	{
		dealByNumber(1);
		command("Back");
		choose("New Game");
		assertTrue(current() instanceof GameDisplay);
		assertEquals(1, Freecell.game.lossTotal);
		assertEquals("7 7 7 7 6 6 6 6", pileSizes(Freecell.game));
	}

	@Test
	public void enterGameNumberChecksValueAndDeals() throws Exception
	{
		choose("Enter Game Number");
		assertEquals("Illegal value", submitNumber(""));
		assertEquals("Value too large (max 32767)", submitNumber("40000"));
		assertEquals("Value too small (min 1)", submitNumber("0"));
		softKey("SOFT1");	// the left soft key takes the Back command
		assertEquals("Menu", current().getTitle());

		dealByNumber(1);
		assertTrue(current() instanceof GameDisplay);
		StringBuffer row = new StringBuffer();
		for (int i = 0; i < 8; i++)
			row.append(CardStack.toString(Freecell.game.workings[i].getCard(0))).append(' ');
		assertEquals("JD 2D 9H JC 5D 7H 7C 5H ", row.toString());
	}

	@Test
	public void helpAlertReturnsToMenu() throws Exception
	{
		choose("Help");
		assertEquals("HELP", current().getTitle());
		command(Alert.DISMISS_COMMAND);
		assertEquals("Menu", current().getTitle());
	}

	@Test
	public void movesFollowTheRules() throws Exception
	{
		// Game 13059: the first key sends AH, AS, 2H and 2S up by themselves
		dealByNumber(13059);
		Game g = Freecell.game;
		keys("42");	// 6D 5S onto 7S, through a free cell
		assertEquals("5S", top(g.workings[1]));
		assertEquals("9 5", g.workings[1].numCards() + " " + g.workings[3].numCards());
		keys("75");	// 2D onto 6S is refused
		assertEquals("6 6", g.workings[6].numCards() + " " + g.workings[4].numCards());
		keys("39");	// 3S to a free cell
		assertEquals("3S", top(g.freecells[0]));
		keys("90");	// and on to its ace stack
		assertEquals(0, g.freecells[0].numCards());
		keys("89");	// 8D to a free cell
		keys("80");	// 3H onto its ace stack
		assertEquals("3H 3S", top(g.stacks[0]) + " " + top(g.stacks[1]));
		keys("91");	// 8D from the free cell onto 9C
		assertEquals("8D", top(g.workings[0]));
		assertEquals(0, g.freecells[0].numCards());
	}

	@Test
	public void safeCardsMoveByThemselves() throws Exception
	{
		// Game 1: 3D and then 2C go to free cells, which frees AC and AS; 2C follows them up
		dealByNumber(1);
		keys("6969");
		Game g = Freecell.game;
		assertEquals("AC AS 2C", CardStack.toString(g.stacks[0].getCard(0)) + " "
				+ top(g.stacks[1]) + " " + top(g.stacks[0]));
		assertEquals("3D", top(g.freecells[0]));
		assertEquals(0, g.freecells[1].numCards());
	}

	@Test
	public void undoStepsBackTenMoves() throws Exception
	{
		dealByNumber(1);
		final Game g = Freecell.game;
		onEmulator(new Runnable() { public void run() { g.workings[0].removeAllCard(); } });
		keys("29");	// 9C to a free cell
		for (int i = 0; i < 5; i++)
			keys("9119");	// back and forth between pile 1 and a free cell
		// 11 moves made: ten undos reach the state after the first, the eleventh has nothing left
		keys("**********");
		assertEquals("9C", top(g.freecells[0]));
		assertEquals(0, g.workings[0].numCards());
		keys("*");
		assertEquals("9C", top(g.freecells[0]));
		assertEquals(6, g.workings[1].numCards());
	}

	@Test
	public void winningCountsSavesAndCongratulates() throws Exception
	{
		choose("New Game");
		final Game g = Freecell.game;
		onEmulator(new Runnable() {
			public void run() {
				g.clearGame();
				for (int suit = 0; suit < 4; suit++)
					for (int value = 0; value < (suit == 3 ? 12 : 13); value++)
						g.stacks[suit].addCard(card(value, suit));
				g.workings[0].addCard(card(12, 3));	// KS, the last card
			}
		});
		keys("1");
		assertEquals("Congratulations!", current().getTitle());
		assertEquals(1, g.winTotal);
		Game saved = new Game();
		saved.loadContinue();
		assertEquals(1, saved.winTotal);
		command(Alert.DISMISS_COMMAND);
		assertEquals("New Game|Enter Game Number|Help|Exit", menuItems());
	}

	@Test
	public void backSavesAndContinueRestoresAfterRestart() throws Exception
	{
		dealByNumber(1);
		keys("69");
		String position = layout(Freecell.game);
		assertFalse("Back needs the soft keys", access().isFullScreenMode());
		softKey("SOFT1");
		assertEquals("Continue (1)|New Game|Enter Game Number|Help|Exit", menuItems());

		restartMIDlet();
		choose("Continue (1)");
		assertTrue(current() instanceof GameDisplay);
		assertEquals(position, layout(Freecell.game));
	}

	@Test
	public void exitAndHostCloseSaveTheGame() throws Exception
	{
		dealByNumber(1);
		restartMIDlet();	// the host closes the MIDlet while a game is on the screen
		assertEquals("Continue (1)", menuItems().split("\\|")[0]);
		highlight("Exit");
		access().keyPressed(-5);	// the MIDlet ends, and its event queue with it
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() instanceof Freecell; i++)
			Thread.sleep(10);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Freecell);
		startMIDlet();
		assertEquals("Continue (1)", menuItems().split("\\|")[0]);
	}

	@Test
	public void pauseStopsBacklightAndResumeKeepsGame() throws Exception
	{
		assertTrue(backliteRunning(true));
		dealByNumber(1);
		keys("69");	// a move that is not saved yet
		String position = layout(Freecell.game);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse(backliteRunning(false));
		MIDletBridge.getMIDletAccess().startApp();
		settle();
		assertTrue(current() instanceof GameDisplay);
		assertEquals(position, layout(Freecell.game));
		assertTrue(backliteRunning(true));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void canAppendFollowsEachStackingRule()
	{
		byte nineD = card(8, 1), tenS = card(9, 3), tenH = card(9, 2), aceC = card(0, 0), twoC = card(1, 0);
		assertTrue(CardStack.canAppend(nineD, tenS, CardStack.STACK_ALTERNATING));
		assertFalse(CardStack.canAppend(nineD, tenH, CardStack.STACK_ALTERNATING));
		assertFalse(CardStack.canAppend(tenH, nineD, CardStack.STACK_ALTERNATING));

		CardStack ace = new CardStack(CardStack.STACK_INCREASING, true);
		assertFalse(ace.canAppend(twoC));
		assertTrue(ace.canAppend(aceC));
		ace.addCard(aceC);
		assertTrue(ace.canAppend(twoC));
		assertFalse(ace.canAppend(card(1, 1)));

		CardStack cell = new CardStack(CardStack.STACK_SINGLE, true);
		assertTrue(cell.canAppend(tenS));
		cell.addCard(tenS);
		assertFalse(cell.canAppend(nineD));
	}

	@Test
	public void saveAndLoadKeepPositionAndStatistics()
	{
		Game g = new Game();
		g.newGame(617);
		g.freecells[2].addCard(g.workings[0].removeCard());
		g.stacks[1].addCard(card(0, 1));
		g.winTotal = 5;
		g.lossTotal = 3;
		g.winStreak = 4;
		g.lossStreak = 2;
		g.curStreak = 1;
		g.curStreakIsWin = true;
		assertTrue(g.save());

		Game h = new Game();
		assertTrue(h.loadContinue());
		assertEquals(617, h.getGameNumber());
		assertEquals(layout(g), layout(h));
		assertEquals("5 3 4 2 1 true", h.winTotal + " " + h.lossTotal + " " + h.winStreak + " "
				+ h.lossStreak + " " + h.curStreak + " " + h.curStreakIsWin);
	}

	@Test
	public void pileMovesAreLimitedByFreeCellsAndEmptyPiles()
	{
		Game g = new Game();
		GameDisplay gd = new GameDisplay(g);
		// two free cells taken, pile 8 empty, piles 3 to 7 hold a card each
		g.freecells[0].addCard(card(12, 0));
		g.freecells[1].addCard(card(12, 1));
		for (int k = 2; k < 7; k++)
			g.workings[k].addCard(card(k, 0));
		g.workings[1].addCard(card(9, 3));	// 10S
		for (int v = 8; v >= 2; v--)	// 9H 8S 7H 6S 5H 4S 3H: seven cards
			g.workings[0].addCard(card(v, v % 2 == 0 ? 2 : 3));

		// (2 free cells + 1) * (1 + 1 empty pile) = 6 cards at most
		assertFalse(gd.moveStack(g.workings[0], g.workings[1]));
		assertEquals(7, g.workings[0].numCards());
		g.workings[0].removeCard();
		assertTrue(gd.moveStack(g.workings[0], g.workings[1]));
		assertEquals("7 0 10S", g.workings[1].numCards() + " " + g.workings[0].numCards() + " "
				+ CardStack.toString(g.workings[1].getCard(0)));

		// onto an empty pile, with pile 1 empty as the spare, the top 6 of the 7 go
		assertTrue(gd.moveStack(g.workings[1], g.workings[7]));
		assertEquals("1 6 9H", g.workings[1].numCards() + " " + g.workings[7].numCards() + " "
				+ CardStack.toString(g.workings[7].getCard(0)));
	}

	@Test
	public void onlySafeCardsGoUpByThemselves()
	{
		Game g = new Game();
		GameDisplay gd = new GameDisplay(g);
		int[] upTo = { 3, 2, 1, 1 };	// 3C, 2D, AH and AS on the ace stacks
		for (int suit = 0; suit < 4; suit++)
			for (int v = 0; v < upTo[suit]; v++)
				g.stacks[suit].addCard(card(v, suit));
		g.workings[0].addCard(card(3, 0));	// 4C may still hold a red 3 while only AH is up: it stays
		g.workings[1].addCard(card(2, 1));	// 3D goes up
		gd.autoMoveToStack();
		assertEquals("4C 3D", top(g.workings[0]) + " " + top(g.stacks[1]));
		assertEquals(0, g.workings[1].numCards());
	}

	// ---- helpers ----

	private static DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current()
	{
		return access().getCurrent();
	}

	/** Waits until every event queued so far, and all they queue in turn, has been handled. */
	private static void settle() throws InterruptedException
	{
		for (int i = 0; i < 2; i++)
		{
			CountDownLatch done = new CountDownLatch(1);
			access().getDisplay().callSerially(done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}

	private static void onEmulator(Runnable r) throws InterruptedException
	{
		access().getDisplay().callSerially(r);
		settle();
	}

	private static void awaitStart() throws InterruptedException
	{
		for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof Freecell && current() != null); i++)
			Thread.sleep(10);
		settle();
	}

	private static void startMIDlet() throws InterruptedException
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		awaitStart();
	}

	private static void restartMIDlet() throws Exception
	{
		MIDletBridge.getMIDletAccess().destroyApp(true);
		startMIDlet();
	}

	private static void keys(String codes) throws InterruptedException
	{
		for (int i = 0; i < codes.length(); i++)
			key(codes.charAt(i));
	}

	private static void key(int code) throws InterruptedException
	{
		access().keyPressed(code);
		access().keyReleased(code);
		settle();
	}

	private static String menuItems()
	{
		List list = (List) current();
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			items.append(i > 0 ? "|" : "").append(list.getString(i));
		return items.toString();
	}

	private static void choose(String item) throws InterruptedException
	{
		highlight(item);
		key(-5);
	}

	private static void highlight(String item) throws InterruptedException
	{
		List list = (List) current();
		for (int i = 0; i < list.size() && !list.getString(list.getSelectedIndex()).equals(item); i++)
			key(-2);
	}

	private static void command(String label) throws InterruptedException
	{
		for (Object ui : access().getCurrentUI().getCommandsUI())
		{
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label))
			{
				command(c);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Presses a soft key of the phone: SOFT1 on the left, SOFT2 on the right. */
	private static void softKey(String name) throws InterruptedException
	{
		for (Object b : DeviceFactory.getDevice().getSoftButtons())
			if (((SoftButton) b).getName().equals(name))
				command(((SoftButton) b).getCommand());
	}

	private static void command(Command c) throws InterruptedException
	{
		access().commandAction(c, current());
		settle();
	}

	/** Types a number on the game number form and presses OK; returns what the form says. */
	private static String submitNumber(String number) throws InterruptedException
	{
		Form form = (Form) current();
		((TextField) form.get(0)).setString(number);
		command("OK");
		return current() == form ? ((StringItem) form.get(1)).getText() : null;
	}

	private static void dealByNumber(int n) throws InterruptedException
	{
		choose("Enter Game Number");
		submitNumber(String.valueOf(n));
	}

	/** Waits up to a second for the backlight thread to be running or stopped, as expected. */
	private static boolean backliteRunning(boolean expected) throws InterruptedException
	{
		for (int i = 0; i < 100 && backliteRunning() != expected; i++)
			Thread.sleep(10);
		return backliteRunning();
	}

	private static boolean backliteRunning()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("freecell.Freecell$BackliteThread"))
					return true;
		return false;
	}

	private static byte card(int value, int suit)
	{
		return CardStack.card((byte) value, (byte) suit);
	}

	private static String top(CardStack s)
	{
		return CardStack.toString(s.lastCard());
	}

	private static String pileSizes(Game g)
	{
		StringBuffer sizes = new StringBuffer();
		for (int i = 0; i < 8; i++)
			sizes.append(i > 0 ? " " : "").append(g.workings[i].numCards());
		return sizes.toString();
	}

	/** Every card of every stack, free cells first, then working piles and ace stacks. */
	private static String layout(Game g)
	{
		StringBuffer s = new StringBuffer();
		CardStack[][] groups = { g.freecells, g.workings, g.stacks };
		for (CardStack[] group : groups)
			for (CardStack stack : group)
			{
				for (int i = 0; i < stack.numCards(); i++)
					s.append(CardStack.toString(stack.getCard(i))).append(' ');
				s.append('/');
			}
		return s.toString();
	}
}
