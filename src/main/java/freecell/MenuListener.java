package freecell;

//
// interface MenuListener
// classes that handle menu choices implement this interface;
// when a menu option is activated (opt), the menu
// calls menuSelection(opt)
//
interface MenuListener
{
	/**
	 * Menu only passes non-negative codes. 0 comes from Cancel.
	 */
	public void menuSelection(int opt);
}
