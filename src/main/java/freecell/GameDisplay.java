package freecell;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

//
// Main display class for playing the game
// This class is responsible for all display, and all actual game playing
// Control the game from a keyPressed()
// All repainting to screen, and display updates done here
// All game state is stored in Game, which this class always references
//
class GameDisplay extends Canvas implements CommandListener {

   // game state
   private int selectedNum;
   private int selectedGroup;

   private final int NOTHING = 0;
   private final int FREECELL = 1;
   private final int STACK = 2;
   private final int WORKING = 3;

   // if true, the whole screen is repainted at next paint()
   private boolean optPaintAll = true;

   // pixel sizes:
   private int gapTop = 2;   // gap above the top row and between top row and working row
   private int gapTopL = 1;  // gap to left of freecells
   private int gapTopF = 1;  // gap between freecells
   private int gapTopM = 8;  // gap between freecells and stacks
   private int gapWorkingL = 1;  // gap to left of working cards
   private int gapWorkingM = 2; // gap between working cards

   private Game game;
   /**
    * Ring of 10 snapshots. A store past the tenth overwrites the oldest, so at most 10 moves can
    * be undone.
    */
   private Game undo_buffer[] = new Game[10];
 private int undo_idx = 0;
 private Command back_cmd;

 GameDisplay(Game game) {



  this.game = game;

  back_cmd = new Command("Back", Command.BACK, 1);
  addCommand(back_cmd);
  setCommandListener(this);

  // Sets the command listener for the 'Complete Game' message
  setCommandListener(this);


  // load the card pack
  Freecell.cardPack = new CardPack();

  selectedNum = 0;
  selectedGroup = 0;
  optPaintAll = true;

  // Ensure that the undo buffer is empty
  for (int k=0; k<undo_buffer.length; ++k) {
   undo_buffer[k] = null;
  }
 }

 // Undo stack management methods
 private int getPreviousUndoIdx() {
  // Wraps backwards: index 0 gives 9.
  int prev = undo_idx - 1;
  if (prev < 0) { prev += undo_buffer.length; }
  return prev;
 }

 private int getNextUndoIdx() {
  return (undo_idx+1)%undo_buffer.length;
 }

 // Store the Game's state into the current location on the undo_buffer
 private void storeUndoFrom(Game g) {
  // Each slot gets a Game only once. Later stores copy into that same object.
  if (undo_buffer[undo_idx] == null) {
   undo_buffer[undo_idx] = new Game();
  }
  undo_buffer[undo_idx].cloneFrom(g);
  // After a store, undo_idx points at the slot the next store will use.
  undo_idx = getNextUndoIdx();
 }

 // Restore the Game's state from the current location on the undo_buffer
 private void restoreUndoTo(Game g) {
  // Steps back to the most recent snapshot. The slot is cleared after restoring so it is never
  // restored twice.
  undo_idx = getPreviousUndoIdx();
  if (undo_buffer[undo_idx] != null) {
   g.cloneFrom(undo_buffer[undo_idx]);
   undo_buffer[undo_idx] = null;
  }
 }

 // Remove the last 'Undo' from the undo buffer, if it was not needed
 private void removeAnUndo() {
    // Callers store a snapshot before trying a move; this drops it when the move did not happen.
    undo_idx = getPreviousUndoIdx();
    undo_buffer[undo_idx] = null;
 }


 // Called when we become the current Displayable
 protected void showNotify() {
  // game state
  optPaintAll = true;
  repaint();
 }

 // Called when we are finished with this class and going to another Displayable
 protected void hideNotify() {
  // do nothing
 }

 // paint
 // params: graphics = the surface to draw on
 // when paint is called, it is assumed that the Freecell cells are set
 // paint the whole screen if a clear-down is required, otherwise just
 // paint selected cards, parts of canvas that has been changed
 public void paint(Graphics g) {
  int k;

  // Nothing is drawn until the card images are loaded.
  if (Freecell.cardPack.bottom == null) { return; }

  // optPaintAll is reset at the end of paint, so only the first paint after setting it clears the
  // background and redraws every pile.
  if (optPaintAll) {
   // full forcable repaint, fill with background colour
   g.setColor(0,127,0);
   g.fillRect(0,0,this.getWidth(),this.getHeight());
  }

  // paint empty or full freecells
  for (k=0; k<4; ++k) {
   game.freecells[k].paint(g, optPaintAll,
     gapTopL+k*(gapTopF+Freecell.cardPack.cardW), gapTop);
  }

  // paint stacks
  for (k=0; k<4; ++k) {
   // Stacks start gapTopM past the right edge of the fourth freecell. Freecell 3 ends at 4+4*cardW
   // and stack 0 starts at 12+4*cardW.
   game.stacks[k].paint(g, optPaintAll,
     gapTopL+gapTopM-gapTopF+(k+4)*(gapTopF+Freecell.cardPack.cardW), gapTop);
  }

  // paint working piles
  for (k=0; k<8; ++k) {
   // The working row sits below the top row, with another gapTop between them.
   game.workings[k].paint(g, optPaintAll,
     gapWorkingL+k*(gapWorkingM+Freecell.cardPack.cardW),
     gapTop*2+Freecell.cardPack.cardH);
  }

  optPaintAll = false;
 }


