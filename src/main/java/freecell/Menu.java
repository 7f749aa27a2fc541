/*
 * Shows nested option menus on one List screen, driven by parallel tables: optionStr[m][i] labels
 * entry i of menu m and optionInt[m][i] holds its code. OK, or selecting an entry, looks up that
 * code; a negative code refills the list with submenu -code, and any other code goes to the
 * listener. Cancel reports 0 to the listener from any menu.
 */
package freecell;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

//
// class Menu
//
class Menu implements CommandListener {
	private Display display;
	private String optionStr[][];  // strings for the String[] items[index]
	private int optionInt[][];  // option codes; negative values open the submenu of that number
	private MenuListener listener;
	private Command okayCommand;
	private Command cancelCommand;
	private List list;
	private int currentMenu;

 Menu(Display disp,MenuListener lis,String optStr[][],int optInt[][]) {
  display = disp;
  listener = lis;
  optionStr = optStr;
  optionInt = optInt;
  okayCommand = new Command("OK", Command.OK, 1);
  cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  currentMenu = 0;
  list = new List("Menu", List.IMPLICIT);
  list.setSelectCommand(okayCommand);
  list.addCommand(cancelCommand);
  list.addCommand(okayCommand);
  list.setCommandListener(this);
  _updateList(0);

  setAsActiveDisplay();
 }

 public void setAsActiveDisplay() {
  display.setCurrent(list);
 }

 public void commandAction(Command c, Displayable s) {
  if (c == cancelCommand) {
   listener.menuSelection(0);
  }else if (c == okayCommand) {
   _selection();
  }
 }

 private void _updateList(int menu) {
  currentMenu = menu;
  // Clears the previous menu's entries first, so the list indexes line up with optionInt[menu].
  while (list.size()>0) {
   list.delete(0);
  }
  for (int j=0; j<optionStr[menu].length; j++) {
   list.append(optionStr[menu][j],null);
  }
 }

 private void _selection() {
  // Uses currentMenu, so a code of -2 opens optionStr[2].
  int opt = optionInt[currentMenu][list.getSelectedIndex()];
  if (opt < 0) {
   _updateList(-opt);
  }else{
  listener.menuSelection(opt);
  }
 }
}
