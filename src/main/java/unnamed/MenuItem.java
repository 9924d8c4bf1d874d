/*
 * Holds one menu entry: its label, action code and optional submenu.
 */
package unnamed;

public class MenuItem {
	public String label;
	public int action;
	public PopupMenu subMenu = null;
}
