package freecell;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

//
// Class for isolating a screen to get a game number from the user.
// This screen uses a Form, with a TextField to enter the game number.
// The trailing 'StringItem' is used to report errors.
//
class GameNumberScreen extends Form implements CommandListener
{
 // keep a reference to the Freecell's game and main_menu for setting or changing
 // states. ie, create a GameDisplay, or return to the main Menu.
 private Menu main_menu;
 private Game game;

 private Command ok_cmd;
 private Command back_cmd;

 private TextField number_tf;
 private StringItem feedback_label;

 public GameNumberScreen(Menu main_menu_in, Game game_in) {
  super( "Enter Game number" );
  main_menu = main_menu_in;
  game = game_in;

  // create the game number entry TextField
  number_tf = new TextField("Enter game number", String.valueOf(game.getGameNumber()),
              5 ,TextField.NUMERIC );
  append( number_tf );

  // create the 'error messages' label
  feedback_label = new StringItem( "", "", StringItem.PLAIN );
  append( feedback_label );

  ok_cmd = new Command( "OK" , Command.OK , 1 );
  back_cmd = new Command( "Back" , Command.BACK , 1 );
  addCommand( ok_cmd );
  addCommand( back_cmd );

  setCommandListener( this );
 }

 // commandAction to handle the OK and BACK screen buttons
 // OK buton validates the TextField, then creates a new game, and goes to
 //  playing the game
 // BACK switch back without creating a new game, out to the main Menu
 public void commandAction( Command c , Displayable d )
 {
  if( c == ok_cmd ) {
   System.out.println("text box value = "+number_tf.getString());

   // Set the game number and then start the game
   try {
    // An empty field or a lone sign still reaches here and throws, giving "Illegal value".
    int set_number = Integer.parseInt(number_tf.getString());
    // Five digits allow up to 99999, so the upper bound of 32767 must be checked here.
    if (set_number > 32767) {
     feedback_label.setText("Value too large (max 32767)");
    } else if (set_number < 1) {
     feedback_label.setText("Value too small (min 1)");
    }
    else { // valid, ok, set the game number and start the game
     game.newGame(set_number);

     // Now create the playing field, and make it the active display
     GameDisplay game_screen = new GameDisplay(game);
     Freecell.display.setCurrent(game_screen);
    }
   } catch (NumberFormatException nfe) {
    feedback_label.setText("Illegal value");
   }
  } else if (c == back_cmd) {
   main_menu.setAsActiveDisplay();
  }
 }

}
