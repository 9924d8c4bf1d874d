package unnamed;

public class MenuItem {
	private MenuItem(PopupMenu menu) {}
	public MenuItem(PopupMenu menu, Object unused) {
		this(menu);
	}
	public String label;
	public int action;
	public PopupMenu subMenu = null;
}
