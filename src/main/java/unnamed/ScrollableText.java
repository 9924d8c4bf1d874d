package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* class ScrollableText */
public class ScrollableText
{
	// lines of text
	public String[] lines;
	// indicates if the text is scrollable
	public boolean scrollable = false;
	// current scroll position in pixels
	public int scrollOffset = 0;
	// width of the largest line
	public int maxLineWidth = 0;
	// dimensions of the box
	public int width, height;
	// height of all the lines of text
	public int contentHeight = 0;
	// font used to draw the text
	public Font font;
	// flags that indicate what colors and effects to use
	// to draw the object
	public boolean shadow;
	public int textColor, backgroundColor, borderColor;

	/*
	Constructor
		String	text			String containing a set of words
		Font	font			Font used to draw the text
		int maxWidth			Maximum width of the area the 
							text will be drawn into
		int maxHeight		Maximum height of the area the
							text will be drawn into
		boolean shadow			Use a drop shadow?
		int backgroundColor		Color of the background
		int textColor			Color of the text
		int borderColor		Color of the border
	*/
	public ScrollableText(String text, Font font, int maxWidth, int maxHeight, 
		boolean shadow, int backgroundColor, int textColor, int borderColor)
	{
		// initialize data members
		this.shadow = shadow;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
		// make sure text is not null
		String textString = text;
		if( textString == null )
			textString = "";
		
		String currentWord = "";
		
		this.font = font;
		Vector linesVector = new Vector();
		int lineLength = 0;
		
		// Reserves 6 pixels of side padding plus 8 for a scrollbar, so the wrapped lines fit
		// whether or not the box ends up scrollable.
		maxWidth -= 14;
		// tokenize the string
		String token = nextToken(textString);

		while(token != null)
		{
			// calculate the width of the token
			int tokenWidth = font.stringWidth(token);
			// if the token width is > the max width, truncate the token to fit on a line
			if (tokenWidth > maxWidth)
			{
				// Shortens the word one character at a time. At least one character is always
				// kept, so the loop always makes progress.
				for (int i = token.length(); i > 0; i--)
				{
					token = token.substring(0, i);
					if (font.stringWidth(token) <= maxWidth)
						break;
				}
				tokenWidth = font.stringWidth(token);
			}
			// advance the textString variable past the next token
			textString = textString.substring(token.length(), textString.length());
			// add the token's width to the length of the line so far
			lineLength += tokenWidth;
			// if this token isn't a break char and there is still room for it...
			if ( (lineLength <= maxWidth) && (!token.equals("#")) )
			{
				// add the token to the current line of text
				currentWord += token;
			}
			// otherwise...
			else
			{
				// we have a complete line of text, so add it
				// to the lines vector
				String line = currentWord.trim();
				linesVector.addElement(line);
				if (font.stringWidth(line) > maxLineWidth)
						maxLineWidth = font.stringWidth(line);
				currentWord = "";
				lineLength = 0;
				
				// update the content height
				contentHeight += font.getHeight();
				// if this token is a break token,
				// do not add it to the new line
				// otherwise, add the token to the new line
				// and add its width to the length of the line
				if(!token.equals("#"))
				{
					currentWord += token;
					lineLength += tokenWidth;
				}
			}
			// get the next token
			token = nextToken(textString);
		}
		// dont forget to add the last partial line of text.
		if(!currentWord.equals("") )
		{
			// add the finished line of text to the vector
			linesVector.addElement(currentWord);
			if (font.stringWidth(currentWord) > maxLineWidth)
						maxLineWidth = font.stringWidth(currentWord);
			// update the content height
			contentHeight += font.getHeight();
		}
		
		// set up the final text string array
		lines = new String[linesVector.size()];
		
		for (int i = 0; i < lines.length; i++)
		{
			lines[i] = (String)linesVector.elementAt(i);
		}

		// figure out the dimensions
		// compare string height with maximum height
		// minus top and bottom borders
		int visibleHeight = maxHeight - 4;
		if (visibleHeight < 0) visibleHeight = 0;
		
		if (contentHeight > visibleHeight)
		{
			// set dimensions
			this.height = maxHeight;
			// The extra 8 pixels make room for the scrollbar column.
			this.width = maxLineWidth + 6 + 8;
			// set scrollable flag
			scrollable = true;
		}
		else
		{
			// set dimensions
			this.height = contentHeight + 4;
			this.width = maxLineWidth + 6;
		}
	}

	// returns the width of the object (including shadow, if applicable)
	public final int getWidth()
	{
		if (shadow) return width + 2;
		else return width;
	}
	
