package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/* class PaletteImage */
public class PaletteImage
{
	// holds the palette that this image uses
	public int[] palette;
	/*
	holds the array of indexes into the palette,
	one byte per pixel
	*/
	public byte[] pixelIndices;
	// dimensions of the image
	public int width, height;
	
	/*
	Creates a palette image from an image
		Image image			Image to copy data from
	*/
	public static PaletteImage fromImage(Image image) throws Exception
	{
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
				
		// read the image in as RGB pixel data...
		try
		{
			int[] rgb = new int[imageWidth * imageHeight];
			MediaUtil.getImageRgb(image, rgb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
			
			return PaletteImage.fromPixels(rgb, imageWidth, imageHeight);		
		}
		catch (Exception pie) { throw new Exception(); }
		catch (OutOfMemoryError oome) { throw new Exception(); }
	}
	
	/**
	 * Pixels are compared as exact ARGB ints, so colors that differ only in alpha get separate
	 * entries. The first 256 distinct colors fill the palette and every later new color is mapped
	 * to its nearest entry. rgb.length should equal width * height.
	 */
	public static PaletteImage fromPixels(int[] rgb, int width, int height)
	{
		PaletteImage newImage = new PaletteImage();
		
		newImage.width = width;
		newImage.height = height;
		
		// allocate memory for pixel index array
		newImage.pixelIndices = new byte[newImage.width * newImage.height];
		// prepare memory for palette
		newImage.palette = new int[256];
		
		//traverse the image, saving off unique RGB
		//values in the palette and encoding the pixel data with
		//indexes into the palette
		int paletteIndex = 0;
		for (int index = 0; index < rgb.length; index++)
		{
			// is this color already in the palette?
			boolean colorFound = false;
			for (int searchIndex = 0; searchIndex < paletteIndex; searchIndex++)
			{
				if (rgb[index] == newImage.palette[searchIndex])
				{
					colorFound = true;
					// The byte cast makes indices 128 to 255 negative, which is why fillPixels
					// masks with 0xff.
					newImage.pixelIndices[index] = (byte) searchIndex;
					break;
				}
			}
			// otherwise add this color to the palette
			// and insert this pixel's index into the index array
			if (!colorFound)
			{
				// once the palette is full, use the nearest color in it
				if (paletteIndex == 256)
				{
					newImage.pixelIndices[index] = (byte) nearestColor(newImage.palette, rgb[index]);
					continue;
				}
				newImage.palette[paletteIndex] = rgb[index];
				newImage.pixelIndices[index] = (byte) paletteIndex;		
				paletteIndex++;
			}
		}

		return newImage;
	}
	
	/*
	Returns the index of the palette color nearest to an ARGB color
	*/
	private static int nearestColor(int[] palette, int color)
	{
		int nearestIndex = 0;
		int nearestDistance = Integer.MAX_VALUE;
		for (int searchIndex = 0; searchIndex < palette.length; searchIndex++)
		{
			int distance = 0;
			// Sums squared differences over all four 8-bit channels, alpha included. 0xFF102030
			// against 0xFF102033 gives 9. The maximum, 4 * 255 * 255 = 260100, cannot overflow an
			// int.
			for (int shift = 0; shift < 32; shift += 8)
			{
				int difference = ((color >>> shift) & 0xff) - ((palette[searchIndex] >>> shift) & 0xff);
				distance += difference * difference;
			}
			// The strict comparison keeps the lowest index on ties.
			if (distance < nearestDistance)
			{
				nearestIndex = searchIndex;
				nearestDistance = distance;
			}
		}
		return nearestIndex;
	}
	
	/*
	Copy method
		Returns a new image with copies of this image's
		palette and pixel indices
	*/
	public final PaletteImage copy() throws Exception
	{
		// Deep copy: the new image shares no arrays with this one. Out-of-memory is reported as a
		// plain Exception.
		PaletteImage newImage = new PaletteImage();
		
		newImage.width = this.width;
		newImage.height = this.height;
	
		try
		{
			// allocate and write new palette pixel data
			newImage.palette = new int[palette.length];
			for (int targetCounter = 0; targetCounter < newImage.palette.length; targetCounter++)
			{
				newImage.palette[targetCounter] = this.palette[targetCounter];
			}
			// allocate and write new palette index array
			newImage.pixelIndices = new byte[pixelIndices.length];
			for (int targetCounter = 0; targetCounter < newImage.pixelIndices.length; targetCounter++)
			{
				newImage.pixelIndices[targetCounter] = this.pixelIndices[targetCounter];
			}
		}
		catch (Exception pie) { throw new Exception(); }
		catch (OutOfMemoryError oome) { throw new Exception(); }
		
		return newImage;
	}
	
	
	/* other methods */
	
	/*
	Fills the pixel array with the RGB data from the 
	palette array, one entry per pixel
	*/
	public final void fillPixels(int[] rgb)
	{
		for (int index = 0; index < rgb.length; index++)
		{
			// The mask turns negative bytes back into palette indices 0 to 255.
			rgb[index] = palette[(pixelIndices[index] & 0x000000ff)];
		}
	}
	
	/*
	Draws the object
		Graphics graphics		Graphics object used for drawing pixels
		int x, y			X, y coordinates of the object
	*/
	public final void draw(Graphics graphics, int x, int y) throws Exception
	{
		// check for out of memory error when allocating the rgb
		// values used to draw the image
		int rgb[];
		try
		{
			rgb = new int[width * height];
		}
		catch (OutOfMemoryError oome)
		{
			throw new Exception();
		}
		
		// copy the RGB values from the palette into the array
		fillPixels(rgb);

		// retrieve the graphics context's clip dimensions
		// to avoid clipping over boundaries that the graphics
		// context specifies
		int gClipWidth = graphics.getClipWidth();
		int gClipHeight = graphics.getClipHeight();
		
		// calculate x, y orientation of the image
		int imageX = 0;
		int imageY = 0;
		// calculate right and bottom clip
		int rightClip = 0;
		int bottomClip = 0;
		// flag used to adjust the overall height clipped
		boolean clipBoth = false;

		// figure out image clip X and Y (negative values should be used
		// to clip the object to prevent it from being drawn on the
		// off-(top,left)-screen
		if (x < 0) imageX = Math.abs(x);
		if (y < 0) imageY = Math.abs(y);

		// calculate amount that the image is clipped from 
		// the right and bottom of the screen
		if ( (x + width) > gClipWidth ) rightClip = width - (gClipWidth - x);
		
		if ( (y + height) > gClipHeight ) bottomClip = height - (gClipHeight - y);
		// if the image is clipped on the left or right side and at the bottom,
		// one row less is clipped from the height
		clipBoth = (imageX > 0 || rightClip > 0) && bottomClip > 0;
		
		// The start offset skips the clipped top rows and left columns inside rgb. The scan length
		// stays the full width so each row still begins at the right place.
		MediaUtil.drawRgbPixels(graphics, rgb, imageX + (imageY * width), width, // scan length
		imageX + x, imageY + y, // canvas x, y
		width - imageX - rightClip, height - imageY - (bottomClip - (clipBoth ? 1 : 0)), true); // w, h
	}
	
	/*
	Resamples the image
		PaletteImage srcImage		Image to resample
		int newWidth, newHeight	Dimensions of returned image
	*/
	public static PaletteImage resample(PaletteImage srcImage,
		int newWidth, int newHeight) throws Exception
	{
		// this method does not change the source image;
		// the palette is shared with it
		
		// allocate memory for resample
		PaletteImage resample = new PaletteImage();
		
		// perform nearest neighbor resampling algorithm
		resample.palette = srcImage.palette;
		resample.width = newWidth;
		resample.height = newHeight;
		
		try
		{
			resample.pixelIndices = new byte[newWidth * newHeight];
		}
		catch (OutOfMemoryError oome)		
		{
			throw new Exception();		
		}
		
		for (int row = 0; row < newHeight; row++)
		{
			int destIndex = row * newWidth;
			// Nearest-neighbour mapping by integer division. Shrinking 10 rows to 4 reads source
			// rows 0, 2, 5 and 7.
			int srcIndex = ((row * srcImage.height) / newHeight) * srcImage.width;
			for (int col = 0; col < newWidth; col++)
			{
				resample.pixelIndices[destIndex + col] = srcImage.pixelIndices[srcIndex + ((col * srcImage.width) / newWidth)];
			}

		}
		return resample;
	}
	
	/*
	Flips an arbitrary image (parameters not passed, 
	makes use of "this" object)
		int dirToFlip			Direction to flip
						0 to flip vertically, 1
						to flip horizontally
	*/
	public final void flip(int dirToFlip) throws Exception
	{
		byte[] newPixelIndices;
		try
		{
			newPixelIndices = new byte[width * height];
		}
		catch (OutOfMemoryError oome)
		{
			throw new Exception();
		}
		
		int x, y;
		for (y = 0; y < height; y++)
		{
			for (x = 0; x < width; x++)
			{
				switch (dirToFlip)
				{
					case 0:
					{
						// Mirrors rows top to bottom. Width and height do not change.
						newPixelIndices[(height - 1 - y) * width + x] = pixelIndices[y * width + x];
						break;
					}
					case 1:
					{
						newPixelIndices[y * width + (width - 1 - x)] = pixelIndices[y * width + x];
						break;
					}
				}
			}
		}
		
		pixelIndices = newPixelIndices;
	}
	
	/*
	Rotates an image
		int degrees		Degrees of rotation
	*/
	public final void rotate(int /*in degrees*/ degrees) throws Exception
	{
		
		// Any other angle leaves the image unchanged.
		if (degrees == 90 || degrees == 180 || degrees == 270)
		{
			// allocate new array for pixel indices
			byte newPixelIndices[];
			// check for OutOfMemoryError
			try
			{
				newPixelIndices = new byte[width * height];
			}
			catch (OutOfMemoryError oome)
			{
				 throw new Exception();
			}
			// begin rotation algorithm
			int x, y;
			for (y = 0; y < height; y++)
			{
				for (x = 0; x < width; x++)
				{
					byte pixel = pixelIndices[(y * width) + x];

					switch (degrees)
					{
						// 90 degrees
						case 90:
						{
							// Rotates clockwise: old (x, y) lands at column height-1-y, row x of
							// an image that is height wide.
							newPixelIndices[x * height + (height - 1 - y)] = pixel;
							break;
						}
						// 180 degrees
						case 180:
						{
							newPixelIndices[(height - 1 - y) * width + (width - 1 - x)] = pixel;
							break;
						}
						// 270 degrees
						case 270:
						{
							// Rotates counterclockwise: old (x, y) lands at column y, row
							// width-1-x.
							newPixelIndices[(width - 1 - x) * height + y] = pixel;
							break;
						}
					}
				}
			}
			// set new x, y values if necessary
			if (degrees == 90 || degrees == 270)
			{
				// Width and height are swapped only after the loop, because the loop indexes with
				// the old dimensions.
				int temp = height;
				height = width;
				width = temp;
			}

			// replace the pixel indices array with the new one
			pixelIndices = newPixelIndices;
		}
	}
	
}
