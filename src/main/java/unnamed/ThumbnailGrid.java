package unnamed;

import com.altabex.fotofunpack.FotoFunPackMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* class ThumbnailGrid */
public class ThumbnailGrid
{
	public Image[] images;
	// used to scroll the grid
	public int firstRow = 0;
	// track which item is selected
	public int selectedIndex = 0;
	// dimensions of the images in the grid
	public int cellWidth, cellHeight;
	// dimensions of the grid
	public int width, height;
	// size of the grid
	public int columns, visibleRows, totalRows;

	// title shown above the grid
	public String title = null;
	// font used to draw the title
	public Font font;
	// a reference to the midlet
	public FotoFunPackMidlet midlet = null;
	// whether or not we should show the scrollbar
	public boolean scrollable = false;

	/*
	Constructor
		Image[] images		Array of images to fill the grid. The size
						of the first image is used as the cell size
		int maxWidth		Maximum width of the grid
		int maxHeight		Maximum height of the grid
		String title		Title of the grid
		font font			Font used for the title
	*/
	public ThumbnailGrid(Image[] images, int maxWidth, int maxHeight, String title, Font font)
	{
		/* first, store the images and take the cell size from the first one */
		this.images = images;
		// images must be non-empty. Cell size comes only from the first image.
		this.cellWidth = this.images[0].getWidth();
		this.cellHeight = this.images[0].getHeight();
		
		if ((title != null) && (font != null))
		{
			this.title = title;
			this.font = font;	
		}

		/* then, figure out how many rows and columns we will have */
		int finalColumns, finalRows;
		finalColumns = maxWidth;
		finalRows = maxHeight;
		if (this.title != null)
		{
			// The title bar takes 2 pixels of padding above and below the font, plus 1 for its
			// border.
			finalRows -= 2 + this.font.getHeight() + 2 + 1;
		}
		finalColumns -= 2 + 6 + 1;
		
		// Each cell takes its size plus 6 pixels of padding and 1 pixel of frame. With maxWidth
		// 176 and cellWidth 40 this gives (176 - 9) / 47 = 3 columns.
		finalColumns /= cellWidth + 6 + 1;
		finalRows /= cellHeight + 6 + 1;
		// Never more columns than images.
		columns = (this.images.length < finalColumns) ? this.images.length : finalColumns;
		visibleRows = finalRows;
		// Ceiling division: 7 images in 3 columns need 3 rows.
		totalRows = this.images.length / columns + ( (this.images.length % columns) > 0 ? 1 : 0);

		/* after that, calculate the height and width */
		this.width = (columns * (cellWidth + 6 + 1)) + 1;
		this.height = (cellHeight + 6 + 1);
		this.height *= (totalRows < visibleRows) ? totalRows : visibleRows;
		
		if (totalRows > visibleRows)
		{
			width += 8;
			scrollable = true;
		}
		if (this.title != null)
		{
			// A title wider than the grid widens the whole box. paint then centres the cells under
			// it.
			if (width < font.stringWidth(title) + 6 + 2)
				width = font.stringWidth(title) + 6 + 2;
			height += 2 + font.getHeight() + 2 + 1;
		}
	}
	
	/* methods related to user input */

	// moves down a row (if possible)
	public final void moveDown()
	{
		if ( ( selectedIndex + columns ) < images.length )
		{
			selectedIndex += columns;
			if (totalRows > visibleRows)
				if( ( selectedIndex / columns ) + 1 - visibleRows > firstRow )
					firstRow++;
		}
		else
		{
			// With nothing directly below but rows still hidden, moves to the last image and
			// scrolls one row.
			if ( ( firstRow + visibleRows ) < totalRows)
			{
				selectedIndex = images.length - 1;
				firstRow++;
			}
		}
	}
	
	// moves up a row (if possible)
	public final void moveUp()
	{
		if ( selectedIndex >= columns)
		{
			// Scrolls up when the selection leaves the top visible row.
			if ( (selectedIndex / columns) == firstRow)
				firstRow--;
			selectedIndex -= columns;
		}
	}
	// select the previous item in the array (if possible)
	public final void selectPrevious()
	{
		if (selectedIndex > 0) selectedIndex--;
		// Moving left from a row's first cell lands on the previous row, which may need scrolling
		// into view.
		if ( (selectedIndex / columns) < firstRow )
			firstRow--;
	}
	
	// select the next item in the array (if possible)
	public final void selectNext()
	{
		if (selectedIndex < images.length - 1) selectedIndex++;
		if ( (selectedIndex / columns) >= firstRow + visibleRows )
			firstRow++;
	}
	
	// notifies the midlet of the selection through callback method
	public final void notifySelection()
	{
		// Does nothing until setMidlet has been called.
		if (midlet != null) midlet.openSet(this);
	}

