/*
 * Holds a menu entry's label, its action number and an optional submenu.
 */
package unnamed;

public class SubMenuItem {
	public String label;
	public int action;
	public SubMenuPanel subMenu = null;
}