  //
 // keyPressed()
 // handle normal keyboard events (not 'repeated')
 public void keyPressed(int keyCode) {
  // Keys: 0 is the end stacks, 1-8 are workings 0-7, 9 is the freecells and * is undo.
  int new_group = NOTHING;
  int new_pile = 0;

  switch (keyCode) {
   default:  // ignore all other keys
    break;
   case Canvas.KEY_NUM0:
       new_group = STACK;
       new_pile = 0;
    break;
   case Canvas.KEY_NUM1:
   case Canvas.KEY_NUM2:
   case Canvas.KEY_NUM3:
   case Canvas.KEY_NUM4:
   case Canvas.KEY_NUM5:
   case Canvas.KEY_NUM6:
   case Canvas.KEY_NUM7:
   case Canvas.KEY_NUM8:
    // select working sub-point
    new_group = WORKING;
    // KEY_NUM1..KEY_NUM8 are consecutive key codes, so key 1 maps to pile 0.
    new_pile = keyCode - Canvas.KEY_NUM1;
    break;
   case Canvas.KEY_NUM9:
    // select freecell
    new_group = FREECELL;
    new_pile = 0;
    break;
   case Canvas.KEY_STAR:
    // rollback one move in the game
    selectedGroup = NOTHING;
   selectedNum = NOTHING;
   new_group = NOTHING;
   new_pile = 0;
   restoreUndoTo(game);

   optPaintAll = true;
   repaint();
   break;

  }

  // Based on the previous state of selection, move the chosen card(s)
  if (selectedGroup == NOTHING) {
   if (new_group == FREECELL) {
    // select freecell NB key-1
    selectedNum = -1;
    for (int k = 0; k < 4; k++) {
     game.freecells[k].select();
    }

    selectedGroup = new_group;
   } else if (new_group == WORKING) {
    // select working NB key-1
    game.workings[new_pile].select();
    selectedNum = new_pile;
    selectedGroup = new_group;
   }
  } else if (selectedGroup == FREECELL) {
   if (new_group == FREECELL) {
    // move next freecell that contains a card
    if (selectedNum < 3) {
     // Selects the first occupied cell after selectedNum (from cell 0 while all are selected) and
     // deselects the rest. If there is none, the selection ends.
     int firstCell = selectedNum;
     for (int k = 0; k < 4; k++) {
      if (firstCell <= selectedNum && k > selectedNum
       && game.freecells[k].numCards() > 0) {
       firstCell = k;
       game.freecells[k].select();
      } else {
       game.freecells[k].deselect();
      }
     }
     if (firstCell <= selectedNum) {
      selectedGroup = NOTHING;
     } else {
      selectedNum = firstCell;
     }
    } else {
     game.freecells[selectedNum].deselect();
     selectedGroup = NOTHING;
    }
   } else if (new_group == WORKING) {
    // put last freecell into working NB key+1
    // or spread all freecells into this working if no key
    if (selectedNum < 0) {
     boolean acted = false;
     for (int k = 0; k < 4; k++) {
      if (!acted && game.workings[new_pile]
       .canAppend(game.freecells[k].lastCard())) {
        // The snapshot is taken only after the move is known to be legal, so no removeAnUndo is
        // needed here.
        storeUndoFrom(game);
       game.workings[new_pile]
        .addCard(game.freecells[k].removeCard());
       acted = true;
      }
      game.freecells[k].deselect();
     }
    } else {
     if (game.workings[new_pile]
      .canAppend(game.freecells[selectedNum].lastCard())) {
      storeUndoFrom(game);
      game.workings[new_pile]
       .addCard(game.freecells[selectedNum].removeCard());
     }
     game.freecells[selectedNum].deselect();
    }
    selectedGroup = NOTHING;

   } else if (new_group == STACK) {
    // build last freecell onto endstack
    if (selectedNum < 0) {
     boolean acted = false;
     for (int k = 0; k < 4; k++) {
      if (!acted) {
       // _moveToEndStack changes the stacks on success, so the snapshot must come first. It is
       // dropped if no stack accepts the card.
       storeUndoFrom(game);
       if (_moveToEndStack(game.freecells[k].lastCard())) {
        game.freecells[k].removeCard();
        acted = true;
       } else {
        removeAnUndo();
       }
      }
      game.freecells[k].deselect();
     }
    } else {
     storeUndoFrom(game);
     if (_moveToEndStack(game.freecells[selectedNum].lastCard())) {
      game.freecells[selectedNum].removeCard();
     } else {
      removeAnUndo();
     }
     game.freecells[selectedNum].deselect();
    }
    selectedGroup = NOTHING;
   }
  } else if (selectedGroup == WORKING) {
   if (new_group == FREECELL) {
    // put to freecell NB key-1
    storeUndoFrom(game);
    // -1 means the working was empty or no freecell was free.
    if (_moveToFreecell(game.workings[selectedNum]) == -1) {
     removeAnUndo();
    }
    game.workings[selectedNum].deselect();
    selectedGroup = NOTHING;
   } else if (new_group == WORKING) {
    // move to working NB key+1
    storeUndoFrom(game);
    if (!moveStack(game.workings[selectedNum],
     game.workings[new_pile])) {
     removeAnUndo();
    }
    game.workings[selectedNum].deselect();
    selectedGroup = NOTHING;
   } else if (new_group == STACK) {
    // build onto end stack
    storeUndoFrom(game);
    if (_moveToEndStack(
     game.workings[selectedNum].lastCard())) {
     game.workings[selectedNum].removeCard();
    } else {
     removeAnUndo();
    }
    game.workings[selectedNum].deselect();
    selectedGroup = NOTHING;
   }
  }

  // Runs after every key, including ignored keys and undo.
  autoMoveToStack();

  // Check for the completion of the game
  checkGameFinished();

  repaint();
 }

