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
	public static Image sourceImage = null;
	public static Image scaleImage(int dstWidth, int dstHeight) {
		int srcWidth = sourceImage.getWidth();
		int srcHeight = sourceImage.getHeight();
		int[] srcRGB = new int[srcWidth];
		int[] dstRGB = new int[dstWidth * dstHeight];
		for (int dstY = 0; dstY < dstHeight; ++dstY) {
			int dstOff = dstY * dstWidth;
			int srcOff = (dstY * srcHeight / dstHeight) * srcWidth;
			getImageRgb(sourceImage, srcRGB, 0, srcWidth, 0, dstY * srcHeight / dstHeight, srcWidth, 1);
			for (int dstX = 0; dstX < dstWidth; dstX++) {
				dstRGB[dstOff + dstX] = srcRGB[(dstX * srcWidth / dstWidth)];
			}
		}
		sourceImage = null;
		return createRgbImage(dstRGB, dstWidth, dstHeight, true);
	}
	public static byte[] readFileBytes(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		if(fc.exists()) {
			DataInputStream dis = null;
			try {
				byte[] bytes = new byte[(int) fc.fileSize()];
				dis = fc.openDataInputStream();
				dis.readFully(bytes);
				return bytes;
			}
			catch (OutOfMemoryError e) {
				throw new Exception();
			}
			finally {
				if(dis != null) dis.close();
				fc.close();
			}
		}
		else {
			fc.close();
			return null;
		}
	}
	public static void writeFileBytes(String szFullPath, byte[] data) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		DataOutputStream stream = null;
		try {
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
		return null;
	}
	public static boolean isWritable(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		boolean t = fc.canWrite();
		fc.close();
		return t;
	}
	public static boolean isHidden(String szFullPath) throws Exception {
		FileConnection fc = (FileConnection) Connector.open("file://" + szFullPath);
		boolean t = fc.isHidden();
		fc.close();
		return t;
	}
	public static final int toFixed(int value) {
		return (value << 16);
	}
	/**
	Fixed point conversion and calculation methods
	*/
	public static final int fixedMultiply(int fixed1st, int fixed2nd) {		
		return (int) (((long) fixed1st * (long) fixed2nd) >> 16);
	}	
	public static final int fixedDivide(int fixed1st, int fixed2nd) {
		return (int) (((((long) fixed1st) << 0x20) / ((long) fixed2nd)) >> 16);
	}
	public static void sendMms(String destination, byte[] message) throws Exception {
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
	public static final void getImageRgb(final Image sourceImageForRGB, final int[] rgbBufferForImage, final int offsetInImageArray, final int scanlengthOfImageArray, final int destLeftCornerInDrawnImageX, final int destLeftCornerInDrawnImageY, final int widthOfDrawnImageRegion, final int heightOfDrawnImageRegion) {
		sourceImageForRGB.getRGB(rgbBufferForImage, offsetInImageArray, scanlengthOfImageArray, destLeftCornerInDrawnImageX, destLeftCornerInDrawnImageY, widthOfDrawnImageRegion, heightOfDrawnImageRegion);
	}
	public static final void drawRgbPixels(Graphics destinationImage, final int[] rgbOfSpriteIndexedPixel, final int offsetInImageArray, final int scanlengthOfImageArray, final int destLeftCornerInDrawnImageX, final int destLeftCornerInDrawnImageY, final int widthOfDrawnImageRegion, final int heightOfDrawnImageRegion, final boolean processAlpha) {
		destinationImage.drawRGB(rgbOfSpriteIndexedPixel, offsetInImageArray, scanlengthOfImageArray, destLeftCornerInDrawnImageX, destLeftCornerInDrawnImageY, widthOfDrawnImageRegion, heightOfDrawnImageRegion, processAlpha);
	}
	public static final Image createImageFromBytes(final byte[] arrayOfImage, final int offsetInArrayOfImage, final int lengthOfImageData, boolean saveAsMutableImage) {
		return Image.createImage(arrayOfImage, offsetInArrayOfImage, lengthOfImageData);
	}
	public static final Image createSubImage(final Image sourceImage, final int srcLeftCornerInDrawnImageX, final int srcLeftCornerInDrawnImageY, final int widthOfImage, final int heightOfImage, final int transform) {
		return Image.createImage(sourceImage, srcLeftCornerInDrawnImageX, srcLeftCornerInDrawnImageY, widthOfImage, heightOfImage, transform);
	}
	public static final Image createBlankImage(final int widthOfCanvas, final int heightOfCanvas){
		return Image.createImage(widthOfCanvas, heightOfCanvas);
	}
	public static final Image createRgbImage(final int[] rgbOfPixel, final int widthOfImage, final int heightOfImage, final boolean processAlpha) {
		return Image.createRGBImage(rgbOfPixel, widthOfImage, heightOfImage, processAlpha);
	}
	public static final void drawImageAt(Graphics sourceRGB, Image destinationImage, int destLeftCornerInDrawnImageX, int destLeftCornerInDrawnImageY, int promptFixingClass, boolean fixedSizeOnDrawnImage) {
		sourceRGB.drawImage(destinationImage, destLeftCornerInDrawnImageX, destLeftCornerInDrawnImageY, promptFixingClass);
	}
}