	/* other methods */
	
	// paints the grid at the coordinates the user specifies
	public final void paint(Graphics g, int x, int y)
	{
		if (title != null)
		{
			int boxH = 2 + font.getHeight() + 2 - 1;
			
			int startX = 0;
			int customWidth = (columns * (cellWidth + 6 + 1)) + 1;
			if (scrollable)
				customWidth += 8;
			if (customWidth < width)
				startX = (width - customWidth) >> 1;
			
			this.drawFrame(g, x, y, width, boxH, 0x55FF);
			
			g.setColor(0xffffff);
			g.drawString(title, x + (width >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
			// Overlapping by one pixel makes the grid share the title bar's bottom line.
			y += boxH - 1;
			x += startX;
		}
		if (scrollable)
		{
			int customHeight = height;
			if (title != null)
				customHeight -= font.getHeight() + 2 + 2 + 1;
			
			g.setColor(0x000000);
			g.fillRect(x + 2, y + 2, 8, customHeight);
			g.setColor(0xD4D0C8);
			g.fillRect(x, y, 8, customHeight);
			
			g.setColor(0x939393);
			
			g.fillRect(x, y, 8, 8);
			g.fillRect(x, y + customHeight - 8, 8, 8);
			
			int contentHeight = totalRows * (cellHeight + 6 + 1);
			int scrollHeight = ( ( MediaUtil.fixedMultiply(MediaUtil.toFixed(customHeight - 16), MediaUtil.fixedDivide(MediaUtil.toFixed(customHeight), MediaUtil.toFixed(contentHeight) ) ) ) ) >> 16;
			int fixedContentMinusHandle = MediaUtil.toFixed(contentHeight - customHeight);
			int percentThrough = MediaUtil.fixedDivide(MediaUtil.toFixed(firstRow * (cellHeight + 6 + 1)), fixedContentMinusHandle);
			// Same proportional handle as the text box. The handle travels over the track left
			// after both 8-pixel arrow boxes.
			int distance = ( MediaUtil.fixedMultiply(MediaUtil.toFixed(customHeight - 16 - scrollHeight - 2), percentThrough) ) >> 16;
			
			g.fillRect(x, y + 8 + 1 + distance, 8, scrollHeight);
			
			g.setColor(0x000000);
			g.fillTriangle(x + 4, y + 2, x + 2, y + 6, x + 6, y + 6);
			g.fillTriangle(x + 4, y + customHeight - 8 + 6, x + 2, y + customHeight - 8 + 2, x + 6, y + customHeight - 8 + 2);
			
			g.setColor(0x000000);
			g.drawRect(x, y, 8, customHeight);
			
			x += 8;
			
		}
		

		int displayedIndex = firstRow * columns;
		
		// draw the visible cells, row by row
		for(int y0 = 0; y0 < visibleRows; y0++)
		{
			for (int x0 = 0; x0 < columns; x0++)
			{
				int offset = displayedIndex + (y0 * columns) + x0;
				// The last row may be partial, so drawing stops at the first missing image.
				if (offset >= images.length) return;
				
				int dx = x + (x0 * (cellWidth + 6 + 1));
				int dy = y + (y0 * (cellHeight + 6 + 1));
				
				int color = 0xffffff;
				if (offset == selectedIndex) color = 0x0000ff;
				// The frame is the cell plus 1 pixel of border and 3 of padding on each side, so
				// the image is drawn at an offset of 4.
				drawFrame(g, dx, dy, 2 + 6 + cellWidth, 2 + 6 + cellHeight, color);
				g.drawImage(images[offset], dx + 1 + 3, dy + 1 + 3, Graphics.TOP | Graphics.LEFT);
			}
		
		}
	}
	
	/* size methods */
	
	public final int getWidth()
	{
		return width;
	}
	public final int getHeight()
	{
		return height;
	}
	
	/* "get" methods */

	// get the selected index
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	// draws a frame with a drop shadow and an opaque background
	private final void drawFrame(Graphics g, int x, int y, int width, int height, int color)
	{
		// draw shadow
		g.setColor(0x000000);
		// The shadow is offset by 2 pixels and is covered by the box except along the right and
		// bottom edges.
		g.fillRect(x + 2, y + 2, width - 1, height - 1);
		// draw box
		g.setColor(color);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0x000000);
		g.drawRect(x, y, width - 1, height - 1);
	}
	
	// set the midlet	
	public final void setMidlet(FotoFunPackMidlet midlet)
	{
		this.midlet = midlet;
	}
	
	// gets the number of images in the grid's array
	public final int getImageCount()
	{
		return images.length;
	}

	
}