	// returns the height of the object (including shadow, if applicable)
	public final int getHeight()
	{
		if (shadow) return height + 2;
		else return height;
	}
	
	// causes the object to scroll up (if possible)
	public final void scrollUp()
	{
		if ( (scrollOffset - 20) > 0)
			scrollOffset -= 20;
		else
			scrollOffset = 0;
			
	}
	
	// causes the object to scroll down (if possible)
	public final void scrollDown()
	{
		// Clamps so the bottom of the visible area, height - 4, never passes contentHeight.
		if ( ( (scrollOffset + (height - 4)) + 20) > contentHeight)
			scrollOffset = contentHeight - (height - 4);
		else
			scrollOffset += 20;
		
	}
	
	/*
	Paints the object
		Graphics g		Graphics object used to draw the object
		int x, y		Coordinates of the object
	*/
	public final void paint(Graphics g, int x, int y)
	{
		if (shadow)
		{
			g.setColor(0x000000);
			g.fillRect(x + 2, y + 2, width + 1, height + 1);
		}
		
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, height);
		
		if (scrollable)
		{
			g.setColor(0xD4D0C8);
			g.fillRect(x + maxLineWidth + 6, y, 8, height);
			
			g.setColor(0x939393);
			
			g.fillRect(x + maxLineWidth + 6, y, 8, 8);
			g.fillRect(x + maxLineWidth + 6, y + height - 8, 8, 8);
			
			// The handle length is the track (height - 18) times visible/content. Height 100 and
			// content 192 give 82 * 96/192 = 41. Shifting right by 16 returns whole pixels.
			int scrollHeight = (MediaUtil.fixedMultiply(MediaUtil.toFixed(height - 18), MediaUtil.fixedDivide(MediaUtil.toFixed(height - 4), MediaUtil.toFixed(contentHeight)))) >> 16;
			int fixedContentMinusHandle = MediaUtil.toFixed(contentHeight - (height - 4));
			// The fraction scrolled is scrollOffset / (contentHeight - visible height), from 0 at
			// the top to 1 at the bottom.
			int percentThrough = MediaUtil.fixedDivide(MediaUtil.toFixed(scrollOffset), fixedContentMinusHandle);
			int distance = ( MediaUtil.fixedMultiply(MediaUtil.toFixed(height - 16 - scrollHeight - 2), percentThrough) ) >> 16;
			
			g.fillRect(x + maxLineWidth + 6, y + 8 + 1 + distance, 8, scrollHeight);
			
			g.setColor(0x000000);
			g.fillTriangle(x + maxLineWidth + 10, y + 2, x + maxLineWidth + 8, y + 6, x + maxLineWidth + 12, y + 6);
			g.fillTriangle(x + maxLineWidth + 10, y + height - 2, x + maxLineWidth + 8, y + height - 6, x + maxLineWidth + 12, y + height - 6);
			
		}
		
		g.setColor(borderColor);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawRect(x, y, width, height);
		
		// The caller's clip is saved here and restored at the end, so text clipping does not leak
		// out of this method.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		g.setClip(x, y + 2, width, height - 4);
		
		g.setColor(textColor);

		int lineY = y + 2 - scrollOffset;
		
		int firstLine = scrollOffset / font.getHeight();
		
		int maxLine = (scrollOffset + (height - 4)) / font.getHeight();
		// When the last visible line falls one past the end, it is pulled back to the last line.
		if (maxLine == lines.length) maxLine = lines.length - 1;
		
		g.setFont(font);

		for(int i = 0; i <= maxLine; i++)
		{
			if(i >= firstLine)	
			{
				g.drawString(lines[i], x + 3 + (maxLineWidth >> 1), lineY, Graphics.HCENTER | Graphics.TOP);
			}
			// Lines above firstLine are skipped but still advance lineY, so the y position stays
			// tied to the line index.
			lineY += font.getHeight();
		}

		g.setClip(clipX, clipY, clipW, clipH);

	}

	// returns the next word, or a single space or break character
	private final String nextToken(String text)
	{
		// Returns null only for empty text. A space or '#' is always returned as a one-character
		// token.
		if (text.equals("")) return null;
		if( (text.charAt(0) == ' ') || (text.charAt(0) == '#') )
				return String.valueOf(text.charAt(0));
		
		else
		{
			String piece = "";
			
			for(int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
	
				if( (c == ' ') || (c == '#') )
					break;
	
				piece += c;
			}
	
			return piece;
		}
	}
}
