package unnamed;

import com.altabex.fotofunpack.FotoFunPackMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Popup menu with a scrolling window over items. While a submenu is open, navigation keys are
 * forwarded down to it. Painting and navigation index items[selectedIndex], so at least one item
 * must be added first.
 */
public class PopupMenu {
	public FotoFunPackMidlet midlet = null;
	public MenuItem[] items = null;
	public int selectedIndex = 0;
	public PopupMenu parentMenu = null;
	public boolean submenuOpen = false;
	public int x = 0;
	public int y = 0;
	public int drawnWidth = 0;
	public int drawnHeight = 0;
	public int anchorX = -1;
	public int anchorY = -1;
	
	public int firstVisible;
	public int lastVisible;
	public int maxVisibleRows;
	public int visibleCount;
	public int maxHeight;
	public Font font;
	public boolean scrollable = false;
	public PopupMenu(int maxHeight, Font font) {
		items = new MenuItem[0];
		/** 
			* We calculate the number of items that can fit into the menu based off the font
		*/
		this.maxHeight = maxHeight;
		this.font = font;
		// 10 pixels of top and bottom padding plus 2 for the shadow. maxHeight 100 with a 14-pixel
		// font gives (100 - 12) / 14 = 6 rows.
		maxVisibleRows = (this.maxHeight - 10 - 2) / this.font.getHeight();
	}
	public final void setAnchor(int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
	}
	public final void setMidlet(FotoFunPackMidlet midlet) {
		this.midlet = midlet;
	}
	public final void addItem(final String label, final int action, final PopupMenu subMenu) {
		MenuItem item = new MenuItem();
		item.label = label;
		item.action = action;
		item.subMenu = subMenu;
		// We dynamically allocate memory for menu items
		MenuItem[] newItems = new MenuItem[items.length + 1];
		for(int originalIndex = 0; originalIndex < items.length; originalIndex++) {
			newItems[originalIndex] = items[originalIndex];
		}
		newItems[items.length] = item;
		// We bind the new array to the pointer
		items = newItems;
		// We increment the number of items
		visibleCount++;
		// If the number of items exceeded the max number of items, we make it equal to the maximum number
		if(visibleCount > maxVisibleRows) {
			// Once more items exist than fit, the window stays at maxVisibleRows and a scrollbar
			// is added.
			visibleCount = maxVisibleRows;
			scrollable = true;
		}
		// Every addition moves the window back to the top. selectedIndex is left unchanged.
		firstVisible = 0;
		lastVisible = visibleCount - 1;
	}
	public final int computeWidth() {
		int maxString = 0;
		boolean containsSubMenu = false;
		/** 
			* Search for the widest label
		*/
		for(int index = 0; index < items.length; index++) {
			int stringWidth = font.stringWidth(items[index].label);
			if(items[index].subMenu != null) {
				containsSubMenu  = true;
			}
			if(stringWidth > maxString) {
				maxString = stringWidth;
			}
		}
		// If the menu contains a submenu, we add a triangle width
		if(containsSubMenu) {
			maxString += (font.getHeight() >> 2) + 4;
		}
		// 20 pixels of horizontal padding (text starts 10 in) plus 2 for the shadow.
		maxString += 20 + 2;
		// If we have a scrollbar we increase the width by its size
		if(scrollable) maxString += 1 << 3;
		// We return the size
		return maxString;
	}
	public final int computeHeight() {
		// We calculate the height
		return ((font.getHeight()) * visibleCount + 10 + 2);
	}
	public final void paint(Graphics g, int x, int y) {
		int fontHeight = font.getHeight();
		int height = fontHeight * visibleCount;
		int width = computeWidth();
		
		// Stores the row area only, without the 10 pixels of padding. The midlet callbacks receive
		// these values.
		this.drawnHeight = height;
		this.drawnWidth = width;
		
		this.x = x;
		this.y = y;
		
		// First draw the shadow
		g.setColor(0x000000);
		g.fillRect(x + 2, y + 2, width - 1, height + 10 - 1);
		// Draw the menu background
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height + 10);
		/**
		Render the scrollbar, if there is one
		*/
		if(scrollable) {
			// Draw the scrollbar area
			g.setColor(0xD4D0C8);
			// With a 14-pixel font, 4 visible rows and 8 items, height is 56. The handle is (66 -
			// 18) * 56 / 112 = 24 tall. Its position divides by items * fontHeight - height, which
			// is nonzero only when scrollable.
			g.fillRect(x, y, (1 << 3), height + 10);
			// Draw the inset buttons
			g.setColor(0x939393);
			// Top left corner of the scrollbar
			int startingX = x;
			int startingY = y;
			// Top of the lower arrow button
			int bottomY = startingY + height + 10 - (1 << 3);
			// Draw the arrow buttons
			g.fillRect(startingX, startingY, (1 << 3), (1 << 3));
			g.fillRect(startingX, bottomY, (1 << 3), (1 << 3));
			// We calculate the scroll handle height
			int scrollButtonHeight = MediaUtil.fixedMultiply(MediaUtil.toFixed(height + 10 - 18), MediaUtil.fixedDivide(MediaUtil.toFixed(height), MediaUtil.toFixed((items.length * fontHeight)))) >> 16;
			// Scroll position as a fraction of the scrollable range (0 is the top, 1 is the bottom)
			int offset = MediaUtil.fixedDivide(MediaUtil.toFixed(firstVisible * fontHeight), MediaUtil.toFixed((items.length * fontHeight) - height));
			// Draw the inset scroll bar handle
			g.fillRect(startingX, startingY + (1 << 3) + 1 + (MediaUtil.fixedMultiply(MediaUtil.toFixed(height + 10 - 16 - scrollButtonHeight - 2), offset) >> 16), 1 << 3, scrollButtonHeight);
			// Draw the triangle at the start of the scroll bar
			g.setColor(0x00000);
			// Arrow glyphs sit inside the 8x8 buttons and point up and down.
			g.fillTriangle(startingX + 4, startingY + 2, startingX + 2, startingY + 6, startingX + 6, startingY + 6);
			// Draw the triangle at the end of the scroll bar
			g.fillTriangle(startingX + 4, bottomY + 6, startingX + 2, bottomY + 2, startingX + 6, bottomY + 2);
		}
		/** 
			* Draw the border
		*/
		g.setColor(0x000000);
		g.setStrokeStyle(Graphics.SOLID);
		// Draw a rectangle around the filled rectangle
		g.drawRect(x, y, width - 1, height + 10 - 1);
		g.setFont(font);
		int selectedY = y;
		for(int i = 0; i < visibleCount; i++) {
			if(firstVisible + i == selectedIndex) {
				g.setColor(0x0000FF);
				// The highlight starts 7 pixels further right when the scrollbar occupies the left
				// strip.
				g.fillRect(x + 1 + (scrollable ? 7 : 0), y + 5 + (i * fontHeight), width - (2 + (scrollable ? 7 : 0)), fontHeight);
				// Top of the selected row, excluding the 5-pixel padding. An open submenu aligns
				// to this.
				selectedY = y + (i * fontHeight);
				g.setColor(0xFFFFFF);
			}
			else {
				g.setColor(0x000000);
			}
			g.drawString(items[firstVisible + i].label, x + (1 << 3) + (1 << 1) + (scrollable ? 8 : 0), y + 5 + (i * fontHeight), Graphics.TOP|Graphics.LEFT);
			if(items[firstVisible + i].subMenu != null) {
				// We get the position of the submenu arrow (its tip x and its top y)
				int anchorX = (x + width) - 4;
				// Triangle half a font height tall, with its tip 4 pixels inside the right edge.
				int anchorY = y + 5 + (i * fontHeight) + ((fontHeight) >> 2);
				// We draw the triangle
				int quarterFontHeight = ((fontHeight) >> 2);
				g.fillTriangle(
					(anchorX - quarterFontHeight),
					(anchorY),
					(anchorX - quarterFontHeight) ,
					(anchorY + ((quarterFontHeight) << 1)),
					anchorX,
					(anchorY + quarterFontHeight)
				);
			}
		}
		if(items[selectedIndex].subMenu != null) {
			if(submenuOpen) {
				// An anchor of -1 places the submenu at the right edge, level with the selected
				// row. Nested menus paint recursively.
				items[selectedIndex].subMenu.paint(g, items[selectedIndex].subMenu.anchorX == -1 ? x + width : items[selectedIndex].subMenu.anchorX, items[selectedIndex].subMenu.anchorY == -1 ? selectedY : items[selectedIndex].subMenu.anchorY);
			}
		}
	}
	/**
	Public methods
	*/
	public final void openSubMenu() {
		// The first call opens the child. Later calls descend to open the next level down.
		if(items[selectedIndex].subMenu != null) {
			items[selectedIndex].subMenu.parentMenu = this;
			if(!submenuOpen) {
				submenuOpen = true;
				// The midlet gets this menu's bounds from the last paint.
				if(midlet != null) midlet.onMenuLayout(this, x, y, drawnWidth, drawnHeight);
			}
			else {
				items[selectedIndex].subMenu.openSubMenu();
			}
		}
	}
	public final void select() {
		if(items[selectedIndex].subMenu != null && submenuOpen) {
			items[selectedIndex].subMenu.select();
		}
		else {
			// We close this menu and mark the parent's submenu as closed
			if(parentMenu != null) parentMenu.submenuOpen = false;
			// Closes only the deepest open menu.
			if(midlet != null) midlet.onMenuClosed(this, x, y, drawnWidth, drawnHeight);
		}
	}
	public final void moveUp() {
		if(items[selectedIndex].subMenu != null && submenuOpen) {
			items[selectedIndex].subMenu.moveUp();
		}
		else {
			selectedIndex--;
			/** 
			We calculate first item
			*/
			if(selectedIndex < 0) {
				// Wrapping to the last item aligns the window to the end. 8 items with 4 visible
				// gives firstVisible 4 and lastVisible 7.
				selectedIndex = items.length - 1;
				lastVisible = selectedIndex;
				firstVisible = lastVisible - (visibleCount - 1);
			}
			else {
				if(selectedIndex < firstVisible) {
					// The window moves one row at a time because selection moves by one.
					firstVisible--;
					lastVisible--;
				}
			}
		}
	}
	public final void moveDown() {
		if(items[selectedIndex].subMenu != null && submenuOpen) {
			items[selectedIndex].subMenu.moveDown();
		}
		else {
			selectedIndex++;
			/**
			We calculate the last visible item
			*/
			if(selectedIndex == items.length) {
				// Wrapping to the first item resets the window to the top.
				selectedIndex = 0;
				firstVisible = selectedIndex;
				lastVisible = visibleCount - 1;
			}
			else {
				/** 
				We check if the selected item is on the boundary between the the top of visible items and the bottom of the visible items, and we increase the start and end index
				*/
				if(selectedIndex > lastVisible) {
					firstVisible++;
					lastVisible++;
				}
			}
		}
	}
	public final void activate() {
		// A submenu item opens or descends. A leaf closes the whole chain and needs midlet to be
		// non-null.
		if(items[selectedIndex].subMenu != null) {
			if(submenuOpen) {
				items[selectedIndex].subMenu.activate();
			}
			else {
				openSubMenu();
			}
		}
		else {
			// We close all the menus
			closeAll();
			// We pass the selected item's action code to the midlet
			midlet.onMenuAction(this, items[selectedIndex].action);
		}
	}
	public final void closeAll() {// We wanna close all the submenus
		// Closes this menu and every ancestor, notifying the midlet once for each level.
		submenuOpen = false;
		if(midlet !=null) {
			midlet.onMenuClosed(this, x, y, drawnWidth, drawnHeight);
		}
		// We traverse up the menu hierarchy recursively
		if(parentMenu != null) {
			parentMenu.closeAll();
		}
	}
}
