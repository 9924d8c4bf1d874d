package unnamed;

public class SubMenuItem {
	private SubMenuItem(SubMenuPanel menu) {}
	public SubMenuItem(SubMenuPanel menu, Object unused) {
		this(menu);
	}
	public String label;
	public int action;
	public SubMenuPanel subMenu = null;
}