  //
  // keyRepeated()
  public void keyRepeated(int keyCode) {
  }

  //
  // keyReleased()
  public void keyReleased(int keyCode) {
  }

 //
 // moveStack
 // return true if possible, ie enough spaces to move onto working,
 // move as many cards as possible from src to dest
 // moving onto the same working returns false
 public boolean moveStack(CardStack src, CardStack dest) {
  // Stays -1 when no card of the source run fits dest.
  int moveable = -1;
  int spaces = 0;
  if (src == dest) { return false; }
  // work out how far in source we need to move
  for (int k = src.numCards() - 1; k >= 0; --k) {
   if (dest.canAppend(src.getCard(k))) {
    moveable = src.numCards() - k;
   }
   // each time we step down a card, check the next
   // card in the src can be moved to this card in src
   if (k > 0 && !CardStack.canAppend(src.getCard(k), src.getCard(k - 1), src.stackingRule)) {
    break;
   }
  }

  if (moveable < 0) { return false; }

  // work out spaces available
  for (int k = 0; k < 4; k++) {
   if (game.freecells[k].numCards() == 0) {
    spaces++;
   }
  }
  // Free cells plus the card that goes directly. Each empty working other than dest adds the same
  // again. With 2 free cells and 1 such working, capacity is 3+3=6.
  int capacity = spaces + 1;
  for (int k = 0; k < 8; k++) {
   if (game.workings[k].numCards() == 0) {
    if (dest != game.workings[k]) {
     capacity += spaces + 1;  // +1 for space the card was in
    }
   }
  }

  // if capacity less than what we want to move, only move what we can
  // must be moving onto empty working to do this
  if (capacity < moveable) {
   // On an empty dest the top capacity cards can move. On a non-empty dest only the run's bottom
   // card fits, so a partial move is refused.
   if (dest.numCards() == 0) {
    moveable = capacity;
   } else {
    return false;
   }
  }

  // move cards
  _moveStack(src, dest, moveable, spaces, dest);

  return true;
 }

