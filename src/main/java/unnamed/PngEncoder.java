package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/* class PngEncoder: writes an image as a truecolour PNG */
public class PngEncoder
{
	// CRC-32 table
	private static int[] crcTable = null;

	/*
	Encodes an image
		Image image		Image to encode
	*/
	public static byte[] encode(Image image) throws IOException
	{
		int width = image.getWidth();
		int height = image.getHeight();

		// raw scanlines: filter byte 0, then red, green and blue of each pixel
		int[] row = new int[width];
		byte[] raw = new byte[(width * 3 + 1) * height];
		int position = 0;
		for (int y = 0; y < height; y++)
		{
			MediaUtil.getImageRgb(image, row, 0, width, 0, y, width, 1);
			raw[position++] = 0;
			for (int x = 0; x < width; x++)
			{
				raw[position++] = (byte) (row[x] >> 16);
				raw[position++] = (byte) (row[x] >> 8);
				raw[position++] = (byte) row[x];
			}
		}

		// zlib stream of stored deflate blocks
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		zlib.write(0x78);
		zlib.write(0x01);
		int offset = 0;
		do
		{
			int length = raw.length - offset > 65535 ? 65535 : raw.length - offset;
			zlib.write(offset + length == raw.length ? 1 : 0);
			zlib.write(length);
			zlib.write(length >> 8);
			zlib.write(~length);
			zlib.write(~length >> 8);
			zlib.write(raw, offset, length);
			offset += length;
		}
		while (offset < raw.length);
		int a = 1, b = 0;
		for (int i = 0; i < raw.length; i++)
		{
			a = (a + (raw[i] & 0xff)) % 65521;
			b = (b + a) % 65521;
		}
		DataOutputStream adler = new DataOutputStream(zlib);
		adler.writeInt((b << 16) | a);

		// signature and chunks
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(width);
		ihdr.writeInt(height);
		ihdr.write(new byte[] {8, 2, 0, 0, 0});

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		writeChunk(out, "IHDR", header.toByteArray());
		writeChunk(out, "IDAT", zlib.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	// writes length, type, data and CRC-32 of a chunk
	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] typeBytes = type.getBytes();
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		int crc = update(update(0xffffffff, typeBytes), data);
		out.writeInt(~crc);
	}

	// continues a CRC-32 over the given bytes
	private static int update(int crc, byte[] data)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
				crcTable[n] = c;
			}
		}
		for (int i = 0; i < data.length; i++)
			crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
		return crc;
	}
}
