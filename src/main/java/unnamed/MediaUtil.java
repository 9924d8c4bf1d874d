package unnamed;

import com.motorola.io.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

public class MediaUtil {
	/**
	 * Input for scaleImage; it is null whenever no scale is pending, and calling scaleImage then
	 * throws a NullPointerException.
	 */
	public static Image sourceImage = null;
	public static Image scaleImage(int dstWidth, int dstHeight) {
		int srcWidth = sourceImage.getWidth();
		int srcHeight = sourceImage.getHeight();
		// Only one source row is buffered at a time, so memory grows with the destination size,
		// not the source size.
		int[] srcRGB = new int[srcWidth];
		int[] dstRGB = new int[dstWidth * dstHeight];
		for (int dstY = 0; dstY < dstHeight; ++dstY) {
			int dstOff = dstY * dstWidth;
			// Each destination row copies the source row at dstY * srcHeight / dstHeight; for a
			// 200-high source scaled to 50, row 10 reads source row 40.
			getImageRgb(sourceImage, srcRGB, 0, srcWidth, 0, dstY * srcHeight / dstHeight, srcWidth, 1);
			for (int dstX = 0; dstX < dstWidth; dstX++) {
				// Columns are picked the same way: for a 100-wide source scaled to 50 wide, dstX
				// 10 reads source column 20.
				dstRGB[dstOff + dstX] = srcRGB[(dstX * srcWidth / dstWidth)];
			}
		}
		// Dropping the reference lets the large source image be collected before the new RGB image
		// is allocated.
		sourceImage = null;
		return createRgbImage(dstRGB, dstWidth, dstHeight, true);
	}
	public static byte[] readFileBytes(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		DataInputStream dis = null;
		try {
			if(fc.exists()) {
				// The file size is cast to int, and the whole file is held in memory at once.
				byte[] bytes = new byte[(int) fc.fileSize()];
				dis = fc.openDataInputStream();
				dis.readFully(bytes);
				return bytes;
			}
			else {
				return null;
			}
		}
		catch (OutOfMemoryError e) {
			throw new Exception();
		}
		finally {
			if(dis != null) dis.close();
			fc.close();
		}
	}
	public static void writeFileBytes(String szFullPath, byte[] data) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		DataOutputStream stream = null;
		try {
			// Deleting first and then creating means the new data fully replaces the old content
			// rather than overwriting a prefix of it.
			if(fc.exists()) {
				fc.delete();
			}
			fc.create();
			stream = fc.openDataOutputStream();
			stream.write(data, 0, data.length);
			stream.flush();
		}
		finally {
			if(stream != null) stream.close();
			fc.close();
		}
	}
	public static void deleteFile(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		// The connection is closed on both paths before returning or throwing.
		if(!fc.delete()) {
			fc.close();
			throw new Exception();
		}
		fc.close();
	}
	public static String[] listFiles(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		try {
			if(fc.exists()) {
				if(fc.isDirectory()) {
					String[] strings = fc.list();
					for(int index = 0; index < strings.length; index++) {
						strings[index] = strings[index].substring(szFullPath.length(), strings[index].length());
					}
					return strings;
				}
			}
		}
		finally {
			fc.close();
		}
		// Reached when the path does not exist or is not a directory.
		return null;
	}
	public static boolean isWritable(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		boolean writable = fc.canWrite();
		fc.close();
		return writable;
	}
	public static boolean isHidden(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		boolean hidden = fc.isHidden();
		fc.close();
		return hidden;
	}
	/**
	 * Converts an int to 16.16 fixed point; for example, 3 becomes 196608.
	 */
	public static final int toFixed(int value) {
		return (value << 16);
	}
	/**
	Fixed point conversion and calculation methods
	*/
	public static final int fixedMultiply(int fixed1st, int fixed2nd) {		
		// The long product keeps the high bits; 1.5 (98304) times 2.0 (131072) shifted right by 16
		// gives 196608, which is 3.0.
		return (int) (((long) fixed1st * fixed2nd) >> 16);
	}	
	public static final int fixedDivide(int fixed1st, int fixed2nd) {
		// The dividend is widened by 32 bits and the quotient is shifted back by 16 to keep 16
		// fractional bits: 3.0 / 2.0 gives 98304, which is 1.5. A zero divisor throws
		// ArithmeticException.
		return (int) ((((long) fixed1st << 32) / fixed2nd) >> 16);
	}
	public static void sendMms(String destination, byte[] message) throws Exception {
		// The first failure is held so the connection can still be closed before it is rethrown.
		Exception e = null;
		MessageConnection mc = null;
		try {
			mc = (MessageConnection) Connector.open("mms://" + destination);
			if(mc != null) {
				Message m = mc.newMessage(MessageConnection.MULTIPART_MESSAGE);
				((MultipartMessage) m).addMessagePart(new MessagePart(message, "image/png", "picture", null, null));
				mc.send(m);
			}
			else  {
				throw new Exception();
			}
		}
		catch (Exception ee) {
			e = ee;
		}
		if(mc != null) {
			try {
				mc.close();
			}
			catch (Exception ee) {}
		}
		if(e != null) {
			throw e;
		}
	}

	/**
	MIDP convenience methods
	*/
	public static final void getImageRgb(final Image image, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
		image.getRGB(rgb, offset, scanlength, x, y, width, height);
	}
	public static final void drawRgbPixels(Graphics g, final int[] rgb, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
		g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
	}
	public static final Image createImageFromBytes(final byte[] imageData, final int offset, final int length, boolean mutable) {
		return Image.createImage(imageData, offset, length);
	}
	public static final Image createSubImage(final Image image, final int x, final int y, final int width, final int height, final int transform) {
		return Image.createImage(image, x, y, width, height, transform);
	}
	public static final Image createBlankImage(final int width, final int height){
		return Image.createImage(width, height);
	}
	public static final Image createRgbImage(final int[] rgb, final int width, final int height, final boolean processAlpha) {
		return Image.createRGBImage(rgb, width, height, processAlpha);
	}
	public static final void drawImageAt(Graphics g, Image image, int x, int y, int anchor, boolean fixedSizeOnDrawnImage) {
		g.drawImage(image, x, y, anchor);
	}
}