 //
 // _moveStack()
 // move a set of cards from src to dest
 // private recursive function, call only from moveStack()
 private CardStack _moveStack(CardStack src, CardStack dest,
  int uNum, int spaces, CardStack rejectDest) {
  int k;
  CardStack spare = null;
  int[] freeCells = new int[4];
  int moving = uNum;
  if (uNum > spaces + 1) {  // enough spaces?
   // if not, use one from which we're moving
   spare = _moveStack(src, null, uNum - spaces - 1, spaces, rejectDest);
   if (spare == null) {
    System.out.println("ERROR in _moveStack, no free workings found");
    return null;
   }
   moving = spaces + 1;
  }

  // move last n-1 cards onto an empty freecell
  for (k = 0; k < moving - 1; k++) {
   // Records which cell each card went to, so they can come back in reverse order.
   freeCells[k] = _moveToFreecell(src);
   _repaintWithDelay();

   if (freeCells[k] < 0) {
    System.out
     .println("ERROR in _moveStack, no free freecell found");
    return null;
   }
  }
  // if we can move last card onto a free moveable area, do it
  // ie a space, or the 'spare' area

  // just find a destination if one was not specified as an argument
  if (dest == null) {
   for (k = 0; k < 8; k++) {
    if (game.workings[k].numCards() == 0) {
     if (game.workings[k] != rejectDest) {
      dest = game.workings[k];
      break;
     }
    }
   }
  }
  if (dest == null) {
   return null;
  }
  if (dest.canAppend(src.lastCard())) {
   dest.addCard(src.removeCard());
   _repaintWithDelay();
   // move remaining from freecell to new end of dest
   for (k = moving - 2; k >= 0; k--) {
    if (dest.canAppend(game.freecells[freeCells[k]].lastCard())) {
     dest.addCard(game.freecells[freeCells[k]].removeCard());
     _repaintWithDelay();
    } else {
     System.out
      .println("ERROR in _moveStack, couldnt move from freecell"
       + freeCells[k]
       + " to working"
       + _findWorking(dest));
     return null;
    }
   }
   // if spare was used, use it to move uNum-spaces-1
   if (spare != null) {
    // The parked cards go last, which keeps the run's original order on top of dest.
    _moveStack(spare, dest, uNum - spaces - 1, spaces, rejectDest);
   }
  } else {
   System.out.println("ERROR in _moveStack, dest ("
    + CardStack.toString(dest.lastCard())
    + ") didnt match source (" + CardStack.toString(src.lastCard()) + ")");
   return null;
  }
  return dest;
 }


 //
 // checkGameFinished()
 //
 // This is called on KeyPressed() to see if the game is now complete.
 // If it is, throw up a congratulations alert.
 //
 public void checkGameFinished() {
  int k;
  int total = 0;

  for (k = 0; k < 4; k++) {
   total += game.stacks[k].numCards();
  }
  // All 52 cards on the four stacks means the game is complete.
  if (total == 52) {
   game.gameWon();
   game.save();

   // Put up the congrats message, then wait for keypress to dismiss
   Alert a = new Alert("Congratulations!", "Game Completed", null, AlertType.INFO);
   // Dismissing the alert comes to commandAction, which returns to the main menu.
   a.setCommandListener(this);
   Freecell.display.setCurrent(a);
  }
 }

 // try to find places to move cards that are fully safe
 // eg,2S left on stack and 3S/ACS on working (and 2s low on stack)
 // and auto move these cards to the stack
 // Repeat as long as we keep doing these moves
 // Expect animation when showing these moves
 public void autoMoveToStack() {
  boolean bMoved;
  // targets[suit] holds the one card of each suit that may be auto-moved.
  byte[] targets = new byte[4];
  do {
   bMoved = false;
   _calculateCardsToStack(targets);
   // Only one card moves per pass. Targets are recalculated before the next pass.
   for (int k = 0; k < 4 && !bMoved; ++k) {
    for (int l = 0; l < 8 && !bMoved; ++l) {
     byte card = game.workings[l].lastCard();
     if (card == targets[CardStack.suit(card)]) {
      bMoved = true;
      if (_moveToEndStack(card)) {
       game.workings[l].removeCard();
      }
     }
    }
    for (int l = 0; l < 4 && !bMoved; ++l) {
     byte card = game.freecells[l].lastCard();
     if (card == targets[CardStack.suit(card)]) {
      bMoved = true;
      if (_moveToEndStack(card)) {
       game.freecells[l].removeCard();
      }
     }
    }
   }
   if (bMoved) {
    _repaintWithDelay();
   }
  } while (bMoved);
 }

 /**
  * Values here stay well within byte range.
  */
 private static byte min(byte limit, int candidate) {
  return limit < candidate ? limit : (byte) candidate;
 }

 // fill targets with lowest cards that are safe to move on
 private void _calculateCardsToStack(byte[] targets) {
  int k;
  byte[] safetyBuffer = new byte[4];
  for (k = 0; k < 4; ++k) {
   safetyBuffer[k] = 15;
   targets[k] = 15;
  }
  for (k = 0; k < 4; ++k) {
   // process each card on stacks
   if (game.stacks[k].numCards() > 0) {
    byte suit = CardStack.suit(game.stacks[k].lastCard());
    byte value = CardStack.value(game.stacks[k].lastCard());
    // The suit comes from the top card, not the stack index. 0 marks the suit as started, so it is
    // not treated as waiting for its first card.
    targets[suit] = 0;
    safetyBuffer[suit] = min(safetyBuffer[suit], value + 1);
    safetyBuffer[suit ^ 1] = min(safetyBuffer[suit ^ 1],
     value + 2);
    safetyBuffer[suit ^ 2] = min(safetyBuffer[suit ^ 2],
     value + 2);
    safetyBuffer[suit ^ 3] = min(safetyBuffer[suit ^ 3],
     value + 3);
   }
  }
  for (k = 0; k < 4; ++k) {
   // process each stack; if we're waiting for
   // ACE, then safety audited too
   if (targets[k] == 15) {
    // Same limits as a stack topped at value -1: 0, 1, 1 and 2.
    safetyBuffer[k] = min(safetyBuffer[k], 0);
    safetyBuffer[k ^ 1] = min(safetyBuffer[k ^ 1], 1);
    safetyBuffer[k ^ 2] = min(safetyBuffer[k ^ 2], 1);
    safetyBuffer[k ^ 3] = min(safetyBuffer[k ^ 3], 2);
   }
  }
  for (k = 0; k < 4; ++k) {
   targets[k] = CardStack.card(safetyBuffer[k], (byte) k);
  }
 }

 // _findWorking()
 // find the working number for a given CardStack
 // search Workings for the CardStack pointer
 // return -1 if no match found
 private int _findWorking(CardStack cs) {
  int k;
  for (k = 0; k < 8; k++) {
   if (game.workings[k] == cs) {
    return k;
   }
  }
  return -1;
 }

 //
 // _moveToFreecell()
 // used by moveStack to put cards onto freecells
 // take the last card and put it on the first free freecell
 // return freecell number moved to
 // return -1 if no freecells free
 private int _moveToFreecell(CardStack cs) {
  int k;
  if (cs.numCards() > 0) {
   for (k = 0; k < 4; k++) {
    if (game.freecells[k].numCards() == 0) {
     game.freecells[k].addCard(cs.removeCard());
     return k;
    }
   }
  }
  return -1;
 }

 // _moveToEndStack()
 // try to move card onto a stack, return true if successful
 private boolean _moveToEndStack(byte card) {
  int k;
  for (k = 0; k < 4; k++) {
   if (game.stacks[k].canAppend(card)) {
    game.stacks[k].addCard(card);
    return true;
   }
  }
  return false;
 }

 // _repaintWithDelay()
 // repaint the screen, then do a serviceRepaints
 // then do a delay, to prevent the movement of cards
 // from preceeding too quickly
 private void _repaintWithDelay() {
  repaint();
  // serviceRepaints blocks until the paint finishes, so each step is visible before the 100 ms
  // pause. The caller is held for every step.
  serviceRepaints();
  try {
   Thread.sleep(100);
  }
  catch (InterruptedException e) {
  }
 }

 // Listens for a click on the 'Complete Game' OK dialog
    public void commandAction(Command c, Displayable s) {
       if (c == Alert.DISMISS_COMMAND)
          Freecell.mainMenu();

       if (c == back_cmd) {
    // Back saves the game before leaving; if the save fails, the game stays on the screen.
    if (game.save())
     Freecell.mainMenu();
    else
     Freecell.display.setCurrent(new Alert("Save Game", "FAILED: your game has not been saved.",
      null, AlertType.ERROR), this);
   }
    }

 private void _saveGame() {
  Alert a;
  if (game.save()) {
   a = new Alert("Save Game", "Your game has been saved.",
    null, AlertType.CONFIRMATION);
   a.setTimeout(3000);
  } else {
   a = new Alert("Save Game",
    "FAILED: " + Game.lastErrorMessage, null,
    AlertType.ERROR);
   a.setTimeout(Alert.FOREVER);
  }
  // A failed save shows Game.lastErrorMessage until dismissed. Either alert then returns to this
  // screen.
  Freecell.display.setCurrent(a, this);
 }

}
